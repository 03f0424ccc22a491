package com.mellanix.baize.core.entity;

import com.mellanix.baize.core.config4ui.DisplayDataType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A column of an execute result.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResultColumn {

    private String name;

    private String type;

    private DisplayDataType displayType;

    private Integer index;

    /**
     * The display type is left null, to be filled from the type later.
     */
    public ResultColumn(String name, String type, Integer index) {
        this.name = name;
        this.type = type;
        this.index = index;
    }
}
