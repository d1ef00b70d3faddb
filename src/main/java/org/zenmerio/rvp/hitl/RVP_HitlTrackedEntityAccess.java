package org.zenmerio.rvp.hitl;

import net.minecraft.server.level.ServerPlayer;

/** Narrow accessor used by the Mixin for the server entity tracker. */
public interface RVP_HitlTrackedEntityAccess {
    /**
     * Called on one entity's tracker, so no entity id is passed.
     */
    void rvp$updateObserver(ServerPlayer player);
}
