/*
 * Pushes S2C messages to the host's player through the mod channel and, after one tick each, reads
 * the client state mirrors they must update: the rotary flight mode and the HITL link, lock and
 * jam flags. It also hand-builds buffers for S2CRadarTargetHeights to show that a repeated target
 * entry or a NaN height makes decoding throw DecoderException.
 */
package org.zenmerio.rvp.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_ClientRotaryFlightModeState;
import org.zenmerio.rvp.event.RVP_RotaryFlightMode;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;
import org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot;
import standin.StandInHost;

/** Server pushes reach the client mirrors through the mod's channel. */
class RVP_ServerPushesTest {
    private static void push(Object message) {
        // PacketDistributor.PLAYER targets the host's single player, so the message reaches that
        // player's client state.
        RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> StandInHost.get().player()), message);
    }

    @Test
    void rotaryModeAndHitlLinkLockAndJamReachTheClient() {
        StandInHost host = StandInHost.get();
        // The last mode ordinal is sent, checking that the top of the enum's range decodes; the
        // mirror is read only after a tick has delivered it.
        push(new S2CRotaryFlightModeSync(4711, RVP_RotaryFlightMode.values().length - 1));
        host.tick(1);
        assertEquals(RVP_RotaryFlightMode.values()[RVP_RotaryFlightMode.values().length - 1], RVP_ClientRotaryFlightModeState.get(4711));

        // A HITL session in DESIGNATE mode is opened first, so the link-state pushes have an
        // active feed for missile 4712 to act on.
        RVP_ClientHitlState.begin(4712, RVP_EnumHitlControlMode.DESIGNATE);
        Vec3 point = new Vec3(10, -60, 20);
        // The asserts that follow show this push sets the link as blocked, marks DIRCM jammed and
        // confirms the POINT snapshot's position as the ground lock.
        push(S2CHitlLinkState.of(4712, true, false, true, 30, 40,
                new RVP_HitlLockSnapshot(RVP_HitlLockSnapshot.Status.POINT, -1, point, null, 0)));
        host.tick(1);
        assertTrue(RVP_ClientHitlState.isHitlLinkBlocked());
        assertTrue(RVP_ClientHitlState.isDircmJammed());
        assertEquals(point, RVP_ClientHitlState.getConfirmedGroundLock());
        // The second push, with an empty snapshot, severs the link, and the client ends the
        // session.
        push(S2CHitlLinkState.of(4712, false, true, false, 0, 0, RVP_HitlLockSnapshot.EMPTY));
        host.tick(1);
        assertFalse(RVP_ClientHitlState.isActive(), "a severed link ends the feed");
    }

    @Test
    void radarHeightsWithARepeatedTargetOrABadHeightAreRefused() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Fields are written in the decoder's order: a level id, 7, an entry count of 2, then two
        // entries that both carry 3, with heights 12 and 14.
        buf.m_130085_(new ResourceLocation("overworld")).m_130130_(7).m_130130_(2);
        buf.m_130130_(3).writeFloat(12.0F);
        buf.m_130130_(3).writeFloat(14.0F);
        assertThrows(DecoderException.class, () -> S2CRadarTargetHeights.decode(buf));
        FriendlyByteBuf nan = new FriendlyByteBuf(Unpooled.buffer());
        // A single entry with a NaN height is enough to be refused.
        nan.m_130085_(new ResourceLocation("overworld")).m_130130_(7).m_130130_(1);
        nan.m_130130_(3).writeFloat(Float.NaN);
        assertThrows(DecoderException.class, () -> S2CRadarTargetHeights.decode(nan));
    }
}
