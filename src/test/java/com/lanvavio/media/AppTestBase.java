package com.lanvavio.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;


import com.bumptech.glide.Glide;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lanvavio.media.stubs.Backend;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the backend stand-in and Firebase as the app's host would, and waits for answers. */
public abstract class AppTestBase {
    static final String EMAIL = "demo@lanvavio.example";
    static final String PASSWORD = "demo1234";

    Context context;
    Backend backend;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lanvavio.media.firebaseinitprovider");
        startBackend(new File("stubs/backend-data.json"));
    }

    /** The backend stand-in with the given data, on the port that sst_base names. */
    void startBackend(File data) throws Exception {
        backend = new Backend(data);
        backend.start(Uri.parse(context.getString(R.string.sst_base)).getPort());
    }

    @After
    public void stopBackend() {
        backend.stop();
        Glide.tearDown();
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("PIA_System", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, its clock too, until the condition holds; the HTTP answers arrive meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** POSTs a form straight to the backend stand-in, beside the app, and returns its JSON answer. */
    JSONObject call(String path, String form) throws Exception {
        URL url = new URL(context.getString(R.string.sst_base) + "/api/v" + context.getString(R.string.sst_version) + "/app/" + path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Signs the demo user in at the backend and stores the token set as Login does. */
    void storeSignedIn() throws Exception {
        JSONObject data = call("signin", "email=" + EMAIL + "&password=" + PASSWORD + "&app_secret=" + context.getString(R.string.sst_secret)).getJSONObject("data");
        prefs().edit()
                .putString("access_token", data.getString("access_token"))
                .putString("access_token_expires_at", data.getString("expires_at"))
                .putString("refresh_token", data.getString("refresh_token"))
                .putString("refresh_token_expires_at", data.getString("refresh_expires_at"))
                .apply();
    }
}
