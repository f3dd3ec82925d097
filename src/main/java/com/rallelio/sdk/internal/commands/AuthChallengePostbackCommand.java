/*
 * Sends the outcome of an auth challenge to the API and returns the reply string. execute makes
 * one call to reportAuthChallengeResult with the stored challenge, result and source token, logs
 * the reply, and lets any exception from that call propagate to its caller. key gives the same
 * value for every instance. equals and hashCode compare the three stored values on top of the
 * superclass's own comparison.
 */
package com.rallelio.sdk.internal.commands;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.models.AuthChallenge;
import com.rallelio.sdk.internal.util.ButtonLog;

public class AuthChallengePostbackCommand extends AuthenticatedCommand {

    private static final String TAG = "AuthChallengePostback";

    private final ButtonApi mButtonApi;
    private final AuthChallenge mAuthChallenge;
    private final String mAuthResult;
    private final String mSourceToken;

    public AuthChallengePostbackCommand(ButtonApi api, Storage storage, AuthChallenge authChallenge,
            String authResult, String sourceToken, FailableReceiver command) {
        // The api goes to the superclass and is also kept here for use in execute.
        super(api, storage, command);
        this.mButtonApi = api;
        this.mAuthChallenge = authChallenge;
        this.mAuthResult = authResult;
        this.mSourceToken = sourceToken;
    }

    @Override
    public String execute() throws Exception {
        String result = mButtonApi.reportAuthChallengeResult(mAuthChallenge,
                mAuthResult, mSourceToken);

        ButtonLog.infoFormat(TAG, "Posted auth challenge result (%s}", result);
        return result;
    }

    @Override
    public String key() {
        // Always the simple class name, so all instances share one key whatever their fields hold.
        return AuthChallengePostbackCommand.class.getSimpleName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }

        AuthChallengePostbackCommand that = (AuthChallengePostbackCommand) o;

        // Each of the three fields is compared null-safely: two nulls count as equal, and a null
        // against a non-null counts as unequal.
        return !(mAuthChallenge != null ? !mAuthChallenge.equals(that.mAuthChallenge)
                : that.mAuthChallenge != null)
                && !(mAuthResult != null ? !mAuthResult.equals(that.mAuthResult) : that.mAuthResult
                != null) && (mSourceToken != null ? mSourceToken.equals(that.mSourceToken)
                : that.mSourceToken == null);

    }

    @Override
    public int hashCode() {
        // Starting from the superclass hash keeps objects that equals accepts (which also needs
        // super.equals) hashing alike. Each field is folded in with multiplier 31, and a null
        // field counts as 0.
        int result = super.hashCode();
        result = 31 * result + (mAuthChallenge != null ? mAuthChallenge.hashCode() : 0);
        result = 31 * result + (mAuthResult != null ? mAuthResult.hashCode() : 0);
        result = 31 * result + (mSourceToken != null ? mSourceToken.hashCode() : 0);
        return result;
    }
}
