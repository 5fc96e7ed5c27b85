/*
 * Delegates every Map operation to the wrapped map, so a PropertyMap is a view rather than a copy,
 * and subclasses such as Settings or ContextInfo reinterpret the same entries. The typed getters
 * read loosely typed values, as they come from JSON or from callers. They fall back to a default
 * or null when a value is missing or of the wrong kind. getValueMap and createInstance let a
 * nested plain map be viewed as a typed subclass, while writes still reach the parent.
 */
package com.brasario.px.mobile;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of event or settings values, with typed getters. It wraps the map it is given, so an
 * unmodifiable map stays unmodifiable.
 */
public class PropertyMap implements Map<String, Object> {
    private final Map<String, Object> map;

    public PropertyMap() {
        this(new LinkedHashMap<String, Object>());
    }

    public PropertyMap(Map<String, Object> map) {
        if (map == null) {
            throw new IllegalArgumentException("Map must not be null.");
        }
        this.map = map;
    }

    /**
     * Wraps a plain map in the given subclass through its (Map) constructor, public or not.
     */
    public static <T extends PropertyMap> T createInstance(Map<String, Object> map, Class<T> type) {
        try {
            // The subclass must declare a constructor that takes exactly Map; if it has none, or
            // the constructor throws, the error becomes an AssertionError.
            Constructor<T> constructor = type.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return constructor.newInstance(map);
        } catch (Exception e) {
            throw new AssertionError("Could not create instance of " + type.getCanonicalName() + ".\n" + e);
        }
    }

    /**
     * Same as put, but returns this so that calls can be chained.
     */
    public PropertyMap putValue(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public String getString(String key) {
        Object value = get(key);
        // Non-string values are rendered with String.valueOf, so a stored 5 reads as "5".
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String key, int defaultValue) {
        Number number = getNumber(key);
        // Fractions are truncated: "4.9" and 4.9 both give 4.
        return number == null ? defaultValue : number.intValue();
    }

    public long getLong(String key, long defaultValue) {
        Number number = getNumber(key);
        return number == null ? defaultValue : number.longValue();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Case is ignored, so "TRUE" gives true; other text, such as "yes", gives the default.
            if ("true".equalsIgnoreCase((String) value)) {
                return true;
            }
            if ("false".equalsIgnoreCase((String) value)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * JSON brings Integer, Long or Double, and text may hold a number too.
     */
    private Number getNumber(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                // The text is trimmed first, so " 42 " parses. Text that is not a number yields
                // null, and so the caller's default.
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    public <T extends Enum<T>> T getEnum(Class<T> type, String key) {
        Object value = get(key);
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        if (value instanceof String) {
            // The text must match a constant's name exactly, or Enum.valueOf throws
            // IllegalArgumentException; values of any other type give null.
            return Enum.valueOf(type, (String) value);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends PropertyMap> T getValueMap(String key, Class<T> type) {
        Object value = get(key);
        // An instance already of the type is returned itself. A plain map is wrapped, not copied,
        // so writes through the result reach this map.
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        if (value instanceof Map) {
            return createInstance((Map<String, Object>) value, type);
        }
        return null;
    }

    public Map<String, Object> toMap() {
        // Returns the wrapped map itself, not a copy.
        return map;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> other) {
        map.putAll(other);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object other) {
        // Compares the wrapped map with other, so a PropertyMap equals a plain map with the same
        // entries; hashCode follows the wrapped map to match.
        return other == this || map.equals(other);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
