/*
 * Plain JVM tests pin down how PostOBJ fills itself from backend JSON and how convHelper reads
 * JSON and converts strings. Bad or missing input is expected to give null, "" or 0 instead of an
 * exception, with one noted exception for integer parsing. The last test checks that objHelper
 * gives the same results as convHelper for matching inputs.
 */
package com.lanvavio.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanvavio.media.helperClasses.convHelper;
import com.lanvavio.media.helperClasses.objHelper;
import com.lanvavio.media.objects.PostOBJ;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HelpersTest {
    /**
     * JUnit builds a fresh test instance for each test method, so each test gets its own
     * convHelper.
     */
    final convHelper conv = new convHelper();

    @Test
    public void postObjIsFilledOnceFromBackendJson() throws Exception {
        // The numeric id is expected back as the string "7", and only the first element of text
        // and of previews is used; a missing title gives "", not null.
        JSONObject json = new JSONObject("{\"id\":7,\"scheduled_for\":\"2026-12-24 18:00:00\",\"text\":[\"Frohe Weihnachten\",\"x\"],\"previews\":[\"/p/7.png\"]}");
        PostOBJ post = new PostOBJ();
        post.INIT_POST_OBJ(json);
        assertEquals("7", post.getId());
        assertEquals("2026-12-24 18:00:00", post.getDatum());
        assertEquals("Frohe Weihnachten", post.getText());
        assertEquals("/p/7.png", post.getFoto());
        assertEquals("", post.getTitel());

        // A second INIT_POST_OBJ on an object that is already filled is expected to change
        // nothing, so id and text keep the values from the first JSON.
        post.INIT_POST_OBJ(new JSONObject("{\"id\":8,\"text\":[\"anders\"],\"previews\":[]}"));
        assertEquals("7", post.getId());
        assertEquals("Frohe Weihnachten", post.getText());

        // With only an id present, the id is still taken and the text stays null.
        PostOBJ broken = new PostOBJ();
        broken.INIT_POST_OBJ(new JSONObject("{\"id\":9}"));
        assertEquals("9", broken.getId());
        assertNull(broken.getText());
        // Even this partly filled object ignores a later complete JSON, so its id stays "9".
        broken.INIT_POST_OBJ(json);
        assertEquals("9", broken.getId());
    }

    @Test
    public void convHelperJsonAccessFallsBackInsteadOfThrowing() throws Exception {
        JSONObject obj = new JSONObject("{\"a\":{\"b\":1},\"list\":[\"x\",\"\",\"3\"],\"s\":\"wert\"}");
        assertEquals(1, conv.getSafeJSONObject(obj, "a").getInt("b"));
        // A key whose value is a string, not an object, gives null, and so does a null object.
        assertNull(conv.getSafeJSONObject(obj, "s"));
        assertNull(conv.getSafeJSONObject(null, "a"));
        assertEquals(3, conv.getSafeJSONArray(obj, "list").length());
        assertNull(conv.getSafeJSONArray(obj, "fehlt"));

        // When an object is given, the key is looked up in it. When only an array is given, the
        // key is read as an index, so "2" picks "3", and a key such as "eins" that is no number
        // gives "".
        assertEquals("wert", conv.getSafeJSONString(obj, null, "s"));
        assertEquals("3", conv.getSafeJSONString(obj, obj.getJSONArray("list"), "2"));
        assertEquals("x", conv.getSafeJSONString(null, obj.getJSONArray("list"), "0"));
        assertEquals("", conv.getSafeJSONString(null, obj.getJSONArray("list"), "eins"));
        assertEquals("", conv.getSafeJSONString(null, null, "0"));

        // Object values come back as strings, so the number 1 becomes "1".
        assertArrayEquals(new String[] {"1", "2"}, conv.getSafeStringArray(new JSONObject("{\"k\":1,\"l\":\"2\"}")));
        assertNull(conv.getSafeStringArray(null));
        JSONArray list = obj.getJSONArray("list");
        assertArrayEquals(new String[] {"x", "", "3"}, conv.getStringArray(list));
        assertNull(conv.getStringArray(null));
        // Empty strings are dropped. An array holding only "" gives an empty array, not null.
        assertArrayEquals(new String[] {"x", "3"}, conv.getStringArrayWithoutEmptySpaces(list));
        assertArrayEquals(new String[0], conv.getStringArrayWithoutEmptySpaces(new JSONArray("[\"\"]")));
        assertNull(conv.getStringArrayWithoutEmptySpaces(null));
        // Entries that are not numbers, "x" and "", become 0; "3" becomes 3.
        assertArrayEquals(new int[] {0, 0, 3}, conv.getIntArray(list));
        assertNull(conv.getIntArray(null));
    }

    @Test
    public void convHelperValueRules() {
        // Only the exact strings "true" and "1" count as true, so "TRUE" is false; null is false.
        assertTrue(conv.getSafeBooleanValue("true"));
        assertTrue(conv.getSafeBooleanValue("1"));
        assertFalse(conv.getSafeBooleanValue("TRUE"));
        assertFalse(conv.getSafeBooleanValue(null));
        assertEquals("1", conv.getStringValueOfBoolForPHP(true));
        assertEquals("0", conv.getStringValueOfBoolForPHP(false));

        // null, "0", an all-zero date and the text "null" are all treated as empty and give "".
        for (String empty : new String[] {null, "0", "0000-00-00", "null"}) {
            assertEquals("", conv.getReturnValue(empty));
        }
        assertEquals("2026-01-01", conv.getReturnValue("2026-01-01"));
        assertEquals(0, conv.getReturnValueDouble(null), 0);
        assertEquals(2.5, conv.getReturnValueDouble("2.5"), 0);
        assertEquals(0, conv.getReturnValueInt("null"));
        assertEquals(42, conv.getReturnValueInt("42"));
        // Unlike the null and "null" cases, integer parsing has no fallback for other text and
        // throws.
        assertThrows(NumberFormatException.class, () -> conv.getReturnValueInt("zehn"));

        assertEquals("24.12.2026", conv.getDateFromString("yyyy-MM-dd", "dd.MM.yyyy", "2026-12-24"));
        // Input already in the target format is expected back unchanged; input that does not
        // parse, or empty input, gives "".
        assertEquals("24.12.2026", conv.getDateFromString("yyyy-MM-dd", "dd.MM.yyyy", "24.12.2026"));
        assertEquals("", conv.getDateFromString("yyyy-MM-dd", "dd.MM.yyyy", "kein Datum"));
        assertEquals("", conv.getDateFromString("yyyy-MM-dd", "dd.MM.yyyy", ""));
        // Month 13 is rejected, so parsing is strict. DateValidator is an inner class, which is
        // why it needs conv.new.
        assertFalse(conv.new DateValidator().isThisDateValid("2026-13-01", "yyyy-MM-dd"));

        assertEquals("Acme", conv.capitalize("acme"));
        assertEquals("", conv.capitalize(null));
        // Returns the first array's entries at the positions where the second array equals "y".
        assertEquals(Arrays.asList("d2"), conv.getStringArrayWhere(new String[] {"d1", "d2"}, new String[] {"x", "y"}, "y"));
        // Finds "c2" at index 1 of the second array and returns index 1 of the first, "b"; a value
        // not found gives "".
        assertEquals("b", conv.getIDValueOfString(new String[] {"a", "b"}, new String[] {"c1", "c2"}, "c2"));
        assertEquals("", conv.getIDValueOfString(new String[] {"a"}, new String[] {"c1"}, "c9"));
    }

    @Test
    public void objHelperDelegatesToConvHelper() throws Exception {
        objHelper helper = new objHelper();
        JSONObject obj = new JSONObject("{\"s\":\"wert\",\"n\":[\"1\",\"\"]}");
        assertEquals("wert", helper.getSafeJSONString(obj, null, "s"));
        assertNull(helper.getSafeJSONObject(obj, "s"));
        // The "" entry is dropped here, while getIntArray turns the same entry into 0.
        assertArrayEquals(new String[] {"1"}, helper.getStringArrayWithoutEmptySpaces(helper.getSafeJSONArray(obj, "n")));
        assertArrayEquals(new int[] {1, 0}, helper.getIntArray(obj.getJSONArray("n")));
        assertEquals("", helper.getReturnValue("null"));
        assertEquals(0, helper.getReturnValueInt(""));
        assertTrue(helper.getSafeBooleanValue("1"));
        assertEquals("", helper.getDateFromString("yyyy-MM-dd", "dd.MM.yyyy", "nie"));
    }
}
