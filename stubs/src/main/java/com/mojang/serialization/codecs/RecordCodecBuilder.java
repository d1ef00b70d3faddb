// Stand-in for DataFixerUpper's RecordCodecBuilder (host): builds a record codec from its fields and constructor.
package com.mojang.serialization.codecs;

import java.util.function.Function;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;
    private final Function<O, F> getter;
    private final RecordCodecBuilder<O, ?>[] fields;
    private final Function<Object[], O> constructor;

    private RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter, RecordCodecBuilder<O, ?>[] fields,
                               Function<Object[], O> constructor) {
        this.codec = codec;
        this.getter = getter;
        this.fields = fields;
        this.constructor = constructor;
    }

    /** Host side: one field of the record. */
    public static <O, F> RecordCodecBuilder<O, F> field(MapCodec<F> codec, Function<O, F> getter) {
        return new RecordCodecBuilder<>(codec, getter, null, null);
    }

    /** Host side: the whole record, from its fields and a constructor over their values. */
    public static <O> RecordCodecBuilder<O, O> record(RecordCodecBuilder<O, ?>[] fields, Function<Object[], O> constructor) {
        return new RecordCodecBuilder<>(null, Function.identity(), fields, constructor);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T prefix) {
                // Fields go into a fresh map and the prefix is ignored; DataFixerUpper merges them
                // into the prefix.
                DataResult<T> map = DataResult.success(ops.emptyMap());
                for (RecordCodecBuilder<O, ?> field : record.fields) {
                    map = map.flatMap(m -> field.encodeField(input, ops, m));
                }
                return map;
            }

            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, T input) {
                Object[] values = new Object[record.fields.length];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> value = record.fields[i].codec.decode(ops, input);
                    // Stops at the first failing field with its message alone; DataFixerUpper goes
                    // on through the other fields and joins their messages.
                    if (value.error().isPresent()) {
                        return DataResult.error(value.error().get());
                    }
                    values[i] = value.result().orElse(null);
                }
                return DataResult.success(record.constructor.apply(values));
            }
        };
    }

    private <T> DataResult<T> encodeField(O input, DynamicOps<T> ops, T map) {
        return codec.encode(getter.apply(input), ops, map);
    }

    public static final class Instance<O> {
        @SafeVarargs
        private static <O> RecordCodecBuilder<O, ?>[] array(RecordCodecBuilder<O, ?>... fields) {
            return fields;
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8> Products.P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(
                RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8) {
            return new Products.P8<>(array(t1, t2, t3, t4, t5, t6, t7, t8));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> Products.P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(
                RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9,
                RecordCodecBuilder<O, T10> t10) {
            return new Products.P10<>(array(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10));
        }
    }
}
