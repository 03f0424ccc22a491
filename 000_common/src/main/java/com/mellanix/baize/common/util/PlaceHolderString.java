package com.mellanix.baize.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A template with {@code ${key}} placeholders, replaced literally in a single pass. Keys never
 * set and null values render as "".
 */
public class PlaceHolderString {

    private static final String PREFIX = "${";

    private static final String SUFFIX = "}";

    private final String template;

    private final Map<String, String> values = new HashMap<>();

    public PlaceHolderString(String template) {
        this.template = template;
    }

    public void setHolderValue(String key, String value) {
        values.put(key, value);
    }

    public String getReplacedString() {
        StringBuilder sb = new StringBuilder(template.length());
        int from = 0;
        while (true) {
            int start = template.indexOf(PREFIX, from);
            int end = start < 0 ? -1 : template.indexOf(SUFFIX, start + PREFIX.length());
            if (end < 0) {
                sb.append(template, from, template.length());
                return sb.toString();
            }
            sb.append(template, from, start);
            String value = values.get(template.substring(start + PREFIX.length(), end));
            if (value != null) {
                sb.append(value);
            }
            from = end + SUFFIX.length();
        }
    }
}
