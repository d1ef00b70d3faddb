/*
 * Holds a set of closed intervals over a comparable type and answers whether a value falls in any
 * of them. Gson reaches it through the nested Factory named by @JsonAdapter. Reading accepts
 * either one [lower, upper] pair or a list of pairs, and builds Integer bounds when the declared
 * type argument is Integer and Float bounds otherwise. Writing always emits the list form. The
 * interval list is fixed at construction, so a range never changes after it is read.
 */
package org.zenmerio.rvp.weapon.data;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * A set of closed intervals; a null bound is open (no limit on that side). In JSON a range is one
 * interval [lower, upper] or a list of them, e.g. [[0, 1500], [3000, null]].
 */
@JsonAdapter(RVP_Range.Factory.class)
public final class RVP_Range<T extends Comparable<T>> {
    private final List<Interval<T>> intervals;

    public RVP_Range(List<Interval<T>> intervals) {
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null list or
        // a null element, which is why intervals() can hand out the field itself.
        this.intervals = List.copyOf(intervals);
    }

    public record Interval<T extends Comparable<T>>(T lower, T upper) {
        public boolean contains(T value) {
            // Both bounds are inclusive and a null bound skips its check: [0, 1500] holds 0 and
            // 1500, and [3000, null] holds every value from 3000 up. A pair with lower above
            // upper, such as [10, 5], holds nothing.
            return (lower == null || value.compareTo(lower) >= 0) && (upper == null || value.compareTo(upper) <= 0);
        }
    }

    public List<Interval<T>> intervals() {
        return intervals;
    }

    /**
     * True when any interval holds the value; a range without intervals holds nothing.
     */
    public boolean contains(T value) {
        // Checked first so compareTo is never called on null.
        if (value == null) {
            return false;
        }
        for (Interval<T> interval : intervals) {
            if (interval.contains(value)) {
                return true;
            }
        }
        return false;
    }

    public static final class Factory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> typeToken) {
            Type type = typeToken.getType();
            // Only a parameterized type whose first argument is exactly Integer gives integer
            // bounds; RVP_Range<Float> or a raw RVP_Range reads floats.
            boolean integer = type instanceof ParameterizedType parameterized
                    && parameterized.getActualTypeArguments()[0] == Integer.class;
            return (TypeAdapter<R>) new TypeAdapter<RVP_Range>() {
                @Override
                public void write(JsonWriter out, RVP_Range value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    out.beginArray();
                    // A single interval is still written as [[lower, upper]], which read takes
                    // back as a list; a null bound is written as JSON null.
                    for (Object o : value.intervals) {
                        Interval<?> interval = (Interval<?>) o;
                        out.beginArray();
                        out.value((Number) interval.lower());
                        out.value((Number) interval.upper());
                        out.endArray();
                    }
                    out.endArray();
                }

                @Override
                public RVP_Range read(JsonReader in) throws IOException {
                    JsonElement element = JsonParser.parseReader(in);
                    if (element.isJsonNull()) {
                        return null;
                    }
                    if (!element.isJsonArray()) {
                        throw new JsonParseException("expected [lower, upper] but was " + element);
                    }
                    JsonArray array = element.getAsJsonArray();
                    List<Interval> intervals = new ArrayList<>();
                    // The first element decides the shape: if it is an array, every element must
                    // be a pair; otherwise the whole array is one pair. An empty array takes the
                    // else path and is refused by interval, so JSON never yields a range without
                    // intervals.
                    if (array.size() > 0 && array.get(0).isJsonArray()) {
                        for (JsonElement item : array) {
                            intervals.add(interval(item, integer));
                        }
                    } else {
                        intervals.add(interval(array, integer));
                    }
                    return new RVP_Range(intervals);
                }
            };
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Interval interval(JsonElement element, boolean integer) {
            // Exactly two elements are required: [0] and [0, 1, 2] are refused, and so is a bare
            // number inside the list form, such as the 2 in [[0, 1], 2].
            if (!element.isJsonArray() || element.getAsJsonArray().size() != 2) {
                throw new JsonParseException("expected [lower, upper] but was " + element);
            }
            JsonArray pair = element.getAsJsonArray();
            return new Interval(bound(pair.get(0), integer), bound(pair.get(1), integer));
        }

        private static Comparable<?> bound(JsonElement element, boolean integer) {
            if (element.isJsonNull()) {
                return null;
            }
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new JsonParseException("expected a number or null but was " + element);
            }
            // Bounds are boxed as Integer or Float to match the declared type argument, so
            // contains compares like with like.
            return integer ? (Comparable<?>) element.getAsInt() : (Comparable<?>) element.getAsFloat();
        }
    }
}
