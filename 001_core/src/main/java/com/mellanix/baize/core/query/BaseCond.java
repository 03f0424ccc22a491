/*
 * Serializable query-condition base holding an optional set of selected field names, a raw
 * ordering SQL fragment and a row limit; Lombok @Data generates the accessors.
 */
package com.mellanix.baize.core.query;

import java.io.Serial;
import java.io.Serializable;
import java.util.Set;

import lombok.Data;

@Data
public class BaseCond implements Serializable {

    @Serial
    private static final long serialVersionUID = -4482668674015197083L;


    /**
     * 选择的某些字段，默认全部
     */
    private Set<String> fieldsName;

    /**
     * 排序SQL
     */
    private String orderSql;

    /**
     * 条数
     */
    private Integer limit;
}
