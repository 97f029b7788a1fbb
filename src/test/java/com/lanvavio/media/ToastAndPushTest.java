package com.lanvavio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvavio.media.alerts.SingleToast;
import com.lanvavio.media.services.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastAndPushTest extends AppTestBase {

    @Test
    public void notificationIsToastedAndVibrates() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        assertEquals(PushService.class.getName(), context.getPackageManager().resolveService(event, 0).serviceInfo.name);
        PushService service = Robolectric.setupService(PushService.class);
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.body", "Ein neuer Post ist fällig.");
        service.onMessageReceived(new RemoteMessage(notification));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Ein neuer Post ist fällig.", ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void dataOnlyMessageDoesNothing() {
        PushService service = Robolectric.setupService(PushService.class);
        Bundle data = new Bundle();
        data.putString("post_id", "3");
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void singleToastCancelsTheShownOne() {
        SingleToast.show(context, "Erste Meldung", Toast.LENGTH_LONG);
        Toast first = ShadowToast.getLatestToast();
        SingleToast.show(context, "Zweite Meldung", Toast.LENGTH_LONG);

        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shadowOf(first).isCancelled());
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        assertEquals("Zweite Meldung", ShadowToast.getTextOfLatestToast());
    }
}
