/*
 * Models a merchant action as a Uri plus an optional publisher reference, both fixed at
 * construction. tryUrlForAction turns the Uri into a java.net.URL. When parsing fails, it logs the
 * error, reports completion with RESULT_CODE_ERROR to the shared MerchantActionObserver singleton,
 * and returns null. Parcel support writes the url and then the reference, and the protected Parcel
 * constructor reads them back in that same order.
 */
package com.rallelio.sdk.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallelio.sdk.internal.merchantaction.MerchantActionObserver;
import com.rallelio.sdk.internal.util.ButtonLog;

import java.net.MalformedURLException;
import java.net.URL;

public class MerchantAction implements Parcelable {

    /**
     * These are the resultCode values given to completion callbacks; within this class only
     * RESULT_CODE_ERROR is sent, from logErrorAndNotifyObserver.
     */
    public static final int RESULT_CODE_NO_ACTION_STARTED = 0;
    public static final int RESULT_CODE_UNATTRIBUTED_ACTION_ENDED = 1;
    public static final int RESULT_CODE_ATTRIBUTED_ACTION_ENDED = 2;
    public static final int RESULT_CODE_ERROR = -1;

    private final Uri url;
    private final String publisherReference;

    public static final Creator<MerchantAction> CREATOR = new Creator<MerchantAction>() {
        @Override
        public MerchantAction createFromParcel(Parcel in) {
            return new MerchantAction(in);
        }

        @Override
        public MerchantAction[] newArray(int size) {
            return new MerchantAction[size];
        }
    };

    public MerchantAction(Uri url) {
        // Leaves publisherReference null; writeString and readString carry that null through a
        // Parcel.
        this(url, null);
    }

    public MerchantAction(Uri url, String publisherReference) {
        this.url = url;
        this.publisherReference = publisherReference;
    }

    public Uri getUrl() {
        return url;
    }

    public String getPublisherReference() {
        return publisherReference;
    }

    @Nullable
    public URL tryUrlForAction() {
        URL url = null;
        try {
            url = new URL(this.url.toString());
        } catch (MalformedURLException e) {
            logErrorAndNotifyObserver(e);
        }
        return url;
    }

    private void logErrorAndNotifyObserver(MalformedURLException e) {
        ButtonLog.visibleFormat("Malformed url for merchant action: %s", e.getLocalizedMessage());
        // The observer is called synchronously, before tryUrlForAction returns null to its caller.
        MerchantActionObserver.getInstance().onMerchantActionComplete(this, RESULT_CODE_ERROR, e);
    }

    //region parcelable

    protected MerchantAction(Parcel in) {
        // The read order must match writeToParcel: the url as a tagged value first, then the
        // reference string.
        url = (Uri) in.readValue(Uri.class.getClassLoader());
        publisherReference = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(url);
        dest.writeString(publisherReference);
    }

    //endregion

    public interface OnCompleteListener {
        /**
         * For errors, e carries the MalformedURLException passed by logErrorAndNotifyObserver.
         */
        void onMerchantActionComplete(@NonNull MerchantAction merchantAction, int resultCode, @Nullable Throwable e);
    }
}
