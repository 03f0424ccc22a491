/*
 * Creates a JsonCodec for a class, giving each call its own new ObjectMapper.
 */
package com.mellanix.baize.core.codec;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonCodecFactory {

    public static <T> JsonCodec<T> newJsonCodec(Class<T> tClass) {
        return new JsonCodec<T>(new ObjectMapper(), tClass);
    }

}
