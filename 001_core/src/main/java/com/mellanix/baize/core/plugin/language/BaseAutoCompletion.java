package com.mellanix.baize.core.plugin.language;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A completion entry offered by the editor.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseAutoCompletion {

    private String name;

    private String displayLabel;

    /**
     * Text inserted when the entry is chosen.
     */
    private String apply;

    private String info;

    private String detail;

    private String type;
}
