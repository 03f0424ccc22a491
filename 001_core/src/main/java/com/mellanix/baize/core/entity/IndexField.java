package com.mellanix.baize.core.entity;

import com.mellanix.baize.core.config4ui.FieldsComponentEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A column of an index; name and length come from FieldsComponentEntity.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IndexField extends FieldsComponentEntity {

    /**
     * Position of the column within the index, from 1.
     */
    private int position;
}
