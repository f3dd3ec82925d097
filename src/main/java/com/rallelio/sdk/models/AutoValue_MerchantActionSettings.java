/*
 * Holds a single boolean setting, whether unattributed actions may start, and lets it cross
 * process or component boundaries as a Parcel. writeToParcel stores the flag as one boxed value,
 * and CREATOR rebuilds the object through the private Parcel constructor, which reads that same
 * single value back.
 */
package com.rallelio.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_MerchantActionSettings extends $AutoValue_MerchantActionSettings {

    public static final Parcelable.Creator<AutoValue_MerchantActionSettings> CREATOR = new Parcelable.Creator<AutoValue_MerchantActionSettings>() {
        @Override
        public AutoValue_MerchantActionSettings createFromParcel(Parcel in) {
            return new AutoValue_MerchantActionSettings(in);
        }

        @Override
        public AutoValue_MerchantActionSettings[] newArray(int size) {
            return new AutoValue_MerchantActionSettings[size];
        }
    };

    public AutoValue_MerchantActionSettings(boolean startUnattributedActionEnabled) {
        super(startUnattributedActionEnabled);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue boxes the primitive into a Boolean, so the Parcel holds a type tag followed
        // by the value; the reader must use readValue, not readInt.
        dest.writeValue(startUnattributedActionEnabled());
    }

    // Class loader used when reading values back from a Parcel.
    private static final ClassLoader CL = AutoValue_MerchantActionSettings.class.getClassLoader();

    private AutoValue_MerchantActionSettings(Parcel in) {
        // readValue returns Object, so the cast unboxes the Boolean that writeToParcel stored
        // before delegating to the public constructor.
        this((boolean) in.readValue(CL));
    }
}
