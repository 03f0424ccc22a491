/*
 * Converts between JSON text and objects of one fixed class through a Jackson ObjectMapper, with
 * fromList for JSON arrays. The constructor resolves the class to a Jackson JavaType once, and
 * every read and write reuses it. from and fromList return null when StringUtils.hasLength rejects
 * the input. Any Jackson IOException is rethrown as an IllegalArgumentException that names the
 * type.
 */
package com.mellanix.baize.core.codec;

import com.mellanix.baize.common.util.StringUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JsonCodec<T> implements Codec<String, T> {

    private final ObjectMapper objectMapper;

    private final Class<T> type;

    private final JavaType javaType;

    public JsonCodec(ObjectMapper objectMapper, Class<T> type) {
        this.objectMapper = objectMapper;
        // This changes the mapper that was passed in, so any other user of the same ObjectMapper
        // also stops failing on JSON fields the target class lacks.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.type = type;
        // Resolved once and reused by fromJson, toJsonBytes and the error messages.
        this.javaType = objectMapper.getTypeFactory().constructType(type);
    }

    @Override
    public String to(T instance) {
        byte[] bytes = toJsonBytes(instance);
        if (Objects.isNull(bytes)) {
            return null;
        }
        // Jackson writes bytes as UTF-8 by default, so decoding them as UTF-8 gives back the JSON
        // text.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public List<T> fromList(String sourceList) {
        if (StringUtils.hasLength(sourceList)) {
            try {
                // The collection type is built on each call; each element is bound to the codec's
                // class inside an ArrayList, so [{...},{...}] gives a two-element list.
                CollectionType listType = objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, type);
                return objectMapper.readerFor(listType).readValue(sourceList);
            } catch (IOException e) {
                throw new IllegalArgumentException(String.format("Invalid JSON bytes for %s", this.javaType), e);
            }
        } else {
            return null;
        }
    }

    @Override
    public T from(String source) {
        if (StringUtils.hasLength(source)) {
            // The text is encoded to UTF-8 first because fromJson reads from a byte array.
            return fromJson(source.getBytes(StandardCharsets.UTF_8));
        } else {
            return null;
        }
    }


    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public Class<T> getType() {
        return type;
    }

    public JavaType getJavaType() {
        return javaType;
    }

    private T fromJson(byte[] json) throws IllegalArgumentException {
        try {
            return this.objectMapper.readerFor(javaType).readValue(json);
        } catch (IOException e) {
            throw new IllegalArgumentException(String.format("Invalid JSON bytes for %s", this.javaType), e);
        }
    }

    private byte[] toJsonBytes(T object) throws IllegalArgumentException {
        try {
            return this.objectMapper.writerFor(this.javaType).writeValueAsBytes(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(String.format("%s could not be converted to JSON", object.getClass().getName()), e);
        }
    }
}
