/*
 * Names the tab templates: create table, edit table, create database.
 */
package com.mellanix.baize.core.config4ui;

public enum TabTemplate {
    createTable,
    editTable,
    createDatabase
}
