/*
 * Gives a Serializable object the same conversions as convHelper. Each public method lazily
 * creates a convHelper and forwards its arguments unchanged, so results, nulls and exceptions
 * match convHelper's. The helper field is transient because convHelper does not implement
 * Serializable. getConvHelper recreates it when deserialization leaves it null.
 */
package com.lanvavio.media.helperClasses;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class objHelper implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    static final long serialVersionUID = 0L;

    transient convHelper cH_inst = null;

    /**
     * Not synchronized, so concurrent first calls may each create an instance. This does no harm
     * because convHelper holds no fields.
     */
    private void getConvHelper() {
        if(cH_inst == null) {
            cH_inst = new convHelper();
        }
    }

    public JSONObject getSafeJSONObject(JSONObject object, String valueName) {
        getConvHelper();
        return cH_inst.getSafeJSONObject(object, valueName);
    }
    public String[] getSafeStringArray(JSONObject object) {
        getConvHelper();
        return cH_inst.getSafeStringArray(object);
    }
    public JSONArray getSafeJSONArray(JSONObject object, String valueName) {
        getConvHelper();
        return cH_inst.getSafeJSONArray(object, valueName);
    }
    public String getSafeJSONString(JSONObject object, JSONArray array, String indexOrValueName) {
        getConvHelper();
        return cH_inst.getSafeJSONString(object, array, indexOrValueName);
    }
    public String[] getStringArray(JSONArray jsonArray) {
        getConvHelper();
        return cH_inst.getStringArray(jsonArray);
    }
    public String[] getStringArrayWithoutEmptySpaces(JSONArray jsonArray) {
        getConvHelper();
        return cH_inst.getStringArrayWithoutEmptySpaces(jsonArray);
    }
    public int[] getIntArray(JSONArray jsonArray) {
        getConvHelper();
        return cH_inst.getIntArray(jsonArray);
    }
    public String getStringValueOfBoolForPHP(boolean input) {
        getConvHelper();
        return cH_inst.getStringValueOfBoolForPHP(input);
    }
    public String getReturnValue(String input) {
        getConvHelper();
        return cH_inst.getReturnValue(input);
    }
    public double getReturnValueDouble(String input) {
        getConvHelper();
        return cH_inst.getReturnValueDouble(input);
    }
    public int getReturnValueInt(String input) {
        getConvHelper();
        return cH_inst.getReturnValueInt(input);
    }
    public String getDateFromString(String inputFormat, String outputFormat, String input) {
        getConvHelper();
        return cH_inst.getDateFromString(inputFormat, outputFormat, input);
    }
    public boolean getSafeBooleanValue(String input) {
        getConvHelper();
        return cH_inst.getSafeBooleanValue(input);
    }

}
