/*
 * Empty marker interface that declares no methods.
 */
package com.mellanix.baize.core.support;

public interface BaizeContext {

}
