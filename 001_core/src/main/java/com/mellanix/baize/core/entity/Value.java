package com.mellanix.baize.core.entity;

import lombok.Data;

/**
 * @Description Value
 */
@Data
public class Value {
}
