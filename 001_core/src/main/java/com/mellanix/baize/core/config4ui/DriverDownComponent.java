/*
 * Form component of type DRIVER_DOWNLOAD that its constructor names driver and labels driverFile,
 * holding a default DriverConf and a current one.
 */
package com.mellanix.baize.core.config4ui;

import com.mellanix.baize.core.entity.ResourceFileInfo;
import com.mellanix.baize.core.jdbc.DriverConf;

/**
 *  Driver download component
 */
public class DriverDownComponent extends Component {

    private DriverConf defaultValue;
    private DriverConf value;

    /**
     * value stays null until setValue is called; ComponentUtils neither fills nor reads this
     * component type.
     */
    public DriverDownComponent(DriverConf driverConf, ResourceFileInfo resourceFileInfo) {
        super("driver", ComponentType.DRIVER_DOWNLOAD);
        setLabel("driverFile");
        this.defaultValue = driverConf;
    }

    public DriverConf getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(DriverConf defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DriverConf getValue() {
        return value;
    }

    public void setValue(DriverConf value) {
        this.value = value;
    }
}
