/*
 * Uses androidx Credential Manager to get a Google ID token through Sign in with Google. signIn
 * reports through Result with either a token and a null error, or a null token and a short error
 * code. The cancellation field also marks a request in flight. Its callbacks run on the activity's
 * main executor and reset that field, so a later signIn can start. cancel aborts a pending
 * request, and clear resets the stored credential state.
 */
package com.privelor.wallpapers;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

final class NativeGoogleSignIn {
    private final Activity activity;
    private final CredentialManager manager;
    private CancellationSignal cancellation;

    NativeGoogleSignIn(Activity activity) {
        this.activity = activity;
        manager = CredentialManager.create(activity);
    }

    void signIn(Result result) {
        String clientId = activity.getString(R.string.google_web_client_id);
        // A client id without the Google OAuth suffix fails fast with "not-configured" and makes
        // no system request.
        if (!clientId.endsWith(".apps.googleusercontent.com")) { result.complete(null, "not-configured"); return; }
        // Allows only one request at a time; a second call while one is pending gets
        // "already-running".
        if (cancellation != null) { result.complete(null, "already-running"); return; }
        cancellation = new CancellationSignal();
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        // The main executor delivers the callbacks on the UI thread, where signIn and cancel also
        // touch the cancellation field.
        manager.getCredentialAsync(activity, request, cancellation, activity.getMainExecutor(), new CredentialManagerCallback<>() {
            @Override public void onResult(GetCredentialResponse response) {
                // Reset before parsing so a later parsing failure cannot leave the instance stuck
                // in "already-running".
                cancellation = null;
                try {
                    Credential credential = response.getCredential();
                    // Only the Google ID token custom credential is accepted; any other credential
                    // type yields "unexpected-credential".
                    if (!(credential instanceof CustomCredential) || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                        result.complete(null, "unexpected-credential"); return;
                    }
                    // createFrom throws on malformed data, which the catch below reports as
                    // "invalid-credential".
                    GoogleIdTokenCredential token = GoogleIdTokenCredential.createFrom(credential.getData());
                    result.complete(token.getIdToken(), null);
                } catch (Exception exception) { result.complete(null, "invalid-credential"); }
            }
            @Override public void onError(GetCredentialException exception) {
                cancellation = null;
                // Maps the user dismissing the sheet to "cancelled", no usable Google account to
                // "no-account", and every other failure to "unavailable".
                String code = exception instanceof GetCredentialCancellationException ? "cancelled"
                    : exception instanceof NoCredentialException ? "no-account" : "unavailable";
                result.complete(null, code);
            }
        });
    }

    void clear() {
        ClearCredentialStateRequest request = new ClearCredentialStateRequest();
        // Fire and forget: both the success and the error of clearing are ignored.
        manager.clearCredentialStateAsync(request, null, activity.getMainExecutor(), new CredentialManagerCallback<>() {
            @Override public void onResult(Void unused) {}
            @Override public void onError(ClearCredentialException exception) {}
        });
    }

    /**
     * Also resets the field, so signIn can be called again right after cancelling.
     */
    void cancel() {
        if (cancellation != null) { cancellation.cancel(); cancellation = null; }
    }

    /**
     * Either token is non-null and error is null, or token is null and error holds one of the
     * codes above.
     */
    interface Result { void complete(String token, String error); }
}
