package com.mellanix.baize.core.entity;

import lombok.Data;

/**
 * A configured data source.
 */
@Data
public class DataSource {

    private Long id;

    private String name;
}
