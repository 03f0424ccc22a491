package com.mellanix.baize.core.interaction.ui.dto;

import lombok.Data;

import java.util.List;

/**
 * Request to drop tables, views or events of a database.
 */
@Data
public class DatabaseDeleteTableRequest {

    private String databaseId;

    private DeleteData deleteData;

    @Data
    public static class DeleteData {

        /**
         * "tables", "views" or "events".
         */
        private String type;

        private List<String> items;
    }
}
