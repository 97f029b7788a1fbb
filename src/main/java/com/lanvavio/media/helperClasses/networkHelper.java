/*
 * Handles Volley failures and sign-out for activities. handleError shows the server's error text
 * through SingleToast. forceLogout then signs the user out on status 403 or when no response
 * arrived, except on the Login screen. logout posts the stored access token to the signout
 * endpoint and clears the "PIA_System" preferences when the reply reports success. In both its
 * reply and error callbacks it opens Login and finishes the task's activities. isInternetAvailable
 * resolves a host name on a NetTask and blocks its caller until the lookup ends.
 */
package com.lanvavio.media.helperClasses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanvavio.media.Login;
import com.lanvavio.media.R;
import com.lanvavio.media.alerts.SingleToast;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class networkHelper {

    /*--------------------ERROR HANDLING--------------------*/

    public JSONObject handleError(final Activity used_activity, VolleyError error) {
        Log.e("VOLLEY", error.toString());
        final NetworkResponse networkResponse = error.networkResponse;
        JSONObject errorResponse;

        if (networkResponse != null) {
            try {
                // The body bytes are decoded with the platform default charset before being parsed
                // as JSON.
                final String errString = new String(networkResponse.data);
                Log.e("VOLLEY", errString);
                errorResponse = new JSONObject(errString);

                //Wenn Error Text im JSONObject vorliegt, wird dieser ausgegeben,
                // ansonsten ein generischerText angezeigt
                JSONObject data = errorResponse.optJSONObject("data");
                // The message is chosen as data.error.de when present, otherwise the top-level
                // "info". A missing "info" makes getString throw, and the catch below then shows
                // the generic text.
                JSONObject errorText = data != null ? data.optJSONObject("error") : null;
                if (errorText != null && errorText.optString("de", null) != null) {
                    // If data.error.de is missing, the info text is shown instead.
                    SingleToast.show(used_activity, errorText.getString("de"), Toast.LENGTH_LONG);
                } else {
                    SingleToast.show(used_activity, errorResponse.getString("info"), Toast.LENGTH_LONG);
                }

                //Logs User out, wenn Aktivität nicht Login ist
                forceLogout(networkResponse, used_activity);
                // Only a parseable JSON body is returned. Every other path ends with an empty
                // JSONObject, so callers never get null.
                return errorResponse;
            } catch (JSONException e) {

                // Reached when the body is not JSON or has neither data.error.de nor info.
                SingleToast.show(used_activity, used_activity.getString(R.string.allgemeiner_fehler), Toast.LENGTH_LONG);

                //Logs User out, wenn Aktivität nicht Login ist
                forceLogout(networkResponse, used_activity);
            }
        } else {

            // No response at all means a timeout or no connection. forceLogout receives null here
            // and signs out outside Login.
            SingleToast.show(used_activity, used_activity.getString(R.string.allgemeiner_fehler), Toast.LENGTH_LONG);

            //Logs User out, wenn Aktivität nicht Login ist
            forceLogout(networkResponse, used_activity);
        }

        return new JSONObject();
    }


    /**
     * Null response leads to logout, status 403 leads to logout, any other status does nothing,
     * and a Login activity is never signed out. hideToast is true so the failure message is not
     * replaced by a logout toast.
     */
    private void forceLogout(NetworkResponse networkResponse, final Activity used_activity) {
        //Überprüft, ob nach Netzwerkfehler Abmeldung erzwungen werden muss
        // (Status 403, oder networkResponse ist null, jeweils nur wenn Aktivität nicht Login ist)
        if (networkResponse == null && !(used_activity instanceof Login)
                || networkResponse != null && networkResponse.statusCode == 403 && !(used_activity instanceof Login)) {
            logout(used_activity, true);
        }
    }

    public boolean isInternetAvailable() {
        try {
            String site = "www.google.com";
            // get() blocks the calling thread until the background lookup returns. An empty
            // address string means the name could not be resolved.
            String ipAddr = new NetTask().execute(site).get();

            // empty string from execute, when any UnknownHostException happen, caused by network problems
            return !ipAddr.equals("");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * As a non-static inner class, each NetTask keeps a reference to its enclosing networkHelper.
     */
    public class NetTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            InetAddress inAddr = null;
            try {
                // if any UnknownHostException happens, catch it and keep inAddr null
                inAddr = InetAddress.getByName(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // if inAddr is still null, return an empty string
            // getHostAddress() is not invoked on null object
            return inAddr != null ? inAddr.getHostAddress() : "";
        }
    }

    /**
     * Each call builds its own request queue, which is stopped in whichever callback runs.
     */
    public void logout(final Activity used_activity, final boolean hideToast) {
        final SharedPreferences read_sharedPrefs = used_activity.getSharedPreferences("PIA_System", Context.MODE_PRIVATE);
        final SharedPreferences.Editor write_sharedPrefs = read_sharedPrefs.edit();

        RequestQueue queue = Volley.newRequestQueue(used_activity);
        // The URL is put together from the sst_base and sst_version string resources as
        // base/api/v<version>/app/signout.
        final String url = used_activity.getString(R.string.sst_base) + "/api/v" + used_activity.getString(R.string.sst_version) + "/app/signout";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        try {
                            // Preferences are cleared only when the reply has success true. On
                            // false or an unparseable reply they stay, but Login is still shown
                            // below.
                            boolean success = new JSONObject(response).getBoolean("success");
                            if (success) {
                                //Sobald User abgemeldet ist: Loeschen aller gespeicherten Anmeldeinformationen
                                write_sharedPrefs.clear();
                                write_sharedPrefs.apply();
                                if (!hideToast) {
                                    SingleToast.show(used_activity, used_activity.getString(R.string.logout_erfolgreich), Toast.LENGTH_LONG);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        //Jetzt ist User abgemeldet, es wird Login View angezeigt
                        Intent intent = new Intent(used_activity, Login.class);
                        used_activity.startActivity(intent);
                        used_activity.overridePendingTransition(R.anim.warten_out, R.anim.top_to_bottom);
                        // finishAffinity closes this activity and those below it in the task, so
                        // Back cannot return to signed-in screens.
                        used_activity.finishAffinity();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        //Es wird Login View angezeigt
                        Intent intent = new Intent(used_activity, Login.class);
                        used_activity.startActivity(intent);
                        used_activity.overridePendingTransition(R.anim.warten_out, R.anim.top_to_bottom);
                        used_activity.finishAffinity();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The text "false" is sent as the token when none is stored.
                params.put("access_token", read_sharedPrefs.getString("access_token", "false"));
                return params;
            }
        };
        queue.add(postRequest);
    }



}
