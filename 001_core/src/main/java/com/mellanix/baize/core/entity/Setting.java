/*
 * Application settings split into general, shortcut, connection and editor sections, built from a
 * JSON object and written back to one. The constructor stores the id and delegates to parseJson,
 * which maps each keyed section onto its nested class; toJson writes the same keys.
 */
package com.mellanix.baize.core.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;
import lombok.Getter;

import java.util.List;
import java.util.Optional;

/**
 * @Description 设置
 */
public class Setting {
    private static final String GENERAL = "general";
    private static final String CONNECTION = "connection";
    private static final String EDITOR = "editor";
    private static final String SHORTCUT = "shortcut";

    @Getter
    private Long id;

    @Getter
    private General general;

    @Getter
    private Shortcut shortcut;

    @Getter
    private Connection connection;

    @Getter
    private Editor editor;

    /**
     * settings must not be null, because parseJson calls getObject on it directly.
     */
    public Setting(Long id, JSONObject settings) {
        this.id = id;
        this.parseJson(settings);
    }

    public void parseJson(JSONObject settings) {
        // A section missing from the JSON is replaced by a fresh instance with its field defaults,
        // so after parsing no section getter returns null.
        this.general = Optional.ofNullable(settings.getObject(GENERAL, General.class)).orElse(new General());
        this.shortcut = Optional.ofNullable(settings.getObject(SHORTCUT, Shortcut.class)).orElse(new Shortcut());
        this.connection = Optional.ofNullable(settings.getObject(CONNECTION, Connection.class)).orElse(new Connection());
        this.editor = Optional.ofNullable(settings.getObject(EDITOR, Editor.class)).orElse(new Editor());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        // Uses the same keys that parseJson reads, so this output can be passed back to parseJson.
        json.put(GENERAL, this.general);
        json.put(SHORTCUT, this.shortcut);
        json.put(CONNECTION, this.connection);
        json.put(EDITOR, this.editor);

        return json;
    }

    @Data
    public static class General {
        private String theme;

        private String language;
    }

    /**
     * Has no fields, so its section carries no values.
     */
    @Data
    public static class Shortcut {

    }

    @Data
    public static class Connection {
        private long connectionTimeout = 5000;
        private long connectingMaintainDuration = 3600_000L;
        private long maxDataSizeThreshold = 100_000L;
        private long defaultDataBatchSize = 1000L;
        private boolean enableBlobSelect = false;
    }

    @Data
    public static class Editor {
        private int fontSize = 12;
        private long historyClearTimeThreshold = 604800000L;
        private List<JSONObject> autoCompletion;
    }
}
