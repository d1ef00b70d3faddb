package org.zenmerio.rvp.client.state;

import java.util.Map;
import java.util.WeakHashMap;

import org.zenmerio.rvp.client.firecontrol.RVP_FireControlModeMask;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.ext.WeaponUnitPojoExt;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * The fire-control mode chosen for each weapon station on this client: STABLE (automatic lead),
 * SEMI_AUTO (manual trim on the lead) or OFF. The station's rvp_fire_control_modes list which
 * modes the key cycles through; rvp_fire_control_mode is the first one.
 */
public final class RVP_FireControlStabilizerState {
    private static final Map<WeaponUnit, Mode> MODES = new WeakHashMap<>();

    public enum Mode {
        STABLE(RVP_FireControlModeMask.STABLE),
        SEMI_AUTO(RVP_FireControlModeMask.SEMI_AUTO),
        OFF(RVP_FireControlModeMask.OFF);

        private final int bit;

        Mode(int bit) {
            this.bit = bit;
        }
    }

    private RVP_FireControlStabilizerState() {
    }

    /** The modes the station offers. Without a list, its default mode alone; without either, STABLE
     * with a stabilizer, else OFF. */
    static int allowedMask(WeaponUnit unit) {
        int mask = 0;
        String first = "";
        if (unit.getData() instanceof WeaponUnitPojoExt pojo && pojo.ywzj_rvp$getFireControlModes() != null) {
            for (String mode : pojo.ywzj_rvp$getFireControlModes()) mask |= RVP_FireControlModeMask.parse(mode);
        }
        if (unit.getData() instanceof WeaponUnitDataExt ext) first = ext.ywzj_rvp$getFireControlMode();
        if (mask == 0) mask = RVP_FireControlModeMask.parse(first);
        if (mask == 0) mask = unit.withStabilizer() ? RVP_FireControlModeMask.STABLE : RVP_FireControlModeMask.OFF;
        return mask;
    }

    public static boolean hasMultipleFireControlModes(WeaponUnit unit) {
        return unit != null && Integer.bitCount(allowedMask(unit)) > 1;
    }

    public static Mode getMode(WeaponUnit unit) {
        if (unit == null) return Mode.OFF;
        int mask = allowedMask(unit);
        Mode chosen = MODES.get(unit);
        if (chosen != null && (mask & chosen.bit) != 0) return chosen;
        String first = unit.getData() instanceof WeaponUnitDataExt ext ? ext.ywzj_rvp$getFireControlMode() : "";
        int preferred = RVP_FireControlModeMask.parse(first) & mask;
        int candidates = preferred != 0 ? preferred : mask;
        for (Mode mode : Mode.values()) {
            if ((candidates & mode.bit) != 0) return mode;
        }
        return Mode.OFF;
    }

    /** The next offered mode in the order STABLE, SEMI_AUTO, OFF. */
    public static Mode cycle(WeaponUnit unit) {
        if (unit == null) return Mode.OFF;
        int mask = allowedMask(unit);
        Mode current = getMode(unit);
        Mode next = current;
        for (int i = 1; i <= Mode.values().length; i++) {
            Mode candidate = Mode.values()[(current.ordinal() + i) % Mode.values().length];
            if ((mask & candidate.bit) != 0) {
                next = candidate;
                break;
            }
        }
        MODES.put(unit, next);
        return next;
    }

    public static void clear() {
        MODES.clear();
    }
}
