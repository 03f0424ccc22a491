/*
 * Serializable pair of a boolean value and an int sort. Lombok supplies accessors and no-argument
 * and all-argument constructors.
 */
package com.mellanix.baize.core.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IsPrimaryKey implements Serializable {
    private static final long serialVersionUID = 6804897940929514695L;
    private boolean value;
    private int sort;
}
