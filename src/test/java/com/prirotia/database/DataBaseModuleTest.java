/*
 * These Robolectric tests cover DataBaseModule, which stores recordings with their audio settings
 * and their original and translated sentence lists, and answers queries through callbacks. Each
 * test calls init first, then inserts rows and compares the file paths or fields returned through
 * ask. The tests cover ordering and filtering by page, time range and duration range. They also
 * cover lookups by id, index and path, staged inserts built step by step, JSON-string inserts,
 * updates and deletes.
 */
package com.prirotia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.host.UniRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBaseModuleTest {
    private final UniRuntime runtime = new UniRuntime();

    @Before
    public void init() throws Exception {
        runtime.call("DataBaseModule", "init");
    }

    /**
     * Builds a record with every number given as a string and with the file path repeated in both
     * sentence texts. The audio data gives the file type under the key encoding.
     */
    private static JSONObject record(long startTime, long duration, String page, String path) {
        return JSON.parseObject(String.format("{\"startTime\":\"%d\",\"duration\":\"%d\",\"fromPage\":\"%s\",\"filePath\":\"%s\","
                + "\"audioData\":{\"soundSource\":\"1\",\"sampleRate\":\"16000\",\"channels\":\"1\",\"bitRate\":\"256000\",\"encoding\":\"wav\"},"
                + "\"originalList\":[{\"sentenceContent\":\"你好 %s\",\"sentenceStartTime\":\"0\",\"sentenceEndTime\":\"900\"}],"
                + "\"translatedList\":[{\"sentenceContent\":\"Hello %s\",\"sentenceStartTime\":\"0\",\"sentenceEndTime\":\"900\"}],"
                + "\"sentenceList\":[]}", startTime, duration, page, path, path, path));
    }

    /**
     * Labels the callback with the method name plus the payload count of the callback named after
     * the method. It calls the method with or without params and returns the last payload the
     * labelled callback received.
     */
    private JSONObject ask(String method, Object params) throws Exception {
        UniRuntime.Callback callback = runtime.callback(method + runtime.callback(method).payloads.size());
        if (params == null) {
            runtime.call("DataBaseModule", method, "@" + callback.label);
        } else {
            runtime.call("DataBaseModule", method, params, "@" + callback.label);
        }
        return (JSONObject) callback.last();
    }

    /**
     * Wraps a number as a string value, so id("id", 1) gives {"id":"1"}.
     */
    private static JSONObject id(String key, int value) {
        return JSON.parseObject("{\"" + key + "\":\"" + value + "\"}");
    }

    /**
     * Joins the filePath of each row in the result's list, in order and separated by spaces.
     */
    private static String paths(JSONObject listResult) {
        StringBuilder paths = new StringBuilder();
        for (Object row : listResult.getJSONArray("list")) {
            paths.append(((JSONObject) row).getString("filePath")).append(' ');
        }
        return paths.toString().trim();
    }

    @Test
    public void insertedRecordsAnswerEveryQuery() throws Exception {
        // Rows are inserted out of time order: ids 1, 2 and 3 go to /b, /a and /c, with start
        // times 300, 100 and 200.
        ask("insert", record(300, 5000, "home", "/b.wav"));
        ask("insert", record(100, 1000, "meeting", "/a.wav"));
        ask("insert", record(200, 3000, "meeting", "/c.wav"));

        // getAll sorts by start time ascending (100, 200, 300) and getAllDesc descending. The
        // meeting rows and the 50–250 time range both give /c then /a. Durations 5000 and 3000
        // fall within 2000–6000, while 1000 does not.
        assertEquals("/a.wav /c.wav /b.wav", paths(ask("getAll", null)));
        assertEquals("/b.wav /c.wav /a.wav", paths(ask("getAllDesc", null)));
        assertEquals("/c.wav /a.wav", paths(ask("getByPageName", JSON.parseObject("{\"pageName\":\"meeting\"}"))));
        assertEquals("/c.wav /a.wav", paths(ask("getByTimeRange", JSON.parseObject("{\"startTime\":\"50\",\"endTime\":\"250\"}"))));
        assertEquals("/b.wav /c.wav", paths(ask("getByDurationRange", JSON.parseObject("{\"minDuration\":\"2000\",\"maxDuration\":\"6000\"}"))));

        JSONObject first = ask("getById", id("id", 1)).getJSONObject("result");
        assertEquals("/b.wav", first.getString("filePath"));
        // The first record supplied wav under encoding, yet getById must report it as fileType.
        assertEquals("wav", first.getJSONObject("audioData").getString("fileType"));
        // Index 2 gives /a.wav, the second row inserted.
        assertEquals("/a.wav", ask("getByIndex", id("index", 2)).getJSONObject("result").getString("filePath"));
        // /c.wav has id 3, and an unknown path or id 9 gives a null result rather than an error.
        assertEquals(3, ask("getByFilePath", JSON.parseObject("{\"filePath\":\"/c.wav\"}")).getJSONObject("result").getIntValue("id"));
        assertNull(ask("getByFilePath", JSON.parseObject("{\"filePath\":\"/none.wav\"}")).get("result"));
        assertNull(ask("getById", id("id", 9)).get("result"));

        JSONArray original = ask("getOriginalListById", id("id", 2)).getJSONArray("list");
        assertEquals("你好 /a.wav", original.getJSONObject(0).getString("sentenceContent"));
        assertEquals("900", original.getJSONObject(0).getString("sentenceEndTime"));
        assertEquals("你好 /c.wav", ask("getOriginalListByIndex", id("index", 3)).getJSONArray("list").getJSONObject(0).getString("sentenceContent"));
        assertEquals("Hello /a.wav", ask("getTranslatedListById", id("id", 2)).getJSONArray("list").getJSONObject(0).getString("sentenceContent"));
        // getTranslatedListByIndex returns its sentences under the key array, not list.
        assertEquals("Hello /b.wav", ask("getTranslatedListByIndex", id("index", 1)).getJSONArray("array").getJSONObject(0).getString("sentenceContent"));
        // An unknown id gives an empty list rather than a null one.
        assertEquals(0, ask("getTranslatedListById", id("id", 9)).getJSONArray("list").size());
        assertEquals("16000", ask("getAudioDataById", id("id", 3)).getJSONObject("result").getString("sampleRate"));
    }

    @Test
    public void stagedAndJsonStringInsertsAreStored() throws Exception {
        // newSourceAndSet starts a pending record, addAudioData and addSentenceElement fill it,
        // and doInsert stores it.
        runtime.call("DataBaseModule", "newSourceAndSet", JSON.parseObject("{\"startTime\":\"10\",\"duration\":\"20\",\"fromPage\":\"staged\",\"filePath\":\"/s.wav\"}"));
        runtime.call("DataBaseModule", "addAudioData", JSON.parseObject("{\"soundSource\":\"7\",\"sampleRate\":\"8000\",\"channels\":\"2\",\"bitRate\":\"1\",\"fileType\":\"pcm\"}"));
        // Two elements are original and one is translated. The element typed other must not be
        // counted in the original list.
        for (String type : new String[]{"original", "original", "translated", "other"}) {
            runtime.call("DataBaseModule", "addSentenceElement", JSON.parseObject("{\"type\":\"" + type + "\",\"sentenceContent\":\"" + type
                    + "\",\"sentenceStartTime\":\"1\",\"sentenceEndTime\":\"2\"}"));
        }
        JSONObject done = ask("doInsert", null);
        // doInsert reports the row count before and after the insert: 0, then 1.
        assertEquals(0, done.getIntValue("last"));
        assertEquals(1, done.getIntValue("now"));
        assertTrue(done.getBooleanValue("isSuccess"));

        JSONObject staged = ask("getByFilePath", JSON.parseObject("{\"filePath\":\"/s.wav\"}")).getJSONObject("result");
        assertEquals("pcm", staged.getJSONObject("audioData").getString("fileType"));
        assertEquals(2, staged.getJSONArray("originalList").size());
        assertEquals("translated", staged.getJSONArray("translatedList").getJSONObject(0).getString("sentenceContent"));

        // The staged values outlive doInsert, so one more sentence and a second doInsert store
        // another /s.wav row, as the final listing shows.
        runtime.call("DataBaseModule", "addSentenceElement", JSON.parseObject("{\"type\":\"translated\",\"sentenceContent\":\"t\",\"sentenceStartTime\":\"1\",\"sentenceEndTime\":\"2\"}"));
        assertTrue(ask("doInsert", null).getBooleanValue("isSuccess"));

        JSONObject source = new JSONObject();
        // insertFromJsonString takes the whole record as one JSON string under the key source.
        source.put("source", record(5, 6, "json", "/j.wav").toJSONString());
        ask("insertFromJsonString", source);
        // Descending start times of 10, 10 and 5 put both staged rows before /j.wav.
        assertEquals("/s.wav /s.wav /j.wav", paths(ask("getAllDesc", null)));
    }

    @Test
    public void updateDeleteAndClose() throws Exception {
        ask("insert", record(1, 10, "p", "/1.wav"));
        ask("insert", record(2, 20, "p", "/2.wav"));
        ask("insert", record(3, 30, "p", "/3.wav"));
        ask("insert", record(4, 40, "p", "/4.wav"));

        // update matches the row by the id placed in the record, and replaces its page and
        // duration.
        JSONObject changed = record(1, 99, "edited", "/1.wav");
        changed.put("id", 1);
        runtime.call("DataBaseModule", "update", changed);
        JSONObject updated = ask("getById", id("id", 1)).getJSONObject("result");
        assertEquals("edited", updated.getString("fromPage"));
        assertEquals(99, updated.getIntValue("duration"));

        runtime.call("DataBaseModule", "deleteById", id("id", 2));
        // Even after id 2 is gone, index 3 removes /3.wav, leaving /1.wav and /4.wav, so the index
        // here does not count only the remaining rows.
        runtime.call("DataBaseModule", "deleteByIndex", id("index", 3));
        assertEquals("/1.wav /4.wav", paths(ask("getAll", null)));
        runtime.call("DataBaseModule", "deleteAll");
        assertEquals(0, ask("getAll", null).getJSONArray("list").size());
        runtime.call("DataBaseModule", "close");
    }
}
