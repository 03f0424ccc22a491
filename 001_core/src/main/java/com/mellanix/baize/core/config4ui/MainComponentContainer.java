/*
 * Serializable holder for a list of TabComponent tabs, with Lombok-generated accessors, equals and
 * hashCode.
 */
package com.mellanix.baize.core.config4ui;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class MainComponentContainer implements Serializable {
    private static final long serialVersionUID = 3649023987611542757L;


    private List<TabComponent> tabs;
}
