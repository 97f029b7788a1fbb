/*
 * Shows the Impressum page in a WebView below the shared header. When networkHelper reports
 * internet it loads the online page; otherwise it shows a no-internet toast and loads the copy in
 * the app's assets.
 */
package com.lanvavio.media;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvavio.media.alerts.SingleToast;
import com.lanvavio.media.classes.headerClass;
import com.lanvavio.media.helperClasses.networkHelper;

public class Impressum extends AppCompatActivity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_impressum );

        // Header einbauen
        headerClass header_inst = new headerClass();
        header_inst.init( this , getString( R.string.impressum ) );

        // Klassen initialisieren
        networkHelper nwHelper_inst = new networkHelper();


        // Online-Seite laden, sonst die lokale Kopie
        WebView webView = findViewById( R.id.webview );
        // The choice is made once, at creation, so the offline copy stays on screen even if the
        // network returns while this screen is open.
        if( nwHelper_inst.isInternetAvailable() )
        {
            webView.loadUrl("https://www.app-anbieter.example/impressum.php?no_header=1");
        }
        // Wenn kein Internet verfügbar ist ...
        else
        {
            SingleToast.show( this , getString( R.string.kein_internet )  , Toast.LENGTH_LONG );

            webView.loadUrl("file:///android_asset/impressum.html");
        }

    }

}
