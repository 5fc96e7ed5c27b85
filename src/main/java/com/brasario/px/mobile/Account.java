package com.brasario.px.mobile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The account the identified user belongs to. Further attributes can be put like in any map.
 */
public class Account extends PropertyMap {
    public Account(String id) {
        put("id", id);
    }

    Account(Map<String, Object> properties) {
        super(properties);
    }

    public String id() {
        return getString("id");
    }

    public Account unmodifiableCopy() {
        return new Account(Collections.unmodifiableMap(new LinkedHashMap<>(this)));
    }
}
