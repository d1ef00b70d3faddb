package org.zenmerio.rvp.config;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What a parent vehicle deploys as its UAV and how: the UAV's vehicle id and role, where and how
 * fast it spawns, its signal range, and the seats allowed to deploy it (empty: seat 0 only).
 */
public record RVP_DeployableUavConfig(
        boolean enabled,
        @Nullable ResourceLocation vehicleId,
        String role,
        Vec3 spawnOffset,
        String spawnYawMode,
        boolean controllable,
        boolean allowControlSwitch,
        boolean autoLinkDatalink,
        int redeployCooldownTick,
        boolean autoLoiterOnSwitchBack,
        float initialSpeed,
        double signalRange,
        List<Integer> allowedSeatIndexes) {

    /**
     * DISABLED has enabled false, no vehicle id, zero speed and range, and no allowed seats.
     */
    public static final RVP_DeployableUavConfig DISABLED = new RVP_DeployableUavConfig(
            false, null, "uav", Vec3.f_82478_, "parent", false, false, false, 0, false, 0.0F, 0.0D, List.of());

    /** Enabled and naming a UAV vehicle. */
    public boolean isConfigured() {
        // This needs both enabled and an id, so an enabled config without a vehicle id still
        // counts as unconfigured.
        return enabled && vehicleId != null;
    }
}
