package com.brasario.px.mobile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The identified user. Further attributes can be put like in any map.
 */
public class User extends PropertyMap {
    public User(String identifyId) {
        put("identifyId", identifyId);
    }

    User(Map<String, Object> properties) {
        super(properties);
    }

    public String identifyId() {
        return getString("identifyId");
    }

    public User unmodifiableCopy() {
        return new User(Collections.unmodifiableMap(new LinkedHashMap<>(this)));
    }
}
