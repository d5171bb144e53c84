package com.lorlevik.thingx.cordova.plugin.utils;

import java.util.Map;

import java9.util.Maps;
import java9.util.function.BiFunction;
import java9.util.function.Function;

/**
 * The compute methods of {@link Map} for all API levels, with the semantics of the Map defaults
 * (a null result stores nothing or removes the key). They delegate to streamsupport's Maps.
 */
public final class MapUtils {

    private MapUtils() {
        // Not instantiable
    }

    public static <K, V> V computeIfAbsent(Map<K, V> map, K key, Function<? super K, ? extends V> mappingFunction) {
        return Maps.computeIfAbsent(map, key, mappingFunction);
    }

    public static <K, V> V computeIfPresent(Map<K, V> map, K key,
                                            BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        return Maps.computeIfPresent(map, key, remappingFunction);
    }

    public static <K, V> V compute(Map<K, V> map, K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        return Maps.compute(map, key, remappingFunction);
    }
}
