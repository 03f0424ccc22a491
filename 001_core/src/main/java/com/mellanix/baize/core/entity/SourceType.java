package com.mellanix.baize.core.entity;

import com.mellanix.baize.core.entity.query.QueryLanguage;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The kind of data source a plugin provides.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SourceType {

    /**
     * Type name, e.g. "H2".
     */
    private String name;

    private String description;

    /**
     * Icon file name.
     */
    private String icon;

    private QueryLanguage queryLanguage;

    public static SourceType of(String name, String description, String icon, QueryLanguage queryLanguage) {
        return new SourceType(name, description, icon, queryLanguage);
    }
}
