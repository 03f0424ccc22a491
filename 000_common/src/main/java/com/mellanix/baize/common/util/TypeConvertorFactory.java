package com.mellanix.baize.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks up {@link TypeConvertor}s by source and target type. Built through {@link #newBuilder()},
 * which comes loaded with the String to String, Integer, int, Long, long, Boolean, boolean, Double
 * and double convertors; String to any enum is handled by {@code valueOf}.
 */
public class TypeConvertorFactory {

    private final Map<List<Class<?>>, TypeConvertor<?, ?>> convertors;

    private TypeConvertorFactory(Map<List<Class<?>>, TypeConvertor<?, ?>> convertors) {
        this.convertors = convertors;
    }

    public static Builder newBuilder() {
        return new Builder()
            .addConvertor(String.class, String.class, s -> s)
            .addConvertor(String.class, Integer.class, Integer::valueOf)
            .addConvertor(String.class, int.class, Integer::valueOf)
            .addConvertor(String.class, Long.class, Long::valueOf)
            .addConvertor(String.class, long.class, Long::valueOf)
            .addConvertor(String.class, Boolean.class, Boolean::valueOf)
            .addConvertor(String.class, boolean.class, Boolean::valueOf)
            .addConvertor(String.class, Double.class, Double::valueOf)
            .addConvertor(String.class, double.class, Double::valueOf);
    }

    /**
     * The convertor for exactly this pair, else one whose source accepts the given source and whose
     * target is a subtype of the requested one; null when none fits.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S, T> TypeConvertor<S, T> getConvertor(Class<?> source, Class<?> target) {
        if (source == null || target == null) {
            return null;
        }
        TypeConvertor<?, ?> convertor = convertors.get(List.of(source, target));
        if (convertor != null) {
            return (TypeConvertor<S, T>) convertor;
        }
        for (Map.Entry<List<Class<?>>, TypeConvertor<?, ?>> entry : convertors.entrySet()) {
            if (entry.getKey().get(0).isAssignableFrom(source) && target.isAssignableFrom(entry.getKey().get(1))) {
                return (TypeConvertor<S, T>) entry.getValue();
            }
        }
        if (source == String.class && target.isEnum()) {
            return s -> (T) Enum.valueOf((Class) target, (String) s);
        }
        return null;
    }

    /**
     * Collects convertors; a later one replaces an earlier one for the same pair.
     */
    public static class Builder {

        private final Map<List<Class<?>>, TypeConvertor<?, ?>> convertors = new LinkedHashMap<>();

        private Builder() {
        }

        public <S, T> Builder addConvertor(Class<S> source, Class<T> target, TypeConvertor<S, T> convertor) {
            convertors.put(List.of(source, target), convertor);
            return this;
        }

        public TypeConvertorFactory build() {
            return new TypeConvertorFactory(new LinkedHashMap<>(convertors));
        }
    }
}
