package org.zenmerio.rvp.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;
import org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CHitlLinkState;
import org.zenmerio.rvp.network.S2CHitlViewState;
import org.zenmerio.vehicle.custom.CommonAssetsManager;

import standin.StandInHost;

class RVP_ClientHitlStateTest {
    @AfterEach
    void reset() {
        RVP_ClientHitlState.clear();
        StandInHost.get().leaveVehicle();
    }

    /** A missile in the operator's HITL loop on the server, launched by the given owner. */
    private static RVP_MissileEntity serverMissile(net.minecraft.world.entity.Entity owner) {
        ResourceLocation weapon = new ResourceLocation("rvp_test", "hitl_stick");
        // Another test may have left other data packs loaded.
        if (CommonAssetsManager.vehicleWeaponManager().getIndex(weapon).isEmpty()) StandInHost.get().reloadDataPacks();
        ServerLevel level = StandInHost.get().player().m_284548_();
        RVP_MissileEntity missile = new RVP_MissileEntity(RVP_Entities.RVP_MISSILE.get(), level, weapon);
        missile.m_146884_(StandInHost.get().player().m_20182_().m_82520_(0.0D, 40.0D, 0.0D));
        CompoundTag tag = new CompoundTag();
        missile.m_20240_(tag);
        tag.m_128379_("HitlActive", true);
        tag.m_128359_("HitlMode", "MOUSE");
        missile.m_20258_(tag);
        missile.m_5602_(owner);
        level.m_7967_(missile);
        return missile;
    }

    private static void link(int missileId, boolean blocked, boolean severed) {
        RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> StandInHost.get().player()),
                S2CHitlLinkState.of(missileId, blocked, severed, false, 0, 0, RVP_HitlLockSnapshot.EMPTY));
    }

    @Test
    void theServerOpensTheViewAndALostLinkEndsItInSnow() {
        StandInHost host = StandInHost.get();
        host.enterVehicle("rvp_test:tank");
        S2CHitlViewState.send(host.player(), 77, true, RVP_EnumHitlControlMode.DESIGNATE);
        assertTrue(RVP_ClientHitlState.isDesignateMode());
        link(78, true, false);
        assertFalse(RVP_ClientHitlState.isHitlLinkBlocked(), "another missile's link");
        link(77, true, false);
        assertTrue(RVP_ClientHitlState.isHitlLinkBlocked());
        link(77, true, true);
        assertFalse(RVP_ClientHitlState.isActive());
        var level = Minecraft.m_91087_().f_91073_;
        assertTrue(RVP_ClientHitlState.isNoImage(level), "NO IMAGE plays after the feed ends");
        assertTrue(RVP_ClientHitlState.getSnowOpacity(level) > 0.0F);
    }

    @Test
    void mouseSteeringAndExitReachTheOwnMissileOnly() {
        StandInHost host = StandInHost.get();
        host.enterVehicle("rvp_test:tank");
        RVP_MissileEntity own = serverMissile(host.player());
        S2CHitlViewState.send(host.player(), own.m_19879_(), true, RVP_EnumHitlControlMode.MOUSE);
        // The stick decays with wall time: a first tick loads what the client runs before the input.
        host.tick(1);
        assertTrue(RVP_ClientActionsAccess.handleVehiclePlayerTurn(100.0D, 1000.0D), "the mouse flies the missile");
        host.tick(1);
        // 100 * 0.15 = 15 degrees of yaw and a pitch held at the 45 degree stop, both decaying a little
        // before the tick sends them.
        float yaw = own.rvp$getHitlSteeringYaw() - own.m_146908_();
        float pitch = own.rvp$getHitlSteeringPitch() - own.m_146909_();
        assertTrue(yaw > 5.0F && yaw <= 15.0F, "yaw " + yaw);
        assertTrue(pitch > 3.0F * yaw - 0.01F && pitch <= 45.0F, "pitch " + pitch);

        RVP_MissileEntity foreign = serverMissile(null);
        S2CHitlViewState.send(host.player(), foreign.m_19879_(), true, RVP_EnumHitlControlMode.VIEW);
        RVP_ClientHitlState.exitView(Minecraft.m_91087_());
        assertTrue(foreign.rvp$isHitlActive(), "not the player's own missile");
        S2CHitlViewState.send(host.player(), own.m_19879_(), true, RVP_EnumHitlControlMode.VIEW);
        RVP_ClientHitlState.exitView(Minecraft.m_91087_());
        assertFalse(own.rvp$isHitlActive());
        assertFalse(RVP_ClientHitlState.isActive());
    }
}
