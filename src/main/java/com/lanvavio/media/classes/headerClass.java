/*
 * Sets up a screen's shared header by putting the given title into the headline and making the
 * whole top row a toggle to or from the Menu activity. When the current activity is a Menu, the
 * icon becomes an arrow and a tap closes the menu. Otherwise the menu icon is shown and a tap
 * opens Menu. init needs the activity's layout to be set first, because findViewById returns null
 * for content_headline, menu or header_top_row otherwise, and the next call on that view would
 * throw.
 */
package com.lanvavio.media.classes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanvavio.media.Menu;
import com.lanvavio.media.R;

public class headerClass {

    private ConstraintLayout header_top_row;
    public TextView headline;
    private ImageView menu;

    public void init(Activity used_activity, String title) {

        headline = used_activity.findViewById(R.id.content_headline);
        headline.setText(title);


        menu = used_activity.findViewById(R.id.menu);
        header_top_row = used_activity.findViewById(R.id.header_top_row);
        // The listener sits on header_top_row rather than on the icon, so a tap anywhere in the
        // row triggers it.
        if (used_activity instanceof Menu) {
            menu.setImageResource(R.drawable.menu_pfeil);
            header_top_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    used_activity.finish();
                    // The transition is set right after finish so the closing menu slides
                    // top-to-bottom, the reverse of the bottom_to_top used when it was opened
                    // below.
                    used_activity.overridePendingTransition(R.anim.warten_out, R.anim.top_to_bottom);
                }
            });
        }
        else {
            menu.setImageResource(R.drawable.menu_icon);
            header_top_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(used_activity, Menu.class);
                    used_activity.startActivity(intent);
                    used_activity.overridePendingTransition(R.anim.bottom_to_top, R.anim.warten_in);
                }
            });
        }


    }

}
