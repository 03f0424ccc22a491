package com.mellanix.baize.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Null-safe collection and map helpers.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static <T> List<T> singletonList(T element) {
        return Collections.singletonList(element);
    }

    /**
     * A new empty mutable list.
     */
    public static <T> List<T> emptyList() {
        return new ArrayList<>();
    }

    /**
     * Ordered equality; null equals null.
     */
    public static boolean equal(Collection<?> a, Collection<?> b) {
        return Objects.equals(a, b);
    }

    public static boolean equal(Map<?, ?> a, Map<?, ?> b) {
        return Objects.equals(a, b);
    }

    /**
     * Maps each element by its key, keeping the list order. Null keys are allowed and the last
     * element wins on a duplicate key.
     */
    public static <K, V> Map<K, V> list2Map(Collection<V> list, Function<? super V, ? extends K> keyFunction) {
        Map<K, V> map = new LinkedHashMap<>();
        if (list != null) {
            for (V v : list) {
                map.put(keyFunction.apply(v), v);
            }
        }
        return map;
    }

    /**
     * A new set holding the elements of both sets; the arguments are left unchanged.
     */
    public static <T> Set<T> mergeSet(Set<? extends T> a, Set<? extends T> b) {
        Set<T> set = new HashSet<>();
        if (a != null) {
            set.addAll(a);
        }
        if (b != null) {
            set.addAll(b);
        }
        return set;
    }
}
