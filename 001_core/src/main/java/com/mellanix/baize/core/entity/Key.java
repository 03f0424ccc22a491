package com.mellanix.baize.core.entity;

import lombok.Data;

/**
 * A key of a key-value data source.
 */
@Data
public class Key {
}
