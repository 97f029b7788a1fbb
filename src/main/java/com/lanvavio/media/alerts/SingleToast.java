package com.lanvavio.media.alerts;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// Um das Überlappen von Toast Meldungen zu Beseitigen
public class SingleToast {
    /**
     * One shared toast for the whole app, so a new message cancels the visible one instead of
     * stacking on top of it.
     */
    private static Toast mToast;
    /** The reset posted for mToast, so a newer message can take it back. */
    private static Runnable mReset;

    public static void show(final Context context, String text, final int duration) {
        //Nach 2 Sekunden wird die Referenz auf den Toast zurückgesetzt
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mToast = null;
            }
        };

        // A toast without a view (Android 11+ targets, Robolectric) is only cancelled and replaced
        if (mToast != null && mToast.getView() != null) {
            //Toast may contain two lines - title and subtitle
            TextView textView = (TextView) ((LinearLayout) mToast.getView()).getChildAt(0);
            String previousText = textView.getText().toString();
            if(previousText.contains("\n")) {
                String[] lines = previousText.split("\n");
                // The new text is merged only if it contains the old first line. Example: old
                // "Title\nA", new "Title\nB" gives "Title\nB, A".
                if (text.contains(lines[0])) {
                    String appendix = ", " + lines[1];
                    String newtext = text.replace(lines[1], "");
                    newtext = newtext + appendix;
                    text = newtext;
                }
            }

            mToast.getView().removeCallbacks(mReset);
        }
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, text, duration);
        mToast.show();
        // After 2000 ms the reference is cleared, so a later message is shown on its own without
        // being merged.
        if (mToast.getView() != null) {
            mReset = runnable;
            mToast.getView().postDelayed(runnable, 2000);
        }
    }
}
