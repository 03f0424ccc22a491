package com.mellanix.baize.core.interaction;

import lombok.Data;

import java.util.Map;

/**
 * Data to open a new query editor.
 */
@Data
public class OpenQueryData {

    private Long datasourceId;

    private String name;

    /**
     * Editor config, e.g. "schemas" as a JSON array string.
     */
    private Map<String, String> config;
}
