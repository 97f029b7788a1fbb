/*
 * A RecyclerView adapter that shows scheduled posts, each with a date, text, thumbnail, a copy
 * button and a post button. updateData compares every post's date with "now plus five minutes",
 * stores that cutoff in date_check and stores the last list index that falls before it in
 * highlighted_position. onBindViewHolder reads both values to tint due rows, draw a thicker
 * separator and place the "due" and "later" headlines, so updateData must run before binding; the
 * constructor does this. The post button chains several async steps: a Glide image download, a
 * save through convHelper, a Volley POST that marks the post as posted, and finally an Instagram
 * share intent that reads the saved file through a FileProvider. The access token from the
 * "PIA_System" preferences is sent on every network call, and failure paths hide progress_parent
 * and usually reload the list through PostListe.LoadPosts.
 */
package com.lanvavio.media.listAdapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanvavio.media.PostListe;
import com.lanvavio.media.R;
import com.lanvavio.media.alerts.SingleToast;
import com.lanvavio.media.helperClasses.convHelper;
import com.lanvavio.media.helperClasses.networkHelper;
import com.lanvavio.media.objects.PostOBJ;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class post_list_adapter extends RecyclerView.Adapter<post_list_adapter.ViewHolder> {
    /**
     * Backing list for every position-based lookup. The constructor replaces this empty list, and
     * updateData reads the list it is given but does not assign it here.
     */
    ArrayList<PostOBJ> post_array = new ArrayList<>();
    Activity used_activity;
    /**
     * Progress overlay: shown when the post button is tapped, set INVISIBLE again on each network
     * outcome.
     */
    LinearLayout progress_parent;
    convHelper ch_inst;

    /**
     * Opened on the "PIA_System" preferences file; the "access_token" read from it falls back to
     * the literal "false" when absent.
     */
    SharedPreferences read_sharedPrefs;
    SharedPreferences.Editor write_sharedPrefs;

    /**
     * Index of the last post (in list order) dated before date_check, or -1 when none is; drives
     * the separator and headline placement.
     */
    int highlighted_position;
    int lastPosition;
    /**
     * Cutoff of now plus five minutes, fixed when updateData last ran; binding compares against
     * it, so rows keep their due or later state until updateData is called again.
     */
    Date date_check;

    public post_list_adapter(Context context, ArrayList<PostOBJ> post_array, LinearLayout progress_parent)
    {
        this.post_array = post_array;
        // The context must be an Activity; the post flow later also casts it to PostListe to
        // reload the list.
        this.used_activity = (Activity) context;
        this.progress_parent = progress_parent;
        this.ch_inst = new convHelper();
        this.read_sharedPrefs = this.used_activity.getSharedPreferences("PIA_System", Context.MODE_PRIVATE);
        //Initial aktualisiere Highlighted Position in Liste
        updateData(this.post_array);
    }

    /**
     * Recomputes date_check and highlighted_position from the given list without keeping the list;
     * callers that swap data still need to refresh post_array and notify the adapter themselves.
     */
    public void updateData(ArrayList<PostOBJ> post_array_inst)
    {
        //Check for what will happen in 5Min to provide Transition Seperator from "Will Expire" to "Will happen later"
        Date current_date = new Date();
        long curTimeInMs = current_date.getTime();
        // 300000 ms is 5 × 60 × 1000, so at 12:00:00 the cutoff becomes 12:05:00.
        date_check = new Date(curTimeInMs+ (300000));

        /**
         * Provide Position where to set into the List, for spacing around
         * #############################################################
         */
        highlighted_position = -1;
        int pos_inst = 0;
        for (PostOBJ obj_inst : post_array_inst)
        {
            //First check if Scheduler Date is within the next 5 Min

            //Convert String to Date
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parsed = null;

            try {
                // Appending "" turns a null date into the text "null", which fails to parse;
                // parsed then stays null and the post is treated as not due.
                parsed = sdf.parse(obj_inst.getDatum()+"");
            } catch (ParseException error) {
                error.printStackTrace();
            }

            // Each match overwrites the index, so the last due post wins. With dates 11:50, 12:03
            // and 12:30 against a 12:05 cutoff, the result is 1. before() is strict, so a post
            // exactly at the cutoff is not due.
            if(parsed != null && parsed.before(date_check))
            {
                highlighted_position = pos_inst;
            }

            pos_inst++;
        }
    }

    @NonNull
    @Override
    public post_list_adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View post_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_post, parent, false);
        return new post_list_adapter.ViewHolder(post_view);
    }

    @Override
    public void onBindViewHolder(@NonNull post_list_adapter.ViewHolder holder, int position)
    {

        final PostOBJ obj_inst = post_array.get(position);

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsed = null;
        // Keeps the raw server string as the displayed date if parsing fails below.
        String alt_datum = obj_inst.getDatum();

        try {
            parsed = sdf1.parse(obj_inst.getDatum()+"");

            SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            // Rewrites the date as day.month.year with the same time for display.
            alt_datum = sdf2.format(parsed);
        } catch (ParseException error) {
            error.printStackTrace();
        }

        // Same test as in updateData against the same date_check, so row tinting agrees with
        // highlighted_position.
        if(parsed != null && parsed.before(date_check))
        {
            //Post is overdue, therefore has to be published ASAP
            holder.item_datum.setText(this.used_activity.getString(R.string.geplant_fuer)+" "+this.used_activity.getString(R.string.jetzt));
            // Translucent red (alpha 0x44) marks posts that should be published now.
            holder.item_Layout.setBackgroundColor(Color.parseColor("#44d54451"));
        }
        else
        {
            //Post is scheduled for later
            holder.item_datum.setText(this.used_activity.getString(R.string.geplant_fuer)+" "+alt_datum+" "+this.used_activity.getString(R.string.uhr));
            // Every branch sets the background explicitly, because recycled holders would
            // otherwise keep the red tint of an earlier row.
            holder.item_Layout.setBackgroundColor(Color.parseColor("#00000000"));
        }

        //Highlighted separator line below the last due post
        if(position == highlighted_position)
        {
            // The dark separator sits below the last due post and splits due posts from later
            // ones.
            holder.bottom_line.setBackgroundColor(Color.parseColor("#555555"));

            Resources r = this.used_activity.getResources();
            float nol_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,  r.getDisplayMetrics());
            // 30 dp above and below the separator, converted to pixels for the current screen
            // density.
            float px_bot = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,  r.getDisplayMetrics());
            // The line is 1 dp high; the int cast truncates, so on a density of 2.75 it becomes 2
            // px.
            float mm_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,  r.getDisplayMetrics());

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) mm_px
            );
            param.setMargins(Math.round(nol_px),Math.round(px_bot),Math.round(nol_px),Math.round(px_bot));
            holder.bottom_line.setLayoutParams(param);
        }
        else
        {
            // Resets the colour and margins a recycled holder may carry over from a highlighted
            // row.
            holder.bottom_line.setBackgroundColor(Color.parseColor("#dddddd"));

            Resources r = this.used_activity.getResources();
            float nol_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,  r.getDisplayMetrics());
            float mm_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,  r.getDisplayMetrics());

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) mm_px
            );
            param.setMargins(Math.round(nol_px),Math.round(nol_px),Math.round(nol_px),Math.round(nol_px));
            holder.bottom_line.setLayoutParams(param);
        }

        // Applied after the branches above, so the last row gets a 100 dp bottom margin (room
        // below the final item). If the last row is also the highlighted one, it keeps the dark
        // colour but loses the 30 dp margins.
        if(position == getItemCount()-1)
        {
            Resources r = this.used_activity.getResources();
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,  r.getDisplayMetrics());
            float nol_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,  r.getDisplayMetrics());
            float mm_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,  r.getDisplayMetrics());

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) mm_px
            );
            param.setMargins(Math.round(nol_px),Math.round(nol_px),Math.round(nol_px),Math.round(px));
            holder.bottom_line.setLayoutParams(param);
        }

        // The headline choice follows from highlighted_position. At -1, row 0 matches
        // highlighted_position+1 and shows the "later" headline. At 2, row 0 shows "due" and row 3
        // shows "later". When the last row is highlighted, no "later" headline appears.
        if(position == 0 && highlighted_position >= 0)
        {
            holder.item_headline.setText(this.used_activity.getString(R.string.faellige_posts));
            holder.item_headline.setVisibility(View.VISIBLE);
        }
        else if(position == highlighted_position+1)
        {
            holder.item_headline.setText(this.used_activity.getString(R.string.spaeter_geplante_posts));
            holder.item_headline.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.item_headline.setVisibility(View.GONE);
        }

        holder.item_text.setText(obj_inst.getText());
        holder.item_kopieren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) post_list_adapter.this.used_activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever the TextView currently shows, which is the post text set just
                // above.
                ClipData clip = ClipData.newPlainText("PostData", holder.item_text.getText());
                clipboard.setPrimaryClip(clip);

                SingleToast.show(post_list_adapter.this.used_activity, post_list_adapter.this.used_activity.getResources().getString(R.string.text_kopiert), Toast.LENGTH_LONG);
            }
        });
        // The file name depends only on the adapter position, so tapping the same position for
        // different posts reuses and overwrites the same name.
        final String filename = "/post_image_"+position+".jpg";
        holder.item_posten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            try
            {
                // The overlay is shown before the delayed work, so it becomes visible while the
                // image download and request run.
                progress_parent.setVisibility(View.VISIBLE);
                // The 1 ms delay moves the Glide call onto a later pass of the UI message queue,
                // after the tap handler returns.
                progress_parent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Downloads the full post image by post id, passing the access token as a
                        // query parameter; this is a one-shot target that is not stored on the
                        // holder.
                        Glide
                        .with(post_list_adapter.this.used_activity)
                        .asBitmap()
                        .load(post_list_adapter.this.used_activity.getString(R.string.sst_base)+"/api/v"+post_list_adapter.this.used_activity.getString(R.string.sst_version)+"/app/post/"+obj_inst.getId()+"/image?access_token="+post_list_adapter.this.read_sharedPrefs.getString("access_token","false"))
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // The image is saved before the server is told, so the file exists
                                // by the time the share intent needs it.
                                ch_inst.saveImage(resource,filename,post_list_adapter.this.used_activity);

                                /* Start Request to Identify Post as posted */
                                /* ####################################### */
                                RequestQueue requestQueue = Volley.newRequestQueue(post_list_adapter.this.used_activity);
                                String posted_url = post_list_adapter.this.used_activity.getString(R.string.sst_base)+"/api/v"+post_list_adapter.this.used_activity.getString(R.string.sst_version)+"/app/post/"+obj_inst.getId()+"/posted";

                                // The token travels as a form parameter through getParams below,
                                // not in the URL as the image request does.
                                StringRequest sr = new StringRequest(Request.Method.POST,posted_url, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        requestQueue.stop();
                                        Log.i("VOLLEY", response);
                                        try {
                                            JSONObject json = new JSONObject(response);

                                            // A false "success" means the server no longer has the
                                            // post, so the user is told and the list is reloaded
                                            // instead of sharing.
                                            if(json.getBoolean("success"))
                                            {
                                                final String APPLICATION_ID = "com.instagram.android";

                                                try
                                                {
                                                    //Throws NameNotFoundException if Instagram is not installed
                                                    post_list_adapter
                                                    .this.used_activity
                                                            .getPackageManager()
                                                            .getPackageInfo(APPLICATION_ID, 0);
                                                    // getPackageInfo above throws when Instagram is
                                                    // missing, which jumps to the catch that opens the
                                                    // store page.
                                                    Uri uri = null;

                                                    String media_path = "/images"+filename;

                                                    // This path must match where saveImage stored the
                                                    // file: the images folder under the app's external
                                                    // files directory plus the same position-based name.
                                                    File media_file = new File(post_list_adapter.this.used_activity.getExternalFilesDir(""), media_path);

                                                    // The authority string must match a FileProvider
                                                    // configured for the app, or getUriForFile throws
                                                    // and the outer catch reloads the list.
                                                    uri = FileProvider.getUriForFile(post_list_adapter.this.used_activity, "com.lanvavio.media", media_file);

                                                    Intent share = new Intent("com.instagram.share.ADD_TO_FEED");
                                                    share.putExtra(Intent.EXTRA_STREAM, uri);
                                                    share.setType("image/*");
                                                    // Read access is granted twice, through the intent
                                                    // flag and explicitly to the Instagram package, so
                                                    // the receiving app can open the content URI.
                                                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    share.setPackage(APPLICATION_ID);


                                                    post_list_adapter.this.used_activity.grantUriPermission(APPLICATION_ID, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    progress_parent.setVisibility(View.INVISIBLE);

                                                    post_list_adapter.this.used_activity.startActivity(share);
                                                }
                                                catch (PackageManager.NameNotFoundException e) {
                                                    progress_parent.setVisibility(View.INVISIBLE);
                                                    SingleToast.show(post_list_adapter.this.used_activity, post_list_adapter.this.used_activity.getResources().getString(R.string.instagram_app_installieren), Toast.LENGTH_LONG);
                                                    // Opens the Play Store listing for the package so
                                                    // the user can install it.
                                                    post_list_adapter.this.used_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+APPLICATION_ID)));
                                                }
                                            }
                                            else
                                            {
                                                progress_parent.setVisibility(View.INVISIBLE);
                                                SingleToast.show(post_list_adapter.this.used_activity, post_list_adapter.this.used_activity.getResources().getString(R.string.post_nichtmehr_vorhanden), Toast.LENGTH_LONG);
                                                ((PostListe)post_list_adapter.this.used_activity).LoadPosts(true);
                                            }


                                        }catch (Exception e)
                                        {
                                            // Reached on malformed JSON, a missing "success" key,
                                            // or any failure while building or starting the share
                                            // intent; the list is reloaded in each case.
                                            e.printStackTrace();
                                            progress_parent.setVisibility(View.INVISIBLE);

                                            ((PostListe)post_list_adapter.this.used_activity).LoadPosts(true);
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error)
                                    {
                                        // Network or HTTP errors are handed to networkHelper for
                                        // user feedback; the list is not reloaded here.
                                        requestQueue.stop();
                                        progress_parent.setVisibility(View.INVISIBLE);
                                        networkHelper network_inst = new networkHelper();
                                        network_inst.handleError(post_list_adapter.this.used_activity,error);
                                    }
                                }){
                                    @Override
                                    protected Map<String, String> getParams()
                                    {
                                        Map<String, String>  params = new HashMap<>();
                                        params.put("access_token", post_list_adapter.this.read_sharedPrefs.getString("access_token","false"));

                                        return params;
                                    }
                                };

                                requestQueue.add(sr);


                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable)
                            {
                                // The image could not be downloaded, so nothing was saved or
                                // marked as posted; a generic error is shown and the list
                                // reloaded.
                                super.onLoadFailed(errorDrawable);
                                progress_parent.setVisibility(View.INVISIBLE);

                                SingleToast.show(post_list_adapter.this.used_activity, post_list_adapter.this.used_activity.getString(R.string.allgemeiner_fehler), Toast.LENGTH_LONG);
                                ((PostListe)post_list_adapter.this.used_activity).LoadPosts(true);
                            }

                            // Nothing to release, because this target never puts the bitmap into a
                            // view.
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });

                    }
                }, 1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                progress_parent.setVisibility(View.VISIBLE);
            }

            }
        });

        System.out.println("POSITION=="+position);
        // A recycled holder drops the load it started for its earlier post
        Glide.with(this.used_activity).clear(holder.item_bild_target);
        // The target is stored on the holder so the next bind of this holder can clear it and a
        // late bitmap cannot land on another post's row.
        holder.item_bild_target = Glide.with(this.used_activity).asBitmap()
                .placeholder(R.mipmap.ic_launcher)
                .load(this.used_activity.getString(R.string.sst_base)+obj_inst.getFoto()+"?access_token="+this.read_sharedPrefs.getString("access_token","false"))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // Logs the position captured at bind time, which may differ from the
                        // holder's current position if it has been rebound since.
                        System.out.println("GLIDE_POSITION=="+position);
                        holder.item_bild.setAlpha(1f);
                        holder.item_bild.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Cleared or failed loads show the placeholder or error drawable dimmed to
                        // 20 % opacity, and onResourceReady restores full opacity.
                        holder.item_bild.setAlpha(.20f);
                        holder.item_bild.setImageDrawable(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable)
                    {
                        super.onLoadFailed(errorDrawable);
                        holder.item_bild.setAlpha(.20f);
                        holder.item_bild.setImageDrawable(errorDrawable);
                    }
                });


    }

    /**
     * Returns 0 for both a null and an empty list, so the adapter tolerates a null list passed to
     * the constructor.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if(post_array != null && post_array.size() > 0)
        {
            count = post_array.size();
        }
        return count;
    }

    /**
     * Caches the row's child views once per inflated layout, so binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public ConstraintLayout item_Layout;
        public TextView item_headline;
        public TextView item_datum;
        public TextView item_text;
        public ImageView item_bild;
        public Button item_kopieren;
        public Button item_posten;
        public View bottom_line;
        /**
         * Holds the thumbnail load currently assigned to this row; onBindViewHolder clears it
         * before starting a new one.
         */
        public CustomTarget<Bitmap> item_bild_target;

        public ViewHolder(View item_view){
            super(item_view);

            item_Layout = item_view.findViewById(R.id.item_layout);
            item_headline = item_view.findViewById(R.id.headline);
            item_datum = item_view.findViewById(R.id.post_zeit);
            item_text = item_view.findViewById(R.id.post_text);
            item_bild = item_view.findViewById(R.id.post_image);
            item_kopieren = item_view.findViewById(R.id.btn_kopieren);
            item_posten = item_view.findViewById(R.id.btn_posten);
            bottom_line = item_view.findViewById(R.id.bottom_line);
        }
    }
}
