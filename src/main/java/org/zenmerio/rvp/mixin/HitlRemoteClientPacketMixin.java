/*
 * Turns ClientPacketListener's applyLightData and enableChunkLight into public invokers through
 * RVP_HitlClientLightAccess. A head hook on handleForgetLevelChunk can drop a forget packet before
 * vanilla processes it.
 */
package org.zenmerio.rvp.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.zenmerio.rvp.client.hitl.RVP_ClientHitlRemoteView;
import org.zenmerio.rvp.client.hitl.RVP_HitlClientLightAccess;

/** 向远程视图暴露原版光照写入方法，并在远程视图仍需要时拦截原版的区块遗忘。 */
@Mixin(ClientPacketListener.class)
public abstract class HitlRemoteClientPacketMixin implements RVP_HitlClientLightAccess {
    @Shadow private ClientLevel f_104889_;

    /**
     * Invoker names must match the vanilla methods exactly; a call goes straight to the vanilla
     * code with no added checks.
     */
    @Override
    @Invoker("applyLightData")
    public abstract void rvp$applyRemoteLight(int chunkX, int chunkZ, ClientboundLightUpdatePacketData data);

    @Override
    @Invoker("enableChunkLight")
    public abstract void rvp$enableRemoteLight(LevelChunk chunk, int chunkX, int chunkZ);

    @Inject(method = "handleForgetLevelChunk", at = @At("HEAD"), cancellable = true)
    private void rvp$keepRemoteLight(ClientboundForgetLevelChunkPacket packet, CallbackInfo ci) {
        // The forget is cancelled only when both checks are true: Minecraft.m_91087_().m_18695_()
        // and forgetNative for this listener's level and the packet's two coordinates.
        // forgetNative is skipped if the first check is false.
        if (Minecraft.m_91087_().m_18695_() && RVP_ClientHitlRemoteView.forgetNative(
                f_104889_, packet.m_132149_(), packet.m_132152_())) ci.cancel();
    }
}
