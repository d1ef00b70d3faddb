/*
 * Multiplies together the factors of every non-null rule whose type matches, so two distance rules
 * of 0.8 and 0.5 give 0.4 where both apply. A null rule list yields 1. A negative product is
 * raised to 0, and a NaN or infinite product falls back to 1.
 */
package org.zenmerio.rvp.weapon.util;

import java.util.List;

import org.zenmerio.rvp.weapon.data.RVP_DamageDecayRuleData;

/**
 * Damage decay of a round: the product of its distance rules at the flight distance, or of its
 * angle rules at the incidence angle. No rule of that type gives 1; the result never goes below 0.
 */
public final class RVP_DamageDecayUtil {
    private RVP_DamageDecayUtil() {
    }

    public static double distanceFactor(List<RVP_DamageDecayRuleData> rules, int distance) {
        return factor(rules, RVP_DamageDecayRuleData.Type.DISTANCE, distance);
    }

    public static double angleFactor(List<RVP_DamageDecayRuleData> rules, int angle) {
        return factor(rules, RVP_DamageDecayRuleData.Type.ANGLE, angle);
    }

    private static double factor(List<RVP_DamageDecayRuleData> rules, RVP_DamageDecayRuleData.Type type, double value) {
        double factor = 1.0D;
        if (rules == null) return factor;
        for (RVP_DamageDecayRuleData rule : rules) {
            if (rule != null && rule.getType() == type) factor *= rule.factorAt(value);
        }
        return Double.isFinite(factor) ? Math.max(0.0D, factor) : 1.0D;
    }
}
