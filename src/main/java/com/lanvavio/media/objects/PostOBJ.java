/*
 * Holds one post's id, scheduled date, title, text and preview image as strings, filled once from
 * a JSON object by INIT_POST_OBJ. equals and hashCode both compare all five fields. INIT_POST_OBJ
 * uses that equality against a fresh instance as its guard, so it only fills an object whose
 * fields are all still null.
 */
package com.lanvavio.media.objects;

import com.lanvavio.media.helperClasses.objHelper;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class PostOBJ implements Serializable {
    static final long serialVersionUID = 0L;
    String id = null;
    String datum = null;
    String titel = null;
    String text = null;
    String foto = null;
    public String getId() {
        return id;
    }
    public String getDatum() {
        return datum;
    }
    public String getFoto() {
        return foto;
    }
    public String getText() {
        return text;
    }
    public String getTitel() {
        return titel;
    }

    public void INIT_POST_OBJ(JSONObject obj){
        // A second call on an already filled object does nothing, because it no longer equals a
        // fresh instance.
        if(this.equals(new PostOBJ())) {
            try {
                objHelper helper = new objHelper();
                this.id = helper.getSafeJSONString(obj, null, "id");
                this.datum = helper.getSafeJSONString(obj, null, "scheduled_for");
                // titel is never read from the JSON, but setting it to "" makes it non-null, so
                // later calls skip the guard even if every helper lookup gave null.
                this.titel = "";
                // getJSONArray throws JSONException when "text" or "previews" is missing or not an
                // array; text and foto take the element under key "0".
                this.text = helper.getSafeJSONString(null, obj.getJSONArray("text"), "0");
                this.foto = helper.getSafeJSONString(null, obj.getJSONArray("previews"), "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Hashes the same five fields that equals compares, so equal posts give equal hash codes in
     * hash-based collections.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).
                append(this.id).
                append(this.datum).
                append(this.titel).
                append(this.text).
                append(this.foto).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        PostOBJ other = (PostOBJ) obj;
        return new EqualsBuilder().
                append(this.id, other.id).
                append(this.datum, other.datum).
                append(this.titel, other.titel).
                append(this.text, other.text).
                append(this.foto, other.foto).
                isEquals();
    }

}
