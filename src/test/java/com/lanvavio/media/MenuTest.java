/*
 * Robolectric tests cover moving between screens through Menu, how the Impressum and Datenschutz
 * pages fall back to bundled HTML assets, and the paths that send the user back to Login. Those
 * paths are a logout from Menu, an access token the backend rejects, and a backend that no longer
 * answers. The logout and rejected-token tests also expect the PIA_System prefs to be emptied;
 * each of the three checks the latest toast.
 */
package com.lanvavio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only the next start,
     * and null when nothing was started.
     */
    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void headerRowOpensMenuAndMenuOpensEachScreen() throws Exception {
        storeSignedIn();
        // A raw Class array, since a generic array cannot be created. The header row of each of
        // the three screens is expected to open Menu.
        for (Class<? extends Activity> screen : new Class[] {PostListe.class, Impressum.class, Datenschutz.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            activity.findViewById(R.id.header_top_row).performClick();
            assertEquals(Menu.class.getName(), started(activity));
        }

        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        // Because started() removes each intent, every assertion below sees only the start caused
        // by the click just before it.
        menu.findViewById(R.id.post_liste).performClick();
        assertEquals(PostListe.class.getName(), started(menu));
        menu.findViewById(R.id.impressum).performClick();
        assertEquals(Impressum.class.getName(), started(menu));
        menu.findViewById(R.id.datenschutz).performClick();
        assertEquals(Datenschutz.class.getName(), started(menu));

        // In Menu itself the header row closes the screen instead of starting another Menu.
        menu.findViewById(R.id.header_top_row).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void imprintAndPrivacyPageFallBackToBundledAssets() throws Exception {
        // The pages and names arrays are matched by index with titles. No token is stored here,
        // and each page is expected to load its bundled asset.
        Activity[] pages = {Robolectric.buildActivity(Impressum.class).setup().get(), Robolectric.buildActivity(Datenschutz.class).setup().get()};
        String[] names = {"impressum", "datenschutz"};
        int[] titles = {R.string.impressum, R.string.datenschutz};
        for (int i = 0; i < 2; i++) {
            assertEquals(pages[i].getString(titles[i]), ((TextView) pages[i].findViewById(R.id.content_headline)).getText().toString());
            assertEquals("file:///android_asset/" + names[i] + ".html", shadowOf((WebView) pages[i].findViewById(R.id.webview)).getLastLoadedUrl());
            try (InputStream page = pages[i].getAssets().open(names[i] + ".html")) {
                // The asset's h1 must equal the screen's headline string, so the page and the
                // title agree.
                assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>" + pages[i].getString(titles[i]) + "</h1>"));
            }
        }
        // One toast per page, two in all, the latest being kein_internet.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(pages[1].getString(R.string.kein_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutSignsOutClearsPrefsAndOpensLogin() throws Exception {
        storeSignedIn();
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        menu.findViewById(R.id.logout).performClick();
        // The logout waits on the backend's sign-out answer before Login is started.
        waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);

        assertEquals(Login.class.getName(), started(menu));
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(menu.getString(R.string.logout_erfolgreich), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void rejectedTokenForcesLogoutWithoutToast() throws Exception {
        storeSignedIn();
        // An access token the backend does not know, so PostListe's first request is rejected.
        prefs().edit().putString("access_token", "abgelaufen").apply();
        PostListe list = Robolectric.buildActivity(PostListe.class).setup().get();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

        assertEquals(Login.class.getName(), started(list));
        assertTrue(prefs().getAll().isEmpty());
        // The latest toast is the backend's message text, not logout_erfolgreich.
        assertEquals("Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableBackendForcesLogoutToo() throws Exception {
        storeSignedIn();
        backend.stop();
        // nothing answers on sst_base now; the one on the next port is for @After to stop
        backend.start(Uri.parse(context.getString(R.string.sst_base)).getPort() + 1);
        // PostListe's request now finds no server on the sst_base port, and that failure is
        // expected to end in Login with the general error toast.
        PostListe list = Robolectric.buildActivity(PostListe.class).setup().get();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

        assertEquals(Login.class.getName(), started(list));
        assertEquals(list.getString(R.string.allgemeiner_fehler), ShadowToast.getTextOfLatestToast());
    }
}
