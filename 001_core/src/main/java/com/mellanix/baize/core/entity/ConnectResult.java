package com.mellanix.baize.core.entity;

import com.mellanix.baize.core.config4ui.CatalogNode;
import lombok.Data;

import java.util.List;

/**
 * Result of connecting to a data source: its top catalog nodes and the state.
 */
@Data
public class ConnectResult {

    private List<CatalogNode> catalogNodes;

    private ConnectState state;

    public enum ConnectState {
        SUCCESS,
        FAILED
    }
}
