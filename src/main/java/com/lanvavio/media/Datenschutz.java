/*
 * Shows the Datenschutz page in a WebView below the shared header. It loads the online page when
 * networkHelper reports internet, and otherwise loads the copy bundled in the app's assets.
 */
package com.lanvavio.media;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvavio.media.alerts.SingleToast;
import com.lanvavio.media.classes.headerClass;
import com.lanvavio.media.helperClasses.networkHelper;

public class Datenschutz extends AppCompatActivity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_datenschutz );

        // Header einbauen
        headerClass header_inst = new headerClass();
        header_inst.init( this , getString( R.string.datenschutz ) );

        // Klassen initialisieren
        networkHelper nwHelper_inst = new networkHelper();


        // Online-Seite laden, sonst die lokale Kopie
        WebView webView = findViewById( R.id.webview );
        // The check runs once, in onCreate, so a connection that comes back later does not switch
        // to the online page.
        if( nwHelper_inst.isInternetAvailable() )
        {
            webView.loadUrl("https://www.app-anbieter.example/datenschutz.php?no_header=1");
        }
        // Wenn kein Internet verfügbar ist ...
        else
        {
            // The toast tells the user why the offline copy is shown.
            SingleToast.show( this , getString( R.string.kein_internet )  , Toast.LENGTH_LONG );

            webView.loadUrl("file:///android_asset/datenschutz.html");
        }

    }

}
