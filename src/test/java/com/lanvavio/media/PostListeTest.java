/*
 * Robolectric tests drive PostListe against the Backend that AppTestBase starts with
 * stubs/backend-data.json. They cover the first page of ten rows with due and later headings,
 * paging through mehr_laden, an empty list, pull-to-refresh, the how-to dialog, copying, and
 * posting with the image saved and shared, plus the error paths of the posted call. open() turns
 * the how-to dialog off, builds the activity visible and waits until the progress bar hides. row()
 * scrolls and idles the main looper so a view holder exists before a test reads it. Some tests
 * change the backend's state directly through call(), marking a post posted or signing out,
 * without the app knowing.
 */
package com.lanvavio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.lanvavio.media.listAdapters.post_list_adapter;
import com.lanvavio.media.objects.PostOBJ;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A tall screen lets many rows be laid out at once; row() still scrolls, so positions outside the
 * window get a holder too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PostListeTest extends AppTestBase {

    /**
     * Set by open() or directly by a test; the helpers below all read from it.
     */
    PostListe list;

    /** Opens PostListe signed in, as Login forwards to it, and waits for the first page. */
    PostListe open() throws Exception {
        // Without false here, the how-to dialog would show over the list;
        // howToDialogUntilOkWithBoxTicked relies on that default.
        prefs().edit().putBoolean("show_wie_man_postet", false).apply();
        // visible() attaches the window, so the RecyclerView lays out its rows and the images can
        // load into them.
        list = Robolectric.buildActivity(PostListe.class).setup().visible().get();
        waitUntilLoaded();
        return list;
    }

    void waitUntilLoaded() throws InterruptedException {
        // Serves both the first load and every later reload or page load, each of which is
        // expected to hide the bar when it ends.
        waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    RecyclerView rows() {
        return list.findViewById(R.id.post_list);
    }

    View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list scrolls first and idling runs the layout pass.
        rows().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps Posten on the row and returns the screen that the tap ends in. */
    Intent tapPost(int position) throws InterruptedException {
        // The tap may end in a share intent, a store page or Login, and any of these counts as the
        // end.
        row(position).findViewById(R.id.btn_posten).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        return shadowOf(list).getNextStartedActivity();
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A view that is not VISIBLE gives null, so a hidden headline can be checked with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsDueAndLaterPostsWithPreviews() throws Exception {
        storeSignedIn();
        open();
        // Ten rows with mehr_laden visible means the backend holds more than one page.
        assertEquals(10, rows().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.mehr_laden).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.no_posts).getVisibility());

        View first = row(0);
        // A headline shows only on the first row of each group: row 0 opens the due posts, row 2
        // is still due and has none, and row 3 opens the later ones.
        assertEquals(list.getString(R.string.faellige_posts), text(first, R.id.headline));
        assertEquals(list.getString(R.string.geplant_fuer) + " " + list.getString(R.string.jetzt), text(first, R.id.post_zeit));
        assertTrue(text(first, R.id.post_text).startsWith("Guten Morgen!"));
        assertNull(text(row(2), R.id.headline));
        assertEquals(list.getString(R.string.geplant_fuer) + " " + list.getString(R.string.jetzt), text(row(2), R.id.post_zeit));
        View later = row(3);
        assertEquals(list.getString(R.string.spaeter_geplante_posts), text(later, R.id.headline));
        // Later posts show their time as dd.MM.yyyy HH:mm:ss followed by uhr, instead of jetzt.
        assertTrue(text(later, R.id.post_zeit).matches(list.getString(R.string.geplant_fuer) + " \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d " + list.getString(R.string.uhr)));

        View image = first.findViewById(R.id.post_image);
        // Passes once the preview view's alpha reaches 1, after its image has loaded.
        waitFor(() -> image.getAlpha() == 1f);
    }

    @Test
    public void rowWithUnreadableDateShowsItAsGiven() throws Exception {
        storeSignedIn();
        open();
        PostOBJ post = new PostOBJ();
        post.INIT_POST_OBJ(new JSONObject("{\"id\":\"9\",\"scheduled_for\":\"morgen früh\",\"text\":[\"Hallo\"],\"previews\":[\"/bild.png\"]}"));
        // A fresh adapter with one post replaces the loaded one, so row 0 is that post.
        rows().setAdapter(new post_list_adapter(list, new ArrayList<>(List.of(post)), list.findViewById(R.id.progressBar)));

        // A scheduled_for value that does not parse is shown as given, between geplant_fuer and
        // uhr.
        assertEquals(list.getString(R.string.geplant_fuer) + " morgen früh " + list.getString(R.string.uhr), text(row(0), R.id.post_zeit));
    }

    @Test
    public void emptyListShowsNoPostsAndTapAsksAgain() throws Exception {
        backend.stop();
        File empty = File.createTempFile("backend", ".json");
        // Same app secret and user as before, but no posts, so the first load comes back empty.
        Files.writeString(empty.toPath(), "{\"app_secret\":\"" + context.getString(R.string.sst_secret)
                + "\",\"users\":[{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}],\"posts\":[]}");
        startBackend(empty);
        // The token set is fetched again from the Backend instance just started, before PostListe
        // opens.
        storeSignedIn();
        open();
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_posts).getVisibility());
        // With nothing loaded, mehr_laden hides and no_posts shows in its place.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.mehr_laden).getVisibility());

        backend.stop();
        // The full data is back and a new token set is stored, so the tap on no_posts finds posts.
        startBackend(new File("stubs/backend-data.json"));
        storeSignedIn();
        list.findViewById(R.id.no_posts).performClick();
        waitUntilLoaded();
        assertEquals(10, rows().getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.no_posts).getVisibility());
    }

    @Test
    public void moreAppendsTheNextPage() throws Exception {
        storeSignedIn();
        open();
        RecyclerView.Adapter<?> adapter = rows().getAdapter();
        list.findViewById(R.id.mehr_laden).performClick();
        waitUntilLoaded();

        // 10 rows plus a second page of 2 gives 12, appended to the same adapter; with no third
        // page, mehr_laden hides.
        assertEquals(12, adapter.getItemCount());
        assertEquals(adapter, rows().getAdapter());
        assertTrue(text(row(11), R.id.post_text).startsWith("Eine Woche voller Angebote"));
        assertTrue(text(row(9), R.id.post_text).startsWith("Unser Rezept der Woche"));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.mehr_laden).getVisibility());
    }

    /**
     * Counts the live Volley dispatcher threads, both network and cache, across the JVM.
     */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    @Test
    public void pullToRefreshReloadsAllRowsFromTheStart() throws Exception {
        // Taken before anything starts, so the end of the test can check that the refresh left no
        // extra request queues running.
        long threadsBefore = volleyThreads();
        storeSignedIn();
        open();
        list.findViewById(R.id.mehr_laden).performClick();
        waitUntilLoaded();
        // Marks post 1 as posted at the backend, so the reload returns one row fewer: 12 − 1 = 11.
        call("post/1/posted", "access_token=" + prefs().getString("access_token", ""));

        SwipeRefreshLayout refresh = list.findViewById(R.id.refresh_list);
        // The refresh listener is read from the private mListener field and called directly.
        // setRefreshing(true) comes first so that isRefreshing turning false marks the end of the
        // reload.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> !refresh.isRefreshing());

        // 11 rows and mehr_laden hidden show that the reload fetched every row again from the
        // start, not just the first page.
        assertEquals(11, rows().getAdapter().getItemCount());
        assertTrue(text(row(0), R.id.post_text).startsWith("Neu im Sortiment"));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.mehr_laden).getVisibility());
        waitFor(() -> volleyThreads() <= threadsBefore);
    }

    @Test
    public void howToDialogUntilOkWithBoxTicked() throws Exception {
        storeSignedIn();
        list = Robolectric.buildActivity(PostListe.class).setup().get();
        // open() is not used, so the flag is unset and the dialog shows when the activity starts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click handling, and with it the write of the false flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("show_wie_man_postet", true));

        list = Robolectric.buildActivity(PostListe.class).setup().get();
        // With the box ticked, a new PostListe shows no dialog, so the latest dialog is still the
        // old one.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // info_icon opens the dialog again whatever the stored flag says.
        list.findViewById(R.id.info_icon).performClick();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void copyPutsTextOnClipboard() throws Exception {
        storeSignedIn();
        open();
        View first = row(0);
        first.findViewById(R.id.btn_kopieren).performClick();

        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds exactly the text the row shows.
        assertEquals(text(first, R.id.post_text), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(list.getString(R.string.text_kopiert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postSavesImageMarksPostedAndSharesToInstagram() throws Exception {
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Registers the package with the shadow package manager, so the share path is taken
        // instead of the store page.
        shadowOf(context.getPackageManager()).installPackage(instagram);
        storeSignedIn();
        open();
        Intent share = tapPost(1);
        assertEquals("com.instagram.share.ADD_TO_FEED", share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI has the app's package as authority and points at the saved file.
        assertEquals("com.lanvavio.media", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/post_image_1.jpg"));
        assertTrue(new File(list.getExternalFilesDir(""), "images/post_image_1.jpg").length() > 0);
        // Post 2, the one behind row 1, is already marked posted, so a second posted call fails.
        assertFalse(call("post/2/posted", "access_token=" + prefs().getString("access_token", "")).getBoolean("success"));
    }

    @Test
    public void postWithoutInstagramOpensStorePage() throws Exception {
        storeSignedIn();
        open();
        // With no such package installed, the tap opens the store page and shows a toast asking to
        // install it.
        Intent store = tapPost(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.instagram.android"));
        assertEquals(list.getString(R.string.instagram_app_installieren), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postAlreadyGoneReloadsList() throws Exception {
        storeSignedIn();
        open();
        // Post 1 is marked posted behind the app's back, so the tap on row 0 finds it gone.
        call("post/1/posted", "access_token=" + prefs().getString("access_token", ""));
        row(0).findViewById(R.id.btn_posten).performClick();
        // Waits for the toast first, since the progress bar is only expected to hide once the
        // reload that follows has ended.
        waitFor(() -> list.getString(R.string.post_nichtmehr_vorhanden).equals(ShadowToast.getTextOfLatestToast()));
        waitUntilLoaded();

        // The reload gives a full page of 10 again, now starting with the next post.
        assertEquals(10, rows().getAdapter().getItemCount());
        assertTrue(text(row(0), R.id.post_text).startsWith("Neu im Sortiment"));
    }

    @Test
    public void rejectedPostedCallHidesTheSpinner() throws Exception {
        storeSignedIn();
        open();
        tapPost(0);
        // Signs the token out at the backend, so the stored access token is no longer accepted.
        call("signout", "access_token=" + prefs().getString("access_token", ""));

        // the image now comes from Glide's cache, so only the posted call meets the backend's 403
        assertEquals(Login.class.getName(), tapPost(0).getComponent().getClassName());
        // Ending in Login, the screen is still expected to leave the progress bar hidden.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.progressBar).getVisibility());
    }
}
