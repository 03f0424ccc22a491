package com.mellanix.baize.core.config4ui;

/**
 * Layout container whose children are placed in a grid.
 */
public class GridComponent extends Component {

    private static final long serialVersionUID = 2851376541093561214L;

    public GridComponent() {
        setType(ComponentType.GRID);
    }
}
