/*
 * Static holder for one mutable ResourceFileService instance, which stays null until something
 * assigns it.
 */
package com.mellanix.baize.core.support;

public class DriverFileServiceHolder {

    public static ResourceFileService RESOURCE_FILE_SERVICE;

}
