/*
 * Checks that RVP_HitReplayRecorder.attach adds a replay clip of the hit vehicle's recorded poses
 * to the hit indicator. The first hit on a vehicle carries its whole recorded history, and a later
 * hit carries only the frames from the previous impact onward. The clip must survive an encode and
 * decode of the indicator. A hand-built buffer also shows that RVP_HitReplay.read refuses a frame
 * count larger than its history window.
 */
package org.zenmerio.rvp.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.network.S2CRvpHitIndicator;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;

import standin.StandInHost;
import standin.StandInVehicle;

import static org.zenmerio.rvp.event.RVP_DestroyedVehicleExplosionHandlerTest.spawn;

/** The server records hit vehicles' poses and sends the shooter a clip with the hit indicator. */
class RVP_HitReplayTest {
    @Test
    void aHitSendsTheFullHistoryThenOnlyTheNewFramesAndTheClipSurvivesTheWire() {
        StandInHost host = StandInHost.get();
        // The target is spawned through the helper from RVP_DestroyedVehicleExplosionHandlerTest,
        // 12 blocks off on two axes from the player.
        StandInVehicle target = spawn("rvp_test:tank", host.player().m_20182_().m_82520_(12.0D, 0.0D, 12.0D));
        target.setDisplayId(new ResourceLocation("rvp_test:tank"));
        // The turret's FCS module is marked inactive before recording, so the frames must carry
        // that state.
        RVP_BoneModuleStateTable.setInactive(target.m_20148_(), "turret", Set.of(BoneModuleType.FCS));
        // Three ticks of recording become the three frames of the first clip.
        host.tick(3);
        Vec3 hit = target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        S2CRvpHitIndicator first = RVP_HitReplayRecorder.attach(
                S2CRvpHitIndicator.of(target.m_19879_(), 5.0F, false, hit, new Vec3(1.0D, 0.0D, 0.0D), "turret"),
                host.player(), target, null);
        // A first hit on this target resets the client's history and sends every recorded frame.
        RVP_HitReplay.Clip clip = first.replay;
        assertTrue(clip.reset());
        assertEquals(3, clip.frames().size());
        assertEquals(Set.of(BoneModuleType.FCS), clip.frames().get(0).inactive().get("turret"));
        // The projectile track ends at the given hit point.
        assertEquals(hit, clip.projectile().get(clip.projectile().size() - 1).position());

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        S2CRvpHitIndicator.encode(first, buf);
        // The clip has to compare equal after passing through the indicator's own encoder and
        // decoder.
        assertEquals(clip, S2CRvpHitIndicator.decode(buf).replay);

        host.tick(2);
        RVP_HitReplay.Clip next = RVP_HitReplayRecorder.attach(
                S2CRvpHitIndicator.of(target.m_19879_(), 5.0F, false, hit, Vec3.f_82478_, ""), host.player(), target, null).replay;
        // The second hit does not reset: its first frame repeats the earlier impact tick, followed
        // by the two ticks since, three frames in all.
        assertFalse(next.reset());
        assertEquals(clip.impactTick(), next.frames().get(0).tick());
        assertEquals(3, next.frames().size());
        // The module state is keyed by the target's UUID and is cleared with it, so later tests
        // start clean.
        RVP_BoneModuleStateTable.clear(target.m_20148_());
        target.m_146870_();
    }

    @Test
    void readingRefusesMoreFramesThanTheWindowHolds() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The fields follow read's layout up to the frame count: a flag, a UUID, three ids, tick
        // 100 and a second flag.
        buf.writeBoolean(true);
        buf.m_130077_(UUID.randomUUID());
        ResourceLocation id = new ResourceLocation("rvp_test:tank");
        buf.m_130085_(id).m_130085_(id).m_130085_(id);
        buf.writeLong(100L);
        buf.writeBoolean(true);
        // No frames follow the count, so the exception has to come from the count itself, two over
        // the window.
        buf.m_130130_(RVP_HitReplay.HISTORY_TICKS + 2);
        assertThrows(IllegalArgumentException.class, () -> RVP_HitReplay.read(buf));
    }
}
