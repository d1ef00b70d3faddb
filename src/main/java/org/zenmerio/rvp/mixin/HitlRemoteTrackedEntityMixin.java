/*
 * Hooks the head of ChunkMap's TrackedEntity updatePlayer so that
 * RVP_HitlRemoteViewService.keepPaired can take over observer pairing for a player. keepPaired
 * receives the player, the tracked entity, its server entity and the shared connection set, and a
 * true result cancels the vanilla update. The class also implements RVP_HitlTrackedEntityAccess by
 * forwarding rvp$updateObserver to the shadowed m_140497_, so the service can run that method on
 * this tracked entity.
 */
package org.zenmerio.rvp.mixin;

import java.util.Set;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.zenmerio.rvp.hitl.RVP_HitlTrackedEntityAccess;
import org.zenmerio.rvp.server.hitl.RVP_HitlRemoteViewService;

/**
 * 原版 {@link net.minecraft.server.level.ChunkMap.TrackedEntity#updatePlayer} 接线。
 * 当 {@link RVP_HitlRemoteViewService} 要求保持配对时，跳过原版的观察者更新。
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class HitlRemoteTrackedEntityMixin implements RVP_HitlTrackedEntityAccess {

    @Shadow @Final private Entity f_140472_;

    @Shadow @Final private ServerEntity f_140471_;

    @Shadow @Final private Set<ServerPlayerConnection> f_140475_;

    @Shadow
    public abstract void m_140497_(ServerPlayer player);

    @Inject(method = "updatePlayer(Lnet/minecraft/server/level/ServerPlayer;)V",
            at = @At("HEAD"), cancellable = true)
    private void rvp$keepRemoteObserver(ServerPlayer player, CallbackInfo ci) {
        // 远程观察中的配对由 RVP_HitlRemoteViewService 维护，不走原版观察者判定。
        if (RVP_HitlRemoteViewService.keepPaired(player, this.f_140472_, this.f_140471_, this.f_140475_)) {
            // Cancelling at HEAD skips the whole original body for this player only; a false
            // result lets the vanilla logic run unchanged.
            ci.cancel();
        }
    }

    @Override
    public void rvp$updateObserver(ServerPlayer player) {
        this.m_140497_(player);
    }
}
