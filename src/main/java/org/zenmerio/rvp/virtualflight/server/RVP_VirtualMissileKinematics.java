/*
 * Mirrors a virtual missile's flight state as an immutable record that round-trips through an NBT
 * compound tag. save writes each scalar under its field name and each non-null vector as a nested
 * compound with x, y and z entries. load requires the six scalar keys with the right tag types and
 * rebuilds the vectors, leaving absent ones null. isValid is a separate check, because load
 * accepts non-finite numbers and also accepts missing vectors that the record otherwise expects.
 */
package org.zenmerio.rvp.virtualflight.server;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 虚拟导弹飞行物理状态的可序列化镜像。
 */
public record RVP_VirtualMissileKinematics(
        double currentFlightSpeed,
        int updateCount,
        double previousVerticalSpeed,
        boolean previousVerticalSpeedValid,
        @Nullable Vec3 presetLaunchPosition,
        @Nullable Vec3 presetAscentPosition,
        @Nullable Vec3 presetOverheadPosition,
        boolean presetInitialized,
        boolean presetGuidanceAppliedDuringLaunch,
        Vec3 inheritedWindDirection,
        Vec3 launchVehicleVelocity,
        Vec3 coldLaunchVelocity
) {
    /**
     * Null preset positions are left out of the tag entirely, so load reads them back as null
     * rather than as a zero vector.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("currentFlightSpeed", currentFlightSpeed);
        tag.m_128405_("updateCount", updateCount);
        tag.m_128347_("previousVerticalSpeed", previousVerticalSpeed);
        tag.m_128379_("previousVerticalSpeedValid", previousVerticalSpeedValid);
        putVector(tag, "presetLaunchPosition", presetLaunchPosition);
        putVector(tag, "presetAscentPosition", presetAscentPosition);
        putVector(tag, "presetOverheadPosition", presetOverheadPosition);
        tag.m_128379_("presetInitialized", presetInitialized);
        tag.m_128379_("presetGuidanceAppliedDuringLaunch", presetGuidanceAppliedDuringLaunch);
        putVector(tag, "inheritedWindDirection", inheritedWindDirection);
        putVector(tag, "launchVehicleVelocity", launchVehicleVelocity);
        putVector(tag, "coldLaunchVelocity", coldLaunchVelocity);
        return tag;
    }

    /**
     * Throws IllegalArgumentException when any scalar key is missing or stored with another type.
     * Vector keys are optional, but a vector that is present and lacks a component also throws.
     */
    public static RVP_VirtualMissileKinematics load(CompoundTag tag) {
        // 6 = double, 3 = int, 1 = byte (boolean)
        if (!tag.m_128425_("currentFlightSpeed", 6)
                || !tag.m_128425_("updateCount", 3)
                || !tag.m_128425_("previousVerticalSpeed", 6)
                || !tag.m_128425_("previousVerticalSpeedValid", 1)
                || !tag.m_128425_("presetInitialized", 1)
                || !tag.m_128425_("presetGuidanceAppliedDuringLaunch", 1)) {
            throw new IllegalArgumentException("虚拟导弹缺失实体运动记忆");
        }
        // The argument order must match the record component order, since every value is passed by
        // position.
        return new RVP_VirtualMissileKinematics(
                tag.m_128459_("currentFlightSpeed"),
                tag.m_128451_("updateCount"),
                tag.m_128459_("previousVerticalSpeed"),
                tag.m_128471_("previousVerticalSpeedValid"),
                vector(tag, "presetLaunchPosition"),
                vector(tag, "presetAscentPosition"),
                vector(tag, "presetOverheadPosition"),
                tag.m_128471_("presetInitialized"),
                tag.m_128471_("presetGuidanceAppliedDuringLaunch"),
                vector(tag, "inheritedWindDirection"),
                vector(tag, "launchVehicleVelocity"),
                vector(tag, "coldLaunchVelocity")
        );
    }

    /**
     * Because && binds tighter than ||, the last clause reads "not initialized, or all three
     * presets present". For example, presetInitialized true with presetAscentPosition null gives
     * false. A null wind direction also fails, since finite rejects null.
     */
    public boolean isValid() {
        return Double.isFinite(currentFlightSpeed)
                && currentFlightSpeed >= 0
                && updateCount >= 0
                && Double.isFinite(previousVerticalSpeed)
                && finite(inheritedWindDirection)
                && finite(launchVehicleVelocity)
                && finite(coldLaunchVelocity)
                && (presetLaunchPosition == null || finite(presetLaunchPosition))
                && (presetAscentPosition == null || finite(presetAscentPosition))
                && (presetOverheadPosition == null || finite(presetOverheadPosition))
                && (!presetInitialized || presetLaunchPosition != null
                && presetAscentPosition != null
                && presetOverheadPosition != null);
    }

    private static void putVector(CompoundTag tag, String key, @Nullable Vec3 value) {
        // Skipping nulls keeps "absent" distinct from any stored value on reload.
        if (value == null) {
            return;
        }
        CompoundTag vector = new CompoundTag();
        vector.m_128347_("x", value.f_82479_);
        vector.m_128347_("y", value.f_82480_);
        vector.m_128347_("z", value.f_82481_);
        tag.m_128365_(key, vector);
    }

    @Nullable
    private static Vec3 vector(CompoundTag tag, String key) {
        // 10 = compound
        if (!tag.m_128425_(key, 10)) {
            // An absent key, or one stored as a non-compound, yields null instead of an error.
            return null;
        }
        CompoundTag value = tag.m_128469_(key);
        // A partly written vector is rejected, with the key named in the message, rather than
        // defaulting the missing axes.
        if (!value.m_128425_("x", 6)
                || !value.m_128425_("y", 6)
                || !value.m_128425_("z", 6)) {
            throw new IllegalArgumentException("不完整运动向量：" + key);
        }
        return new Vec3(value.m_128459_("x"), value.m_128459_("y"), value.m_128459_("z"));
    }

    /**
     * Null counts as non-finite, so the non-nullable vectors fail validation when absent.
     */
    private static boolean finite(@Nullable Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
