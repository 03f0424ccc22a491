/*
 * Empty data class; with no fields, Lombok generates only equals, hashCode and toString.
 */
package com.mellanix.baize.core.entity;

import lombok.Data;

@Data
public class DbEvent {
}
