/*
 * Changes the server ChunkMap in two places. Whatever list getPlayers returns goes through
 * RVP_HitlRemoteViewService.appendObservers with this map's ServerLevel and the chunk position.
 * The added rvp$updateObserver looks up a tracked entry by entity id and passes the player on to
 * it.
 */
package org.zenmerio.rvp.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.zenmerio.rvp.hitl.RVP_HitlChunkMapAccess;
import org.zenmerio.rvp.hitl.RVP_HitlTrackedEntityAccess;
import org.zenmerio.rvp.server.hitl.RVP_HitlRemoteViewService;

/** 只把远程区块 observer 追加到原版区块的玩家列表，不改写原版分发链。 */
@Mixin(ChunkMap.class)
public abstract class HitlRemoteChunkMapMixin implements RVP_HitlChunkMapAccess {
    @Shadow @Final private ServerLevel f_140133_;
    @Shadow @Final private Int2ObjectMap<?> f_140150_;

    @Inject(method = "getPlayers(Lnet/minecraft/world/level/ChunkPos;Z)Ljava/util/List;",
            at = @At("RETURN"), cancellable = true)
    private void rvp$appendChunkObservers(ChunkPos pos, boolean boundaryOnly,
            CallbackInfoReturnable<List<ServerPlayer>> cir) {
        // The value returned by appendObservers replaces the vanilla list; boundaryOnly is not
        // passed on to it.
        cir.setReturnValue(RVP_HitlRemoteViewService.appendObservers(f_140133_, pos, cir.getReturnValue()));
    }

    @Override
    public void rvp$updateObserver(int entityId, ServerPlayer player) {
        // If the id has no entry, or the entry does not implement RVP_HitlTrackedEntityAccess,
        // nothing happens.
        if (f_140150_.get(entityId) instanceof RVP_HitlTrackedEntityAccess access) access.rvp$updateObserver(player);
    }
}
