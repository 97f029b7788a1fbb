/*
 * Logs a user in and forwards to PostListe, either by reusing stored tokens or through a manual
 * sign-in form. On each resume it rebuilds the form and asks Firebase Messaging for a device
 * token; when that task ends, successful or not, it calls accessToken. accessToken checks an
 * unexpired stored access token against the tokeninfo endpoint, or falls back to refreshToken
 * while the stored refresh token is unexpired; refreshToken also runs when tokeninfo reports
 * failure. On success, sign-in, tokeninfo and refresh each write the same four token values to the
 * PIA_System preferences, show a toast, start PostListe and finish. Every request uses its own
 * Volley queue, which is stopped in that request's callbacks, while a shared progress bar marks it
 * as running.
 */
package com.lanvavio.media;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanvavio.media.alerts.SingleToast;
import com.lanvavio.media.helperClasses.networkHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Login extends AppCompatActivity
{
    /**
     * Holds the four token strings. They are read with "false" as the default, which accessToken
     * treats as not stored.
     */
    SharedPreferences read_sharedPrefs;
    /**
     * Re-created from read_sharedPrefs before each batch of puts.
     */
    SharedPreferences.Editor write_sharedPrefs;
    networkHelper nwHelper_inst;
    /**
     * Shared by all three requests: it is shown when a request is queued and hidden in each
     * response and error callback.
     */
    ProgressBar loading;

    /**
     * Built in onResume. It is sent as device_description at sign-in and appended to the sign-in
     * success toast.
     */
    String geraet_name;

    @Override
    public void onResume()
    {
        super.onResume();
        // The layout, views and listeners are rebuilt on every resume. This activity finishes
        // once it forwards to PostListe, so Back from there leaves the app.
        setContentView( R.layout.activity_login );

        // Must be assigned before the Firebase callback below can run, because accessToken reads
        // it.
        read_sharedPrefs = getSharedPreferences("PIA_System", MODE_PRIVATE);

        nwHelper_inst = new networkHelper();

        TextView info_text = findViewById( R.id.info_text );
        // Tapping the info text opens the provider's website in whatever app handles ACTION_VIEW.
        info_text.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Weiterleiten zur Webseite
                Intent webIntent = new Intent( Intent.ACTION_VIEW , Uri.parse("https://www.app-anbieter.example") );
                startActivity( webIntent );
            }
        });

        EditText username_field = findViewById( R.id.username );
        EditText password_field = findViewById( R.id.password );
        Button login_button = findViewById( R.id.login );
        loading = findViewById( R.id.progressBar );


        // A single watcher is attached to both fields, so an edit in either one re-checks both.
        TextWatcher afterTextChangedListener = new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // ignore
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // ignore
            }

            // Runs after every edit. While either field is empty the button is disabled, and the
            // toast appears again on each such edit.
            @Override public void afterTextChanged(Editable s)
            {
                // Nur den Login-Button aktivieren, wenn E-Mail und Passwort ausgefüllt sind
                if (username_field.getText().toString().equals("") || password_field.getText().toString().equals(""))
                {
                    login_button.setEnabled(false);

                    SingleToast.show(Login.this , Login.this.getString( R.string.mail_password_eintragen ) , Toast.LENGTH_LONG );
                }
                else
                {
                    login_button.setEnabled(true);
                }
            }
        };
        username_field.addTextChangedListener(afterTextChangedListener);
        password_field.addTextChangedListener(afterTextChangedListener);



        // Joins the user-set device name with brand and model, each capitalized; for example,
        // brand "abc" and model "x1" give "(Abc X1)" after the name.
        geraet_name = Settings.Global.getString( getContentResolver() , Settings.Global.DEVICE_NAME ) + "(" + capitalize( Build.BRAND ) + " " + capitalize( Build.MODEL ) + ")";


        // getToken completes asynchronously, so the token check runs after onResume has returned.
        // A sign-in tapped before then sends whatever firebase_token holds, which is the empty
        // string at first.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener( new OnCompleteListener<String>() {
            @Override
            public void onComplete( @NonNull Task<String> task)
            {
                // A failed fetch leaves firebase_token unchanged, so accessToken and later
                // requests send its earlier value.
                if (!task.isSuccessful()) {
                    // Ohne Firebase Token direkt den Zugriffstoken prüfen
                    accessToken();

                    return;
                }

                // Hole das Firebase Token
                firebase_token = task.getResult();



                // Hole den Zugriffstoken des Benutzers anhand des Firebase Tokens
                accessToken();
            }
        });



        // Each tap builds and queues one sign-in POST. The field texts are read in getParams, when
        // Volley builds the body.
        login_button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // A new queue is created per tap and stopped in whichever callback receives the
                // result.
                RequestQueue queue = Volley.newRequestQueue( Login.this );

                // Login Adresse
                String login_URL = Login.this.getString(R.string.sst_base) + "/api/v" + Login.this.getString(R.string.sst_version) + "/app/signin";


                StringRequest postRequest = new StringRequest( Request.Method.POST, login_URL , new Response.Listener<String>()
                {
                    @Override
                    public void onResponse( String response )
                    {
                        queue.stop();
                        try
                        {
                            // Unlike tokeninfo and refresh, sign-in checks no success flag. Any
                            // body whose data object holds the four strings counts as a successful
                            // login.
                            JSONObject json = new JSONObject( response );

                            // Login Daten Lokal im System speichern
                            write_sharedPrefs = read_sharedPrefs.edit();
                            // apply runs only after all four values were read. A response lacking
                            // any of them throws first, so the stored tokens stay as they were and
                            // the general error is shown.
                            write_sharedPrefs.putString("access_token" , json.getJSONObject("data").getString("access_token") );
                            write_sharedPrefs.putString("access_token_expires_at" , json.getJSONObject("data").getString("expires_at") );

                            write_sharedPrefs.putString("refresh_token" , json.getJSONObject("data").getString("refresh_token") );
                            write_sharedPrefs.putString("refresh_token_expires_at" , json.getJSONObject("data").getString("refresh_expires_at") );

                            write_sharedPrefs.apply();


                            // Drucke eine Erfolgsmeldung
                            SingleToast.show( Login.this , Login.this.getString( R.string.login_erfolgreich ) + " " + geraet_name , Toast.LENGTH_LONG );


                            // The slide transition is applied right after startActivity, and
                            // finish then removes this screen.
                            Intent loginIntent = new Intent( Login.this , PostListe.class );
                            Login.this.startActivity( loginIntent );
                            Login.this.overridePendingTransition( R.anim.slide_left , R.anim.push_left_out );
                            Login.this.finish();

                        }
                        // Wenn das JSON Objekt ungültig ist
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            SingleToast.show( Login.this , Login.this.getString( R.string.allgemeiner_fehler ) , Toast.LENGTH_LONG );
                        }

                        // Runs after both the success and the exception path, hiding the bar that
                        // was shown before queueing.
                        loading.setVisibility(View.INVISIBLE);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override public void onErrorResponse(VolleyError error)
                    {
                        // HTTP and network errors go to handleError; this activity does nothing
                        // further for them.
                        queue.stop();
                        // Fehler an das Netzwerkmodul weiterleiten.
                        nwHelper_inst.handleError( Login.this , error );

                        loading.setVisibility(View.INVISIBLE);
                    }
                })
                {
                    // Sent as form fields of the POST body. The empty-string prefix turns each
                    // Editable into a String.
                    @Override
                    protected Map<String, String> getParams()
                    {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("email", "" + username_field.getText() );
                        params.put("password", "" + password_field.getText() );
                        params.put("device_description", geraet_name );
                        // Empty until a Firebase token has arrived.
                        params.put("device_token", firebase_token );

                        // Das ist der Secret String unserer App.
                        params.put("app_secret" , Login.this.getString(R.string.sst_secret) );

                        // Systemkennung mitsenden.
                        params.put("system" , "0" );

                        return params;
                    }
                };


                // Shown before queueing, so it stays visible until one of the callbacks hides it.
                loading.setVisibility(View.VISIBLE);

                // Rufe den Login auf
                queue.add(postRequest);

            }
        });
    }

    /**
     * Upper-cases only the first character and keeps the rest as it is; for example, "abc" becomes
     * "Abc". Null is returned as null.
     */
    public String capitalize(String str)
    {
        if(str == null) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }



    // Prüfe den gespeicherten Zugriffstoken.
    String firebase_token = "";
    /**
     * Leads to one of three outcomes: the stored access token is checked online, it is refreshed,
     * or nothing happens and the form stays for a manual sign-in.
     */
    public void accessToken()
    {
        // Hole den aktuellen Zeitstempel
        Calendar c = Calendar.getInstance();
        // Uses a fixed-width, zero-padded pattern with Locale.US digits, so String.compareTo
        // orders it in time against stored expiries in the same format. For example, hour "09"
        // sorts before "10", because the fields are compared character by character from the year
        // down. Below, the access token counts as expired when now is equal to or after its
        // expiry. Refresh is attempted only while now is strictly before the refresh expiry;
        // otherwise nothing is requested.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format( c.getTime() );

        // Wenn kein Zugangstoken gespeichert wurde oder er abgelaufen ist
        if( read_sharedPrefs.getString("access_token" , "false").equals("false") || read_sharedPrefs.getString("access_token_expires_at" , "false").equals("false") || timestamp.compareTo( read_sharedPrefs.getString("access_token_expires_at" , "false") ) >= 0 )
        {
            // Der access_token wurde noch nicht gespeichert, oder er steht auf abgelaufen,
            // schaue ob ein Refresh_Token gespeichert wurde, dann kann erneut ein AccessToken erzeugt werden ohne dem Benutzer ein Login zu nötigen.


            // Wenn Refresh Token noch valid ist:
            if( !read_sharedPrefs.getString("refresh_token" , "false").equals("false") && !read_sharedPrefs.getString("refresh_token_expires_at" , "false").equals("false") && timestamp.compareTo( read_sharedPrefs.getString("refresh_token_expires_at" , "false") ) < 0 )
            {
                // Hole das Refresh Token
                refreshToken();
            }


        }

        // Wenn der Zugangstoken gespeichert wurde und noch gültig ist
        else
        {
            // Wir müssen nun prüfen ob der access_token von der API noch akzeptiert wird.


            RequestQueue queue = Volley.newRequestQueue( Login.this );

            // Tokeninfo Adresse
            String tokeninfo_url = Login.this.getString(R.string.sst_base) + "/api/v" + Login.this.getString(R.string.sst_version) + "/app/tokeninfo?access_token=" + read_sharedPrefs.getString("access_token" , "false") + "&device_token=" + firebase_token;


            // A GET that carries the access token and firebase_token in its query string.
            StringRequest getRequest = new StringRequest( Request.Method.GET, tokeninfo_url , new Response.Listener<String>()
            {
                @Override
                public void onResponse( String response )
                {
                    queue.stop();
                    try
                    {
                        // If the body is not JSON or lacks success, the exception is only logged:
                        // no toast appears and the form stays.
                        JSONObject json = new JSONObject( response );

                        // Wenn die Tokeninfo erfolgreich gegengeprüft wurde.
                        if( json.getBoolean("success") )
                        {
                            // Speichere den Zugangstoken
                            write_sharedPrefs = read_sharedPrefs.edit();
                            // If any of the four values is missing, an exception is thrown before
                            // apply, and the stored set stays unchanged.
                            write_sharedPrefs.putString("access_token" , json.getJSONObject("data").getString("access_token") );
                            write_sharedPrefs.putString("access_token_expires_at" , json.getJSONObject("data").getString("expires_at") );

                            write_sharedPrefs.putString("refresh_token" , json.getJSONObject("data").getString("refresh_token") );
                            write_sharedPrefs.putString("refresh_token_expires_at" , json.getJSONObject("data").getString("refresh_expires_at") );

                            write_sharedPrefs.apply();


                            // Drucke eine Erfolgsmeldung
                            SingleToast.show( Login.this , Login.this.getString( R.string.willkommen_zurueck ) , Toast.LENGTH_LONG );


                            // The same forward as after sign-in, but with the welcome-back toast.
                            Intent loginIntent = new Intent( Login.this , PostListe.class );
                            startActivity( loginIntent );
                            overridePendingTransition( R.anim.slide_left , R.anim.push_left_out );
                            finish();
                        }

                        // Der access_token ist ungültig, erneuere ihn über den Refresh Token.
                        else
                        {
                            // refreshToken sends the stored refresh token without checking its
                            // local expiry.
                            refreshToken();
                        }


                    }
                    // Wenn das JSON Objekt ungültig ist
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Hidden on every path through the response, including the exception path.
                    loading.setVisibility(View.INVISIBLE);
                }
            },
            new Response.ErrorListener()
            {
                @Override public void onErrorResponse(VolleyError error)
                {
                    queue.stop();
                    // Fehler an das Netzwerkmodul weiterleiten.
                    nwHelper_inst.handleError( Login.this , error );

                    loading.setVisibility(View.INVISIBLE);
                }
            });


            // Shown before the GET is queued and hidden in both callbacks.
            loading.setVisibility(View.VISIBLE);

            // Rufe die Tokeninfo auf
            queue.add(getRequest);
        }
    }


    // Zugangstoken wieder erneuern
    public void refreshToken()
    {
        // Exchanges the stored refresh token for a new token set. It is reached either when the
        // access token has expired locally or when tokeninfo reports failure.
        RequestQueue queue = Volley.newRequestQueue( Login.this );

        // Refresh Adresse
        String refresh_url = Login.this.getString(R.string.sst_base) + "/api/v" + Login.this.getString(R.string.sst_version) + "/app/refresh";


        StringRequest postRequest = new StringRequest( Request.Method.POST, refresh_url , new Response.Listener<String>()
        {
            @Override
            public void onResponse( String response )
            {
                queue.stop();
                try
                {
                    // When success is false, nothing is stored, no toast appears and the user
                    // stays on the form.
                    JSONObject json = new JSONObject( response );

                    // Wenn die Erneuerung erfolgreich war.
                    if( json.getBoolean( "success" ) )
                    {
                        // Speichere den Zugangstoken
                        write_sharedPrefs = read_sharedPrefs.edit();
                        write_sharedPrefs.putString("access_token" , json.getJSONObject("data").getString("access_token") );
                        write_sharedPrefs.putString("access_token_expires_at" , json.getJSONObject("data").getString("expires_at") );

                        write_sharedPrefs.putString("refresh_token" , json.getJSONObject("data").getString("refresh_token") );
                        write_sharedPrefs.putString("refresh_token_expires_at" , json.getJSONObject("data").getString("refresh_expires_at") );

                        // apply runs only after all four reads have succeeded, so a partial
                        // response keeps the previous tokens.
                        write_sharedPrefs.apply();


                        // Drucke eine Erfolgsmeldung
                        SingleToast.show( Login.this , Login.this.getString( R.string.willkommen_zurueck ) , Toast.LENGTH_LONG );


                        // On success the login screen is replaced by PostListe, just as on the
                        // other two paths.
                        Intent loginIntent = new Intent( Login.this , PostListe.class );
                        startActivity( loginIntent );
                        overridePendingTransition( R.anim.slide_left , R.anim.push_left_out );
                        finish();
                    }

                }
                // Wenn das JSON Objekt ungültig ist
                catch (Exception e)
                {
                    // Errors are only logged here, without the general-error toast that sign-in
                    // shows.
                    e.printStackTrace();
                }

                loading.setVisibility(View.INVISIBLE);
            }
        },
        new Response.ErrorListener()
        {
            @Override public void onErrorResponse(VolleyError error)
            {
                // As in the other requests, failures on the network or HTTP level go to
                // handleError.
                queue.stop();
                // Fehler an das Netzwerkmodul weiterleiten.
                nwHelper_inst.handleError( Login.this , error );

                loading.setVisibility(View.INVISIBLE);
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // The string "false" is sent when no refresh token is stored.
                params.put("refresh_token", read_sharedPrefs.getString("refresh_token" , "false") );
                params.put("device_token", firebase_token );

                // app_secret comes from the same string resource as at sign-in, but unlike sign-in
                // no system field is sent.
                params.put("app_secret" , getString(R.string.sst_secret) );

                return params;
            }
        };


        // Stays visible until a callback of this request hides it.
        loading.setVisibility(View.VISIBLE);

        // Rufe die Refresh Adresse auf
        queue.add(postRequest);
    }
}
