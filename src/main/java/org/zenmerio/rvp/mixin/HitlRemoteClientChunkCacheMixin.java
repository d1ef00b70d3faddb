/*
 * Routes three ClientChunkCache paths through RVP_ClientHitlRemoteView, always with this cache's
 * ClientLevel: chunk lookups, chunks built from server packet data, and biome replacement. The two
 * RETURN hooks give the vanilla chunk to the remote view and return what it hands back, which lets
 * the remote view answer a lookup that vanilla could not. The biome hook runs before vanilla and
 * can skip it.
 */
package org.zenmerio.rvp.mixin;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.zenmerio.rvp.client.hitl.RVP_ClientHitlRemoteView;

/** 让客户端区块读取回退到远程视图，并分享服务器发来的原版区块。 */
@Mixin(ClientChunkCache.class)
public abstract class HitlRemoteClientChunkCacheMixin {
    @Shadow @Final private ClientLevel f_104411_;

    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/LevelChunk;",
            at = @At("RETURN"), cancellable = true)
    private void rvp$lookupRemote(int x, int z, ChunkStatus status, boolean load,
            CallbackInfoReturnable<LevelChunk> cir) {
        cir.setReturnValue(RVP_ClientHitlRemoteView.lookup(f_104411_, x, z, cir.getReturnValue()));
    }

    @Inject(method = "replaceWithPacketData",
            at = @At("RETURN"), cancellable = true)
    private void rvp$shareNativeChunk(int x, int z, FriendlyByteBuf buffer, CompoundTag tag,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> consumer,
            CallbackInfoReturnable<LevelChunk> cir) {
        // afterNativePacket gets the vanilla chunk together with the raw packet inputs, and its
        // return value replaces the chunk vanilla built.
        cir.setReturnValue(RVP_ClientHitlRemoteView.afterNativePacket(
                f_104411_, x, z, buffer, tag, consumer, cir.getReturnValue()));
    }

    @Inject(method = "replaceBiomes", at = @At("HEAD"), cancellable = true)
    private void rvp$remoteBiomes(int x, int z, FriendlyByteBuf buffer, CallbackInfo ci) {
        // When replaceRemoteBiomes returns true the vanilla biome update is cancelled, and the
        // remote view is the only code that handles the buffer.
        if (RVP_ClientHitlRemoteView.replaceRemoteBiomes(f_104411_, x, z, buffer)) ci.cancel();
    }
}
