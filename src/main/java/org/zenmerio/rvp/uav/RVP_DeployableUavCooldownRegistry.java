/*
 * Guards cooldown calls before passing them to RVP_DeployableUavStateSavedData. A null level or
 * parent UUID, or a duration of zero or less, makes startCooldown return without writing, and
 * getRemainingTick returns 0 when either argument is null.
 */
package org.zenmerio.rvp.uav;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Cooldown facade backed by world saved data. */
public final class RVP_DeployableUavCooldownRegistry {
    private RVP_DeployableUavCooldownRegistry() {
    }

    public static void startCooldown(ServerLevel level, UUID parentUuid, int cooldownTick) {
        if (level == null || parentUuid == null || cooldownTick <= 0) {
            return;
        }
        RVP_DeployableUavStateSavedData.startCooldown(level, parentUuid, cooldownTick);
    }

    public static int getRemainingTick(ServerLevel level, UUID parentUuid) {
        if (level == null || parentUuid == null) {
            return 0;
        }
        return RVP_DeployableUavStateSavedData.remainingCooldown(level, parentUuid);
    }

    public static void clear(UUID parentUuid) {
    }

    public static void clearRuntime() {
    }
}
