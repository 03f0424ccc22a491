package com.mellanix.baize.core.entity;

/**
 * Sort direction; the names are written into SQL as they are.
 */
public enum Direction {
    ASC,
    DESC
}
