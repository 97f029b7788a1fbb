/*
 * Turns loosely typed JSON and string values from server replies into Java values, mostly by
 * replacing lookup failures and sentinel strings with null, "", 0 or false. The number parsers
 * still throw on non-numeric text. Most methods are stateless and independent. getDateFromString
 * uses the inner DateValidator to leave input untouched when it already matches the target format.
 * The class also reads a stream fully into bytes and writes a bitmap as a JPEG file under the
 * app's external files directory.
 */
package com.lanvavio.media.helperClasses;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class convHelper {
    /**
     * getJSONObject throws when the key is missing or its value is not an object, so both cases
     * come back as null.
     */
    public JSONObject getSafeJSONObject(JSONObject object, String valueName) {
        JSONObject obj;

        try {
            obj = object.getJSONObject(valueName);
        }
        catch(Exception e) {
            obj = null;
        }
        return obj;
    }

    /**
     * Collects every value of the object as a string in key-iteration order and drops the keys. A
     * null object makes length() throw, which is swallowed, so null is returned.
     */
    public String[] getSafeStringArray(JSONObject object) {
        String[] resultArray = null;
        try {
            resultArray = new String[object.length()];

            Iterator<?> it = object.keys();
            int i = 0;
            while(it.hasNext()) {
                String key = (String)it.next();
                // optString turns numbers, booleans and nested values into their text form instead
                // of throwing.
                resultArray[i] = object.optString(key);
                ++i;
            }
        } catch(Exception e) {
        }
        return resultArray;
    }

    public JSONArray getSafeJSONArray(JSONObject object, String valueName) {
        JSONArray array;

        try {
            array = object.getJSONArray(valueName);
        }
        catch(Exception e) {
            array = null;
        }
        return array;
    }

    /**
     * Reads by key when the object has it. Otherwise indexOrValueName is parsed as an index into
     * array, so (null, ["a","b"], "1") gives "b". A non-numeric name with no matching key throws
     * NumberFormatException, which is logged and leaves "".
     */
    public String getSafeJSONString(JSONObject object, JSONArray array, String indexOrValueName) {
        String result = "";
        try {
            if (object == null || object.equals("null") || !object.has(indexOrValueName)) {
                if (array != null) {
                    int index = Integer.valueOf(indexOrValueName);
                    result = array.optString(index);
                }
            } else {
                result = object.getString(indexOrValueName);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only exactly "true" or "1" give true. "TRUE", "yes", "" and null all give false.
     */
    public boolean getSafeBooleanValue(String input) {
        boolean result = false;
        if (input == null || input.equals("")) {
            result = false;
        }
        else {
            if (input.equals("true") || input.equals("1")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A null array gives null rather than an empty array, so callers must check for it.
     */
    public String[] getStringArray(JSONArray jsonArray) {
        String[] strArr;

        if (jsonArray != null) {
            int len = jsonArray.length();
            strArr = new String[len];
            for (int i = 0; i < len; ++i) {
                strArr[i] = jsonArray.optString(i);
            }
        } else {
            strArr = null;
        }
        return strArr;
    }

    /**
     * Keeps the non-empty elements in order, so ["a","","b"] gives ["a","b"]. Null input returns
     * null, while an all-empty array returns a zero-length array.
     */
    public String[] getStringArrayWithoutEmptySpaces(JSONArray jsonArray) {
        String[] strArr = null;

        ArrayList<String> stringList = new ArrayList<>();

        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    if (!jsonArray.optString(i).equals("")) {
                        stringList.add(jsonArray.optString(i));
                    }
                }

                strArr = new String[stringList.size()];

                strArr = stringList.toArray(strArr);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strArr;
    }

    /**
     * optInt yields 0 for elements that are not numbers, so 0 also marks a bad entry.
     */
    public int[] getIntArray(JSONArray jsonArray) {
        int[] intArray;

        if (jsonArray != null) {
            int len = jsonArray.length();
            intArray = new int[len];
            for (int i = 0; i < len; ++i) {
                intArray[i] = jsonArray.optInt(i);
            }
        } else {
            intArray = null;
        }
        return intArray;
    }

    /**
     * Treats the arrays as parallel and keeps dateArray[i] where categoryArray[i] equals
     * categoryName. For example, dates [d1,d2] with categories [A,B] and name B gives [d2].
     * categoryArray must be at least as long as dateArray and hold no nulls.
     */
    public ArrayList<String> getStringArrayWhere(String[] dateArray, String[] categoryArray, String categoryName) {
        ArrayList<String> dateList = new ArrayList<>();
        if(dateArray != null && categoryArray != null && categoryName != null) {
            for (int i = 0; i < dateArray.length; i++) {
                if(categoryArray[i].equals(categoryName)) {
                    dateList.add(dateArray[i]);
                }
            }
        }
        return dateList;
    }

    /**
     * The first index of companyName in companyArray picks the entry at the same index in
     * nameArray, or "" when the name is absent. nameArray must be at least as long as
     * companyArray.
     */
    public String getIDValueOfString(String[] nameArray, String[] companyArray, String companyName) {
        int id = Arrays.asList(companyArray).indexOf(companyName);

        if(id != -1) {
            return nameArray[id];
        }
        else {
            return "";
        }
    }

    /**
     * null, "0", "0000-00-00" and "null" are all treated as no value and become "".
     */
    public String getReturnValue(String input) {
        String returnString;
        if(input == null || input.equals("0") || input.equals("0000-00-00") || input.equals("null")) {
            returnString = "";
        }
        else {
            returnString = input;
        }
        return returnString;
    }

    /**
     * Only null, "" and "null" map to 0. Any other non-numeric text throws NumberFormatException
     * to the caller.
     */
    public double getReturnValueDouble(String input) {
        double returnDouble;
        if(input == null || input.equals("") || input.equals("null")) {
            returnDouble = 0;
        }
        else {
            returnDouble = Double.parseDouble(input);
        }
        return returnDouble;
    }

    /**
     * Integer.valueOf accepts only whole numbers, so "1.5" throws NumberFormatException just like
     * other text.
     */
    public int getReturnValueInt(String input) {
        int returnInt;
        if(input == null || input.equals("") || input.equals("null")) {
            returnInt = 0;
        }
        else {
            returnInt = Integer.valueOf(input);
        }
        return returnInt;
    }

    /**
     * Input that already parses strictly in outputFormat is returned unchanged. Otherwise it is
     * parsed with inputFormat and reformatted, so "yyyy-MM-dd" input with "dd.MM.yyyy" output
     * swaps the field order. Any parse failure gives "". A null input throws at equals.
     */
    public String getDateFromString(String inputFormat, String outputFormat, String input) {
        String convertedDate = "";

        if(!input.equals("")) {
            DateValidator dateValidator = new DateValidator();
            if (dateValidator.isThisDateValid(input, outputFormat)) {
                return input;
            } else {
                // This parser keeps SimpleDateFormat's default lenient mode, unlike the strict
                // check in DateValidator.
                SimpleDateFormat sdf_Input = new SimpleDateFormat(inputFormat, Locale.getDefault());
                SimpleDateFormat sdf_Output = new SimpleDateFormat(outputFormat, Locale.getDefault());
                try {
                    Date date = sdf_Input.parse(input);
                    convertedDate = sdf_Output.format(date);
                } catch (Exception e) {
                    convertedDate = "";
                }
            }
        }
        else {
            convertedDate = "";
        }
        return convertedDate;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. The stream is not closed here, so the
     * caller still owns it.
     */
    public byte[] readFully(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    public class DateValidator {
        public boolean isThisDateValid(String dateToValidate, String dateFormat) {

            if(dateToValidate == null){
                return false;
            }

            // Strict parsing rejects out-of-range fields such as month 13. parse(String) still
            // accepts trailing text after a matching prefix.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            sdf.setLenient(false);

            try {

                //if not valid, it will throw ParseException
                sdf.parse(dateToValidate);

            } catch (ParseException e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Only the first character is uppercased, and the rest is kept as is. Null and "" both return
     * "".
     */
    public String capitalize(String input) {
        if (input == null || input.length() == 0) {
            return "";
        }
        char first = input.charAt(0);
        if (Character.isUpperCase(first)) {
            return input;
        } else {
            return Character.toUpperCase(first) + input.substring(1);
        }
    }

    /**
     * Creates the images directory under the external files directory if needed, then writes the
     * bitmap as a quality-100 JPEG named imageName. The path is returned even when compressing
     * fails, because that exception is only logged. Null comes back only when the directory cannot
     * be created.
     */
    public String saveImage(Bitmap bmp, String imageName, Activity used_activity) {
        String path = used_activity.getExternalFilesDir("") + "/images";
        String savedImagePath = null;

        File storageDir = new File(path);
        boolean isExist = true;

        if (!storageDir.exists()){
            isExist = storageDir.mkdirs();
        }
        if (isExist){
            File file = new File(storageDir, imageName);
            savedImagePath = file.getAbsolutePath();
            // try-with-resources closes the file stream whether or not compress succeeds.
            try (OutputStream outStream = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return savedImagePath;
    }

    /**
     * The counterpart of getSafeBooleanValue: true becomes "1" and false becomes "0".
     */
    public String getStringValueOfBoolForPHP(boolean input) {
        String result;
        if(input) {
            result = "1";
        }
        else {
            result = "0";
        }

        return result;
    }
}
