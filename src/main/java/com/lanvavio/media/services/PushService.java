/*
 * Receives Firebase Cloud Messaging messages. Each one is printed to standard output. For a
 * message that carries a notification payload, it shows the body as a long toast and vibrates for
 * 500 ms. New registration tokens are only printed.
 */
package com.lanvavio.media.services;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvavio.media.alerts.SingleToast;

public class PushService extends FirebaseMessagingService{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
                System.out.println("SOMETHING_CALLING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // Data-only messages without a notification part get no toast and no vibration.
                if (remoteMessage.getNotification() != null) {
                    // Create Handler to show messages on the main thread
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            // Display the message as a toast
                            SingleToast.show(PushService.this, remoteMessage.getNotification().getBody(), Toast.LENGTH_LONG);
                        }
                    };
                    // Send the message to the handler
                    handler.obtainMessage(0).sendToTarget();
                    // Unlike the toast, vibration is started directly from the service's thread.
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // API 26 and later use a one-shot VibrationEffect at default amplitude; older
                    // versions fall back to the plain duration overload, both lasting 500 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(500);
                    }
                }
    }

    @Override
    public void onNewToken(String token) {
        System.out.println("Refreshed token: " + token);
    }
    }
