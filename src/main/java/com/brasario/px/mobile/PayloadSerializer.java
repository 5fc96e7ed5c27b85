/*
 * Converts between plain Java values and org.json trees. toJsonValue walks maps and iterables
 * recursively into JSONObject and JSONArray, and fromJson walks a parsed object back into
 * LinkedHashMaps and ArrayLists. The shared INSTANCE keeps no state. A round trip is not exact:
 * enums and other objects come back as strings, and numbers come back as org.json parsed them.
 */
package com.brasario.px.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON for settings, queue entries and the stored crash report. Maps, lists, numbers, booleans,
 * strings and null are written as such, enums by name and anything else as its text.
 */
final class PayloadSerializer {
    static final PayloadSerializer INSTANCE = new PayloadSerializer();

    private PayloadSerializer() { }

    String toJson(Object value) {
        try {
            return String.valueOf(toJsonValue(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not serialisable: " + value, e);
        }
    }

    /**
     * Writes the map and closes the writer, which finishes any stream beneath it.
     */
    void toJson(Map<String, Object> map, Writer writer) throws IOException {
        try {
            // The writer is closed even when serialising throws, so the caller need not close it
            // again.
            writer.write(toJson(map));
        } finally {
            writer.close();
        }
    }

    Map<String, Object> fromJson(String json) throws IOException {
        try {
            // Text that is not a JSON object, such as an array, surfaces as IOException, which
            // Settings.Store answers by returning null.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            throw new IOException("Not a JSON object: " + json, e);
        }
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        // Map is tested before Iterable, so a PropertyMap becomes an object. Keys are written as
        // their text, so a key 1 becomes "1".
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object element : (Iterable<?>) value) {
                array.put(toJsonValue(element));
            }
            return array;
        }
        // An enum becomes its name, which PropertyMap.getEnum turns back into the constant through
        // Enum.valueOf.
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        // Arrays are neither Map nor Iterable, so they end up here as their toString text.
        return value.toString();
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJsonValue(object.get(key)));
        }
        return map;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL turns back into Java null; strings, booleans and numbers pass through as
        // parsed.
        return value == JSONObject.NULL ? null : value;
    }
}
