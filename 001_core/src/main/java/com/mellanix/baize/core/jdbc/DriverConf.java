package com.mellanix.baize.core.jdbc;

import lombok.Data;

import java.io.Serializable;

/**
 * The JDBC driver chosen for a data source: its driver file and driver class.
 */
@Data
public class DriverConf implements Serializable {

    private static final long serialVersionUID = 7465409938118012946L;

    private String fileId;
    private String fileName;
    private String driverClass;
}
