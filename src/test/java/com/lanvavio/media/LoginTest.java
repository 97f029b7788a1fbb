/*
 * Robolectric tests drive the Login activity against the Backend that AppTestBase starts before
 * each test. They cover the form, how the button is enabled, storing the four token keys in the
 * PIA_System prefs, forwarding to PostListe, and the toasts shown on errors. When resumed with
 * stored tokens, Login is expected to confirm the token, refresh it when it has expired, or fall
 * back to a refresh when the backend rejects it. Tests that wait on the network click or resume
 * first and then use waitFor, which runs the main looper until the answer arrives; the resume
 * tests call storeSignedIn first so the prefs hold a real token set.
 */
package com.lanvavio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lanvavio.media.helperClasses.networkHelper;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void showsTheForm() {
        // setup() drives the activity through create, start and resume, so the views exist and are
        // laid out.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
        assertTrue(login.findViewById(R.id.login) instanceof Button);
    }

    @Test
    public void signInStoresTokensAndOpensPostListe() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(PostListe.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Login finishes itself after forwarding, so Back does not return to the form.
        assertTrue(login.isFinishing());
        for (String key : new String[] {"access_token", "access_token_expires_at", "refresh_token", "refresh_token_expires_at"}) {
            assertNotNull(key, prefs().getString(key, null));
        }
        // Only the start of the toast is fixed, login_erfolgreich and a space; the rest may vary.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(login.getString(R.string.login_erfolgreich) + " "));
    }

    @Test
    public void emptiedFieldDisablesLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        assertTrue(login.findViewById(R.id.login).isEnabled());

        ((EditText) login.findViewById(R.id.username)).setText("");
        // Clearing a field is expected to disable the button and show the hint toast straight
        // away, without any click, so the check runs on text change.
        assertFalse(login.findViewById(R.id.login).isEnabled());
        assertEquals(login.getString(R.string.mail_password_eintragen), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsBackendMessageAndStoresNothing() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText("falsch");
        login.findViewById(R.id.login).performClick();
        // A failed sign-in starts no screen, so the end of the request is detected by the progress
        // bar going away.
        waitFor(() -> login.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);

        // The toast is the backend's own message text, shown unchanged.
        assertEquals("E-Mail oder Passwort ist falsch.", ShadowToast.getTextOfLatestToast());
        // Not a single key may be written, not even partly.
        assertTrue(prefs().getAll().isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void errorBodyWithOnlyInfoShowsTheInfo() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        byte[] body = "{\"success\":false,\"info\":\"Zu viele Versuche.\"}".getBytes(StandardCharsets.UTF_8);
        // handleError is called directly with a body that holds only success and info; the info
        // text is expected both as the toast and in the returned JSON.
        JSONObject parsed = new networkHelper().handleError(login, new VolleyError(new NetworkResponse(body)));

        assertEquals("Zu viele Versuche.", ShadowToast.getTextOfLatestToast());
        assertEquals("Zu viele Versuche.", parsed.getString("info"));
    }

    /** Resumes Login with the stored tokens and returns the screen it forwards to. */
    String forwardedOnResume() throws Exception {
        // Building the activity reaches onResume, where Login checks the stored tokens and then
        // forwards on its own.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(login.isFinishing());
        return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void resumeWithValidTokenConfirmsItAndOpensPostListe() throws Exception {
        storeSignedIn();
        String oldToken = prefs().getString("access_token", null);
        assertEquals(PostListe.class.getName(), forwardedOnResume());
        // A confirmed token is replaced by a new one from the backend, not kept as it was.
        assertNotEquals(oldToken, prefs().getString("access_token", null));
        assertEquals(context.getString(R.string.willkommen_zurueck), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeWithExpiredAccessTokenRefreshesIt() throws Exception {
        storeSignedIn();
        String oldRefresh = prefs().getString("refresh_token", null);
        // An expiry date in the past makes Login go straight to the refresh, which replaces both
        // the refresh token and the access expiry.
        prefs().edit().putString("access_token_expires_at", "2000-01-01 00:00:00").apply();
        assertEquals(PostListe.class.getName(), forwardedOnResume());
        assertNotEquals(oldRefresh, prefs().getString("refresh_token", null));
        assertNotEquals("2000-01-01 00:00:00", prefs().getString("access_token_expires_at", null));
    }

    @Test
    public void resumeWithRejectedTokenFallsToRefresh() throws Exception {
        storeSignedIn();
        String refresh = prefs().getString("refresh_token", null);
        // The backend rejects this token value, and Login is expected to recover through the
        // refresh path.
        prefs().edit().putString("access_token", "unbekannt").apply();
        assertEquals(PostListe.class.getName(), forwardedOnResume());
        assertNotEquals(refresh, prefs().getString("refresh_token", null));
    }

    @Test
    public void infoTextOpensWebsite() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Opening the web page is a local intent with no network call, so no waitFor is needed.
        login.findViewById(R.id.info_text).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https", web.getData().getScheme());
    }
}
