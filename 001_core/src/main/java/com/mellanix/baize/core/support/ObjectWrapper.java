/*
 * Wraps one object reference set at construction; no accessor is declared.
 */
package com.mellanix.baize.core.support;

public class ObjectWrapper {

    private Object target;

    public ObjectWrapper(Object target) {
        this.target = target;
    }


}
