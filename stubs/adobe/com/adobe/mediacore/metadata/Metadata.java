/* Stand-in for the Adobe player SDK's Metadata, written for this project; it renders nothing. */
package com.adobe.mediacore.metadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Metadata {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }
}
