/*
 * Alert message with a severity level, carried either as literal text or as an i18n identifier,
 * plus a map of extra properties; each factory fills one of content or i18nId and leaves the other
 * null.
 */
package com.mellanix.baize.core.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@Data
@NoArgsConstructor
public class PopAlert {
    private Level level;

    private String content;

    private String i18nId;

    private Map<String, String> props;

    public PopAlert(Level level, String content, String i18nId) {
        this.level = level;
        this.content = content;
        this.i18nId = i18nId;
        // Only this constructor creates props as an empty map; the no-argument constructor leaves
        // it null until set.
        this.props = new HashMap<>();
    }

    public static PopAlert alert(Level level, String content) {
        return new PopAlert(level, content, null);
    }

    public static PopAlert alertI18n(Level level, String i18nId) {
        return new PopAlert(level, null, i18nId);
    }

    public enum Level {
        info, success, error, warning
    }
}
