/*
 * Cancels ClientLevel.unload at its head when RVP_ClientHitlRemoteView.holds reports the chunk for
 * this level; otherwise the unload runs as normal.
 */
package org.zenmerio.rvp.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.zenmerio.rvp.client.hitl.RVP_ClientHitlRemoteView;

/** 防止 ClientLevel 卸载远程视图仍持有的区块。 */
@Mixin(ClientLevel.class)
public abstract class HitlRemoteClientLevelMixin {
    @Inject(method = "unload", at = @At("HEAD"), cancellable = true)
    private void rvp$keepObservedChunk(LevelChunk chunk, CallbackInfo ci) {
        // The check uses this level and the two position fields of the chunk being unloaded.
        if (RVP_ClientHitlRemoteView.holds((ClientLevel) (Object) this,
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)) ci.cancel();
    }
}
