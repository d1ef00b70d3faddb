/*
 * Wraps one tunable value as callbacks into the effect's settings: the shown value is the override
 * when one is present, else the default. set is the only place the min..max range is checked
 * before the setter runs. The slider and button helpers turn screen positions and clicks into
 * values inside that range. format renders numbers for messages and labels.
 */
package org.zenmerio.rvp.client.tuning;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.OptionalDouble;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/**
 * One tunable value of a module. The value lives in the effect's own settings: this reads its
 * override and default, writes through its setter and clears through its reset.
 */
public final class RVP_TuningOption {
    public enum Control {
        NUMBER, TOGGLE, CHOICE
    }

    private final String id;
    private final String title;
    private final String description;
    private final String unit;
    private final Control control;
    private final double min;
    private final double max;
    /** Slider snap step; 0 leaves the slider continuous. */
    private final double step;
    /**
     * Read on every call, so a default the effect changes later is picked up.
     */
    private final DoubleSupplier defaultValue;
    private final Supplier<OptionalDouble> override;
    private final DoubleConsumer setter;
    private final Runnable reset;
    /** Labels of a CHOICE option, for the values min, min + 1, ... */
    private final List<String> choices;

    public RVP_TuningOption(String id, String title, String description, String unit, Control control,
                            double min, double max, double step, DoubleSupplier defaultValue,
                            Supplier<OptionalDouble> override, DoubleConsumer setter, Runnable reset) {
        this(id, title, description, unit, control, min, max, step, defaultValue, override, setter, reset, List.of());
    }

    public RVP_TuningOption(String id, String title, String description, String unit, Control control,
                            double min, double max, double step, DoubleSupplier defaultValue,
                            Supplier<OptionalDouble> override, DoubleConsumer setter, Runnable reset,
                            List<String> choices) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.unit = unit;
        this.control = control;
        this.min = min;
        this.max = max;
        this.step = step;
        this.defaultValue = defaultValue;
        this.override = override;
        this.setter = setter;
        this.reset = reset;
        this.choices = List.copyOf(choices);
    }

    public String id() { return id; }
    public String title() { return title; }
    public String description() { return description; }
    public String unit() { return unit; }
    public Control control() { return control; }
    public double min() { return min; }
    public double max() { return max; }

    public double defaultValue() {
        return defaultValue.getAsDouble();
    }

    /** Empty while the default is in force. */
    public OptionalDouble overrideValue() {
        return override.get();
    }

    public double value() {
        OptionalDouble current = overrideValue();
        return current.isPresent() ? current.getAsDouble() : defaultValue();
    }

    /**
     * A value outside min..max, or not a number, is refused with an IllegalArgumentException whose
     * message the panel shows; the effect's setter may refuse further values the same way.
     */
    public void set(double value) {
        // NaN and infinities fail isFinite before the range test. With min 0, max 2 and unit "m",
        // setting 2.5 is refused with the title followed by "允许 0～2 m".
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(title + "：允许 " + format(min) + "～" + format(max)
                    + (unit.isEmpty() ? "" : " " + unit));
        }
        setter.accept(value);
    }

    public void reset() {
        reset.run();
    }

    /** Slider position 0..1 of a value. */
    public double toSlider(double value) {
        // A range where max is not above min puts every value at the left end and avoids dividing
        // by zero.
        if (max <= min) return 0.0;
        return Math.max(0.0, Math.min(1.0, (value - min) / (max - min)));
    }

    /** The value at a slider position, snapped to the step when there is one. */
    public double fromSlider(double position) {
        // With min 0, max 10 and step 0.5, position 0.33 gives 3.3, then round(6.6) = 7 steps
        // snaps it to 3.5; steps count from min, not from zero.
        double value = min + Math.max(0.0, Math.min(1.0, position)) * (max - min);
        if (step > 0) value = min + Math.round((value - min) / step) * step;
        // Snapping can overshoot when the range isn't a whole number of steps: with min 0, max 1
        // and step 0.4, position 1 gives round(2.5) = 3 steps = 1.2, which is clamped back to 1.
        return Math.max(min, Math.min(max, value));
    }

    /** The value the toggle or choice button moves to: off/on, or the next choice round to the first. */
    public double nextButtonValue() {
        double current = value();
        // Any nonzero value counts as on, so a toggle holding 0.5 moves to 0.
        if (control == Control.TOGGLE) return current != 0.0 ? 0.0 : 1.0;
        // Steps by whole numbers from the floor of the current value and wraps past max: with min
        // 0 and max 2, a value of 2 gives 3, which becomes 0.
        double next = Math.floor(current) + 1.0;
        return next > max ? min : next;
    }

    public String buttonText() {
        double current = value();
        if (control == Control.TOGGLE) return current != 0.0 ? "开" : "关";
        // The label index is the value's offset from min, so labels start at min. A value with no
        // label shows as a formatted number.
        int index = (int) Math.round(current - min);
        return index >= 0 && index < choices.size() ? choices.get(index) : format(current);
    }

    /** Up to six significant digits, no trailing zeros and no exponent: 2.0 gives "2", 0.1f widened gives "0.1". */
    public static String format(double value) {
        if (!Double.isFinite(value)) return Double.toString(value);
        if (value == 0.0) return "0";
        // new BigDecimal(double) keeps the exact binary value, so 0.1f widened is about
        // 0.10000000149. Rounding to six significant digits gives 0.100000, stripping gives 0.1,
        // and toPlainString avoids exponent form. Zero returns early above.
        return new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros().toPlainString();
    }
}
