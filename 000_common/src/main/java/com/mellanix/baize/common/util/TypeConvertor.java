package com.mellanix.baize.common.util;

/**
 * Converts a value of type S to type T.
 */
@FunctionalInterface
public interface TypeConvertor<S, T> {

    T convert(S source);
}
