package org.zenmerio.rvp.hitl;

import net.minecraft.server.level.ServerPlayer;

/** Narrow accessor used by the Mixin for the server chunk map. */
public interface RVP_HitlChunkMapAccess {
    /**
     * The entity is given by id here, unlike the per-tracker accessor.
     */
    void rvp$updateObserver(int entityId, ServerPlayer player);
}
