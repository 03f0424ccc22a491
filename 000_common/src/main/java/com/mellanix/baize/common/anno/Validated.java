package com.mellanix.baize.common.anno;

/**
 * An object that can check its own data.
 */
public interface Validated {

    /**
     * @return true if the data is valid
     */
    boolean validate();
}
