// Stand-in for DataFixerUpper's DynamicOps (host): how a codec reads and writes one data format.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T emptyMap();

    DataResult<T> mergeToMap(T map, String key, T value);

    DataResult<T> get(T map, String key);
}
