/*
 * Kinds of data used for display: date, number, text, JSON, JSON array or binary.
 */
package com.mellanix.baize.core.config4ui;

public enum DisplayDataType {
    date,
    number,
    text,
    json,
    jsonArray,
    binary;
}
