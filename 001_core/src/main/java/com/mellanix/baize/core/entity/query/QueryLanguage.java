package com.mellanix.baize.core.entity.query;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The language a data source is queried in.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryLanguage {

    public static final QueryLanguage sql = new QueryLanguage("sql");

    private String name;
}
