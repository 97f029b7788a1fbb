package com.lanvavio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void showsTheForm() {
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
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(PostListe.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        for (String key : new String[] {"access_token", "access_token_expires_at", "refresh_token", "refresh_token_expires_at"}) {
            assertNotNull(key, prefs().getString(key, null));
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(login.getString(R.string.login_erfolgreich) + " "));
    }
}
