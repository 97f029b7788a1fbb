/*
 * Shows the menu screen with four tappable rows. Three of them start PostListe, Impressum or
 * Datenschutz with the same top-to-bottom transition, and the fourth hands logout to
 * networkHelper. Menu does not finish when it starts another screen, so Back returns here.
 */
package com.lanvavio.media;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvavio.media.classes.headerClass;
import com.lanvavio.media.helperClasses.networkHelper;

public class Menu extends AppCompatActivity
{
    SharedPreferences read_sharedPrefs;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_menu );

        read_sharedPrefs = getSharedPreferences("PIA_System", MODE_PRIVATE);


        // Header einbauen
        headerClass header_inst = new headerClass();
        header_inst.init(this, getString( R.string.menu ) );



        // Each row is a LinearLayout from the layout and is clickable as a whole.
        LinearLayout post_liste = findViewById( R.id.post_liste );
        post_liste.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                Intent post_liste_Intent = new Intent( Menu.this , PostListe.class );
                Menu.this.startActivity(post_liste_Intent);

                // Called right after startActivity, so these animations apply to this switch.
                overridePendingTransition( R.anim.warten_out , R.anim.top_to_bottom );
            }
        });


        LinearLayout impressum = findViewById( R.id.impressum );
        impressum.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                Intent imp_Intent = new Intent( Menu.this , Impressum.class );
                Menu.this.startActivity(imp_Intent);

                // The same transition pair as for the post list, keeping the three navigation rows
                // consistent.
                overridePendingTransition( R.anim.warten_out , R.anim.top_to_bottom );
            }
        });


        LinearLayout datenschutz = findViewById( R.id.datenschutz );
        datenschutz.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                Intent datenschutz_Intent = new Intent( Menu.this , Datenschutz.class );
                Menu.this.startActivity(datenschutz_Intent);

                overridePendingTransition( R.anim.warten_out , R.anim.top_to_bottom );
            }
        });


        LinearLayout logout = findViewById( R.id.logout );
        logout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // Melde den Benutzer ab.
                networkHelper nwhelper_inst = new networkHelper();
                // A new networkHelper is created for each tap. The context and the false flag are
                // passed to logout unchanged, and what happens next is up to networkHelper.
                nwhelper_inst.logout( Menu.this , false );
            }
        });


    }
}
