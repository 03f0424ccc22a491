/*
 * Declares exactly two constants, KV and RDS, as database kinds.
 */
package com.mellanix.baize.core.entity;

public enum DbType {
    KV, RDS,
    ;
}
