package com.privelor.wallpapers;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for the system's Credential Manager service, which Robolectric holds but never answers;
 * Google's sign-in service is not rebuilt. Each instance answers from the accounts that a test's
 * or a run's own call adds, none at first, through the given executor, and not once cancelled.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private final List<String> accounts = new ArrayList<>();
    private Object next;

    public void addAccount(String account) { accounts.add(account); }

    /** Sets the next answer: a GetCredentialException type, or a Credential of any type. */
    public void answerNext(Object answer) { next = answer; }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        Object answer = next != null ? next : accounts.isEmpty() ? GetCredentialException.TYPE_NO_CREDENTIAL : signIn(request.getCredentialOptions().get(0), accounts.get(0));
        next = null;
        executor.execute(() -> {
            if (cancellation != null && cancellation.isCanceled()) return;
            if (answer instanceof String) callback.onError(new GetCredentialException((String) answer, "stand-in"));
            else callback.onResult(new GetCredentialResponse((Credential) answer));
        });
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellation,
                                        Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    /** The account and an unsigned ID token for it, addressed to the request's server client id. */
    private static Credential signIn(CredentialOption option, String account) {
        String clientId = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData()).getServerClientId();
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + base64.encodeToString(("{\"aud\":\"" + clientId + "\",\"sub\":\"" + account + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
        return new Credential(option.getType(), new GoogleIdTokenCredential.Builder().setId(account).setIdToken(token).build().getData());
    }
}
