/*
 * Holds the option form components for a database; Lombok generates the accessors.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.core.config4ui.Component;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class DatabaseDefinitionComponent {

    /**
     * Starts as an empty list rather than null.
     */
    private List<Component> optionsDef = new ArrayList<>();

}
