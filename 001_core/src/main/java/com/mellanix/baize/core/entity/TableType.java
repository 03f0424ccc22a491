/*
 * Kinds of data object: table, view and event.
 */
package com.mellanix.baize.core.entity;

/**
 * @Description 数据对象类型
 */
public enum TableType {
    table,
    view,
    event;
}
