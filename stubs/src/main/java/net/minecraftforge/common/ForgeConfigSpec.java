// Stand-in for Forge's ForgeConfigSpec (host): typed config entries over a NightConfig config, with defaults,
// comments and range correction.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileConfig;

public class ForgeConfigSpec {
    private final List<ValueSpec> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;

    private ForgeConfigSpec(List<ValueSpec> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /** Makes the spec read and write through this config (null unloads it). */
    public void setConfig(CommentedConfig config) {
        // Takes the config as given; Forge's setConfig also checks it, corrects an incorrect one
        // and saves it when it is a file, before clearing the caches.
        this.config = config;
        for (ValueSpec spec : values) {
            spec.value.clearCache();
        }
    }

    /** Puts every missing or invalid value back to its default (numbers into range) and writes the comments;
     * returns how many values were changed. */
    public int correct(CommentedConfig data) {
        // Keys in the data that the spec does not define are left in place and not counted,
        // whereas Forge's correct removes them and counts each removal.
        int changed = 0;
        for (ValueSpec spec : values) {
            Object raw = data.get(spec.path);
            if (raw == null || !spec.test(raw)) {
                data.set(spec.path, spec.correct(raw));
                changed++;
            }
            String comment = spec.fullComment();
            if (comment != null) {
                data.setComment(spec.path, comment);
            }
        }
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            if (data.get(section.getKey()) instanceof Config) {
                data.setComment(section.getKey(), section.getValue());
            }
        }
        return changed;
    }

    public void save() {
        if (config instanceof FileConfig file) {
            file.save();
        }
    }

    private static final class ValueSpec {
        final List<String> path;
        final String comment;
        final Supplier<?> defaultSupplier;
        final Predicate<Object> validator;
        final Range<?> range;
        ConfigValue<?> value;

        ValueSpec(List<String> path, String comment, Supplier<?> defaultSupplier, Predicate<Object> validator, Range<?> range) {
            this.path = path;
            this.comment = comment;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.range = range;
        }

        boolean test(Object raw) {
            return range != null ? range.test(raw) : validator.test(raw);
        }

        Object correct(Object raw) {
            return range != null ? range.correct(raw, defaultSupplier.get()) : toStored(defaultSupplier.get());
        }

        String fullComment() {
            if (range == null) {
                return comment;
            }
            // Always written as min ~ max here; Forge writes a one-sided form such as "> 0" when
            // max is the type's largest value, or "< n" when min is its smallest.
            String line = "Range: " + range.min + " ~ " + range.max;
            return comment == null ? line : comment + "\n" + line;
        }
    }

    private static Object toStored(Object value) {
        return value instanceof Enum<?> e ? e.name() : value;
    }

    public static class Range<V extends Comparable<? super V>> {
        private final Class<V> type;
        private final V min;
        private final V max;

        Range(Class<V> type, V min, V max) {
            this.type = type;
            this.min = min;
            this.max = max;
        }

        boolean test(Object raw) {
            if (!type.isInstance(raw)) {
                return false;
            }
            V v = type.cast(raw);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        /** A number of another kind is converted; then it is clamped into the range. Non-numbers give the default. */
        Object correct(Object raw, Object def) {
            if (!(raw instanceof Number n)) {
                return def;
            }
            V v = convert(n);
            if (v == null) {
                return def;
            }
            return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v;
        }

        private V convert(Number n) {
            Object v;
            if (type == Integer.class) {
                v = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(n.doubleValue())));
            } else if (type == Long.class) {
                v = n instanceof Long || n instanceof Integer ? n.longValue() : Math.round(n.doubleValue());
            } else if (type == Double.class) {
                v = n.doubleValue();
            } else {
                return null;
            }
            return type.cast(v);
        }
    }

    public static class Builder {
        private final List<ValueSpec> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder translation(String translationKey) {
            // The key is dropped here; Forge keeps it with the value for the config screen.
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return define(path, defaultValue, type::isInstance);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(fullPath(path), () -> defaultValue), validator, null);
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(new ConfigValue<>(fullPath(path), defaultSupplier), validator, null);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), () -> defaultValue), o -> o instanceof Boolean, null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), () -> defaultValue), null, new Range<>(Integer.class, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), () -> defaultValue), null, new Range<>(Long.class, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), () -> defaultValue), null, new Range<>(Double.class, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            EnumValue<V> value = new EnumValue<>(fullPath(path), () -> defaultValue, type);
            String allowed = "Allowed Values: " + String.join(", ",
                    Arrays.stream(type.getEnumConstants()).map(Enum::name).toList());
            comment = comment == null ? allowed : comment + "\n" + allowed;
            return add(value, o -> o instanceof String s && value.parse(s) != null || type.isInstance(o), null);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(fullPath(path), defaultSupplier),
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator), null);
        }

        private <V extends ConfigValue<?>> V add(V value, Predicate<Object> validator, Range<?> range) {
            ConfigValue<?> plain = value;
            ValueSpec spec = new ValueSpec(plain.path, comment, plain.defaultSupplier, validator, range);
            spec.value = value;
            values.add(spec);
            comment = null;
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return Collections.unmodifiableList(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), Collections.unmodifiableMap(sectionComments));
            for (ValueSpec value : values) {
                value.value.spec = spec;
            }
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private ForgeConfigSpec spec;
        private T cached;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            if (spec == null) {
                throw new IllegalStateException("Cannot get config value before spec is built");
            }
            if (spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            if (cached == null) {
                Object raw = spec.config.get(path);
                cached = raw == null ? defaultSupplier.get() : fromRaw(raw);
            }
            return cached;
        }

        @SuppressWarnings("unchecked")
        protected T fromRaw(Object raw) {
            return (T) raw;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T value) {
            // Throws IllegalStateException here; Forge's set checks the spec and the config with
            // null checks that throw NullPointerException.
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            spec.config.set(path, toStored(value));
            cached = value;
        }

        public void save() {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot save config value before config is loaded.");
            }
            spec.save();
        }

        public void clearCache() {
            cached = null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Integer fromRaw(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Supplier<Long> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Long fromRaw(Object raw) {
            return ((Number) raw).longValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Double fromRaw(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, Supplier<T> defaultSupplier, Class<T> type) {
            super(path, defaultSupplier);
            this.type = type;
        }

        T parse(String name) {
            for (T constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name)) {
                    return constant;
                }
            }
            return null;
        }

        @Override
        protected T fromRaw(Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            T parsed = parse(String.valueOf(raw));
            return parsed == null ? getDefault() : parsed;
        }
    }
}
