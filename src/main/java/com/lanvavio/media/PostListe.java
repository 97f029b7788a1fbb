package com.lanvavio.media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanvavio.media.alerts.SingleToast;
import com.lanvavio.media.classes.headerClass;
import com.lanvavio.media.helperClasses.networkHelper;
import com.lanvavio.media.listAdapters.post_list_adapter;
import com.lanvavio.media.objects.PostOBJ;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged list of scheduled posts. State is reset on every resume and reloaded page by page.
 * list_hash is sent with each request and replaced from each successful response.
 */
public class PostListe extends AppCompatActivity
{
    SharedPreferences read_sharedPrefs;
    SharedPreferences.Editor write_sharedPrefs;

    // Geplante Posts
    ArrayList<PostOBJ> post_array;

    networkHelper nwHelper_inst;

    SwipeRefreshLayout refresh_list;
    AlertDialog.Builder alertDialog_builder;
    AlertDialog alertDialog;

    LinearLayout progressBar;
    LinearLayout no_posts;
    Button mehr_laden;
    ImageView info_icon;

    // RecyclerView Liste
    RecyclerView list_view;
    post_list_adapter mListAdapter;

    String list_hash = "";

    @Override
    public void onResume()
    {
        super.onResume();

        setContentView( R.layout.activity_post_liste );

        // Liste Hash initialisieren
        list_hash = "";

        read_sharedPrefs = getSharedPreferences("PIA_System", MODE_PRIVATE);

        nwHelper_inst = new networkHelper();

        // Header einbauen
        headerClass header_inst = new headerClass();
        header_inst.init(this, getString( R.string.geplante_posts ) );

        info_icon = findViewById( R.id.info_icon );
        info_icon.setVisibility(View.VISIBLE);
        info_icon.setImageResource( R.drawable.ic_baseline_error_outline_24 );
        info_icon.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Zeige eine kurze Anleitung.
                showAlert();
            }
        });

        // Starte eine kurze Anleitung, wenn Sie nicht deaktiviert ist.
        if( read_sharedPrefs.getBoolean("show_wie_man_postet" , true) ) {
            // Shown on every resume while the preference is true, which is its default. It stops
            // once OK is pressed with the box checked.
            showAlert();
        }

        progressBar = findViewById( R.id.progressBar );


        // Berührungen während des Ladens abfangen
        progressBar.setOnTouchListener(new View.OnTouchListener()
        {
            // Consumes every touch that reaches the loading overlay, so taps do not pass through
            // to views beneath it while it is visible.
            @Override public boolean onTouch(View v , MotionEvent event)
            {
                return true;
            }
        });



        mehr_laden = findViewById( R.id.mehr_laden );
        no_posts = findViewById( R.id.no_posts );
        list_view = findViewById( R.id.post_list );
        list_view.setLayoutManager(new LinearLayoutManager( this) );
        list_view.setHasFixedSize(true);


        // Initialisiere das Item Array
        post_array = new ArrayList<>();


        // Lade die Posts
        LoadPosts( false );

        // With an empty array this asks for current=0&next=10, so a tap on the empty view retries
        // the first page.
        no_posts.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Entferne Mehr-Laden, denn wir befinden uns im Ladevorgang
                mehr_laden.setVisibility(View.INVISIBLE);


                // Lade mehr Posts
                LoadPosts( false );
            }
        });

        mehr_laden.setOnClickListener(new View.OnClickListener()
        {
            // Hidden at once so a second tap cannot send another request with the same offset and
            // append a page twice. The response decides whether the button comes back.
            @Override public void onClick(View v)
            {
                // Entferne Mehr-Laden, denn wir befinden uns im Ladevorgang
                mehr_laden.setVisibility(View.INVISIBLE);


                // Lade mehr Posts
                LoadPosts( false );
            }
        });



        refresh_list = findViewById( R.id.refresh_list );
        refresh_list.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Lade die Liste neu
                LoadPosts( true );
            }
        });


        // Wenn kein Internet verfügbar ist ...
        if ( !nwHelper_inst.isInternetAvailable() )
        {
            // Zeige ein kurzes Informations-SingleToast
            SingleToast.show( this , getString( R.string.kein_internet ) , Toast.LENGTH_LONG );


            // Zeige direkt in der TextView auch, dass kein Internet verfügbar ist.
            TextView no_posts_txt = findViewById( R.id.no_post_txt );
            no_posts_txt.setText( getString( R.string.kein_internet ) + "\n" + getString( R.string.keine_posts_vorhanden ) );
        }
    }


    // Lade geplante Posts
    public void LoadPosts( boolean refresh )
    {
        // Every call builds its own queue, so overlapping calls are not ordered and their
        // responses are applied in arrival order.
        RequestQueue queue = Volley.newRequestQueue( PostListe.this );

        // Beim Neuladen werden alle bisher geladenen Posts erneut angefragt, sonst die nächsten 10 angehängt
        String get_url;
        // Example: with 25 posts loaded, a refresh asks for current=0&next=25 and a normal load
        // asks for current=25&next=10. A refresh with nothing loaded asks for the first 10.
        if( refresh )
        {
            if( post_array.size() > 0 )
            {
                // Bisherige Anzahl von vorne neu laden.
                get_url = PostListe.this.getString( R.string.sst_base ) + "/api/v" + PostListe.this.getString( R.string.sst_version ) + "/app/post/list?access_token=" + read_sharedPrefs.getString("access_token" , "false") + "&current=0&next=" + post_array.size() + "&hash=" + list_hash;
            }
            else
            {
                // Die ersten 10 Einträge laden.
                get_url = PostListe.this.getString( R.string.sst_base ) + "/api/v" + PostListe.this.getString( R.string.sst_version ) + "/app/post/list?access_token=" + read_sharedPrefs.getString("access_token" , "false") + "&current=0&next=10&hash=" + list_hash;
            }

            // Lösche die Liste
            post_array.clear();
        }
        else
        {
            // Die nächsten 10 Einträge anhängen.
            get_url = PostListe.this.getString( R.string.sst_base ) + "/api/v" + PostListe.this.getString( R.string.sst_version ) + "/app/post/list?access_token=" + read_sharedPrefs.getString("access_token" , "false") + "&current=" + post_array.size() + "&next=10&hash=" + list_hash;
        }



        // After a refresh post_array is already empty while this request runs. If the request
        // fails, nothing is restored and the empty view appears.
        StringRequest getRequest = new StringRequest( Request.Method.GET, get_url , new Response.Listener<String>()
        {
            @Override
            public void onResponse( String response )
            {
                queue.stop();

                Log.i("VOLLEY", response);
                try
                {
                    JSONObject json = new JSONObject( response );

                    // count is the server's total. With count 23 and 20 loaded the More button
                    // shows; at 23 loaded it hides. With success=false the list and the button
                    // keep their state.
                    if( json.getBoolean( "success" ) )
                    {
                        // Wenn das Array nicht NUR angehängt werden soll, so müssen wir die ListArray leeren, da nun Neu geladen wird.
                        if( !json.getJSONObject( "data" ).getBoolean("append") )
                        {
                            // Leere das Array
                            post_array.clear();
                        }

                        // Aktualisiere den Listen-Hash, für die Prüfung ob sich ein der Eintrag sich geändert hat.
                        list_hash = json.getJSONObject( "data" ).getString( "hash" );


                        // Lade die Eintragsliste in ein JSON-Array.
                        JSONArray json_array = json.getJSONObject( "data" ).getJSONArray( "posts" );

                        for( int i = 0; i < json_array.length(); ++i)
                        {
                            PostOBJ newPost = new PostOBJ();
                            newPost.INIT_POST_OBJ( (JSONObject) json_array.get(i) );

                            post_array.add( newPost );
                        }

                        // Verknüpfe nur, wenn das Array nicht (append) ist.
                        if( !json.getJSONObject("data").getBoolean("append") )
                        {
                            // Setze den ListAdapter
                            mListAdapter = new post_list_adapter( PostListe.this , post_array , progressBar );


                            // Setup observer
                            mListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
                            {
                                // Runs whenever the adapter reports a full data change, such as
                                // the notifyDataSetChanged call in the append branch.
                                @Override
                                public void onChanged() {
                                    // Benachrichtige Adapter über Arrayveränderung

                                    mListAdapter.updateData( post_array );
                                }
                            });

                            // Adapter an die RecyclerView setzen
                            list_view.setAdapter( mListAdapter );
                        }
                        // Wenn Einträge ergänzt wurden, müssen wir den Adapter nun lediglich up-to-date halten.
                        else
                        {
                            // Needs an adapter attached during this resume. The first response
                            // after a resume is expected to have append false, since only that
                            // branch attaches an adapter to the newly inflated list.
                            mListAdapter.notifyDataSetChanged();
                        }



                        // Mehr-Laden nur zeigen, wenn es weitere Posts gibt
                        if( json.getJSONObject("data").getInt("count") > post_array.size() )
                        {
                            // Es gibt mehr Posts, die wir nachladen können.
                            mehr_laden.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // Keine weiteren Posts vorhanden
                            mehr_laden.setVisibility(View.INVISIBLE);
                        }

                    }

                }
                // Wenn das JSON Objekt ungültig ist
                catch (Exception e)
                {
                    e.printStackTrace();
                }



                // Zeige dem Benutzer, dass es keine Posts gibt
                if( post_array.size() == 0 )
                {
                    // Runs after success, after success=false and after parse errors alike, so the
                    // empty view always matches the array's current size.
                    no_posts.setVisibility(View.VISIBLE);
                }
                else
                {
                    no_posts.setVisibility(View.INVISIBLE);
                }


                progressBar.setVisibility(View.INVISIBLE);
                refresh_list.setRefreshing(false);
            }
        },
        new Response.ErrorListener()
        {
            @Override public void onErrorResponse(VolleyError error)
            {
                queue.stop();
                // Fehler an das Netzwerkmodul weiterleiten.
                nwHelper_inst.handleError( PostListe.this , error );



                progressBar.setVisibility(View.INVISIBLE);
                refresh_list.setRefreshing(false);



                // Zeige dem Benutzer, dass es keine Posts gibt
                if( post_array.size() == 0 )
                {
                    no_posts.setVisibility(View.VISIBLE);
                }
                else
                {
                    no_posts.setVisibility(View.INVISIBLE);
                }
            }
        });


        // Rufe die Postliste auf
        no_posts.setVisibility(View.INVISIBLE);
        // The overlay is shown before queuing and hidden in both listeners. The adapter also
        // receives this overlay.
        progressBar.setVisibility(View.VISIBLE);
        queue.add(getRequest);

    }


    // Zeige eine kurze Anleitung
    public void showAlert()
    {
        // Initialisiere die Checkbox
        final CheckBox cb = new CheckBox( this );
        // The dialog is not cancelable, so it closes only through OK. The preference is rewritten
        // each time: a checked box stores false and stops the automatic display, an unchecked box
        // stores true.
        cb.setText( getString( R.string.anleitung_nicht_mehr_anzeigen ) );

        // Initialisiere den Linear zur checkbox
        LinearLayout layout = new LinearLayout( this );

        // Setze dem LinearLayout volle Breite und passende Höhe
        layout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
        layout.setOrientation(LinearLayout.VERTICAL);
        // Linker Abstand von 15dp in Pixeln
        layout.setPadding((int) (getResources().getDisplayMetrics().density * 15.0F + 0.5F),0,0,0);
        // The padding above converts 15 dp to pixels, rounded half up. Density 1.5 gives 22.5 +
        // 0.5, which is 23 px.
        layout.addView(cb);

        alertDialog_builder = new AlertDialog.Builder( PostListe.this );

        // Füge die Checkbox in den Alertdialog ein
        alertDialog_builder.setView(layout);

        alertDialog_builder.setCancelable( false );
        alertDialog_builder.setTitle( getString( R.string.post_popup_headline ) );
        alertDialog_builder.setMessage( getString( R.string.post_popup_anleitung ) );
        alertDialog_builder.setIcon( R.mipmap.ic_launcher );
        alertDialog_builder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog , int which)
            {
                // Aktualisiere "show_wie_man_postet"
                write_sharedPrefs = read_sharedPrefs.edit();
                // Also reached from the info icon, so unchecking the box there turns the automatic
                // display back on.
                write_sharedPrefs.putBoolean( "show_wie_man_postet", !cb.isChecked() );
                write_sharedPrefs.apply();
            }
        });

        alertDialog = alertDialog_builder.create();
        alertDialog.show();
    }
}
