/*
 * Holds stateless rules for missile infrared and air radar seekers. decide works out whether
 * search is on and whether the loss timer is armed. nextLostTicks counts ticks without a target
 * once that timer is armed. The radar-support predicates say when a radar may keep feeding
 * guidance. The target predicates filter out bullets, machine-gun rounds and non-flare decoys.
 */
package org.zenmerio.rvp.guidance.runtime;

import net.minecraft.world.entity.Entity;

import org.zenmerio.rvp.countermeasure.RVP_Decoy;
import org.zenmerio.rvp.countermeasure.RVP_EnumCountermeasureType;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.vehicle.entity.weapon.BulletEntity;

/**
 * 导弹红外与空中雷达的纯时序策略。
 */
public final class RVP_AirSeekerPolicy {
    private RVP_AirSeekerPolicy() {
    }

    public record Decision(boolean searchOn, boolean lossTimerArmed) {
    }

    public static Decision decide(
        boolean searching,
        boolean timerArmed,
        boolean radarSupport,
        double referenceDistance,
        int activationRange
    ) {
        // A non-positive activation range means there is no range gate. A negative reference
        // distance never counts as in range. Example: range 500 and distance 300 arms the timer.
        // Once timerArmed is true it stays armed regardless of distance, and search is forced on
        // whenever radar support is absent.
        boolean reachedRange = activationRange <= 0
            || referenceDistance >= 0.0D && referenceDistance <= activationRange;
        boolean armed = timerArmed || reachedRange;
        boolean searchOn = searching || !radarSupport || armed;
        return new Decision(searchOn, armed);
    }

    public static int nextLostTicks(int previous, boolean timerArmed, boolean hasTarget, boolean suppressed) {
        // The count resets to 0 while the timer is unarmed, a target is held, or loss is
        // suppressed. Otherwise a negative previous value counts as 0, and the increment is capped
        // at Integer.MAX_VALUE so it cannot overflow.
        if (!timerArmed || hasTarget || suppressed) {
            return 0;
        }
        return Math.min(Math.max(previous, 0), Integer.MAX_VALUE - 1) + 1;
    }

    /**
     * 判断雷达能否继续为导引提供目标支援。
     * <p>
     * 目标在雷达辐照包络内即可提供支援；离开包络后，仅非红外导引在目标仍被跟踪时保留支援。
     */
    public static boolean radarSupports(boolean infrared, boolean withinEnvelope, boolean tracked) {
        return withinEnvelope || !infrared && tracked;
    }

    /**
     * 箔条只有在包络内且被硬锁时才提供中继支援。
     */
    public static boolean chaffRelayAvailable(boolean withinEnvelope, boolean hardLocked) {
        return withinEnvelope && hardLocked;
    }

    public static boolean allowsTarget(Entity target) {
        // Rejects null, every BulletEntity, and RVP bullets of the machine-gun kind. Other RVP
        // projectiles, such as missiles, remain valid targets.
        return target != null
            && !(target instanceof BulletEntity)
            && (!(target instanceof RVP_BaseBullet bullet) || bullet.getWeaponKind() != RVP_EnumWeaponKind.MACHINEGUN);
    }

    public static boolean isAirInfraredCandidate(Entity target) {
        return allowsTarget(target) && isInfraredCandidate(target);
    }

    public static boolean isInfraredCandidate(Entity target) {
        // Non-decoy entities always qualify. A decoy qualifies only if it is a flare, so chaff and
        // other decoys are never infrared candidates.
        return target != null
            && (!(target instanceof RVP_Decoy decoy)
            || decoy.rvp$decoyType() == RVP_EnumCountermeasureType.FLARE);
    }
}
