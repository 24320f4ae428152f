package com.privelor.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowCredentialManager credentials = Shadow.extract(activity.getSystemService(CredentialManager.class));
    private final List<String> outcomes = new ArrayList<>();
    private final NativeGoogleSignIn.Result record = (token, error) -> outcomes.add(token != null ? "token" : error);

    /** The screen's controls in order: reminder switch, sign in, sign out, status line. */
    static View control(MainActivity activity, int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private static String text(View view) { return ((TextView) view).getText().toString(); }

    private void signIn(NativeGoogleSignIn signIn) {
        signIn.signIn(record);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void startShowsEachJobsControl() {
        assertEquals("Daily reminder", text(control(activity, 0)));
        assertEquals("Sign in with Google", text(control(activity, 1)));
        assertEquals("Sign out", text(control(activity, 2)));
    }

    @Test public void signInWithGoogleShowsSignedInForAnAddedAccount() {
        credentials.addAccount("ada@example.com");
        control(activity, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Signed in", text(control(activity, 3)));
    }

    @Test public void eachFailureGivesItsErrorCode() {
        NativeGoogleSignIn signIn = new NativeGoogleSignIn(activity);
        signIn(signIn);
        credentials.answerNext(GetCredentialException.TYPE_USER_CANCELED);
        signIn(signIn);
        credentials.answerNext(GetCredentialException.TYPE_INTERRUPTED);
        signIn(signIn);
        credentials.answerNext(new Credential("com.example.PASSKEY", new Bundle()));
        signIn(signIn);
        Bundle noToken = new Bundle();
        noToken.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", "ada@example.com");
        credentials.answerNext(new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, noToken));
        signIn(signIn);
        assertEquals(List.of("no-account", "cancelled", "unavailable", "unexpected-credential", "invalid-credential"), outcomes);
    }

    @Test public void oneSignInRunsAtATimeAndCancelLetsANewOneStart() {
        credentials.addAccount("ada@example.com");
        NativeGoogleSignIn signIn = new NativeGoogleSignIn(activity);
        signIn.signIn(record);
        signIn.signIn(record);
        signIn.cancel();
        signIn(signIn);
        assertEquals(List.of("already-running", "token"), outcomes);
    }
}
