package com.mellanix.baize.core.entity;

import lombok.Data;

/**
 * Sort on one field.
 */
@Data
public class OrderCondition {

    private String fieldName;

    private Direction direction;
}
