package com.mellanix.baize.core.interaction.ui.dto;

import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import lombok.Data;

import java.util.List;

/**
 * A database with its tables, views and events.
 */
@Data
public class DatabaseDetailDTO {

    private Database database;

    private List<Table> tables;

    private List<Table> views;

    private List<Table> events;
}
