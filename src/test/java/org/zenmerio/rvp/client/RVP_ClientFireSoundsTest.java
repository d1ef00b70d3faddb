/*
 * Checks two client sound paths for vehicle weapons, and the cleanup that a logout triggers. A
 * static LOWEST-priority PlaySoundEvent listener stores the final sound in HEARD, so each check
 * reads what every earlier listener left, including null. fireFrom builds a tank at a given x
 * offset, gives weapon 1 a fire sound through withSound, posts a client VehicleFireEvent.Post,
 * then plays that sound at the muzzle and returns what was heard. The second test makes weapon 0's
 * reload sound play, then checks that a marked-block sync sent through the network channel is
 * emptied by a LoggingOut event.
 */
package org.zenmerio.rvp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Sounds;
import org.zenmerio.rvp.client.state.RVP_ClientMarkedBlockState;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CMarkedBlockSync;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

import standin.StandInHost;
import standin.StandInVehicle;

/** Client fire and reload sounds of vehicle weapons, and the client caches a logout clears. */
class RVP_ClientFireSoundsTest {
    /** The last sound the stand-in's sound manager was left to play after every listener, or null when dropped. */
    private static final SoundInstance[] HEARD = new SoundInstance[1];

    static {
        // Registered at LOWEST priority so it runs after any listener that rescales or nulls the
        // sound. It overwrites HEARD on every play, so a caller must reset or read HEARD right
        // after its own play.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, PlaySoundEvent.class, event -> HEARD[0] = event.getSound());
    }

    /** The vehicle mod sets a weapon's sounds from its data; the stand-in's weapons have none. */
    private static AbstractVehicleWeapon<?> withSound(StandInVehicle vehicle, int index, String field, SoundEvent sound) throws ReflectiveOperationException {
        AbstractVehicleWeapon<?> weapon = ((WeaponUnit) vehicle.getPartUnit("turret").orElseThrow()).weapons.get(index);
        // The field is looked up by its declared name on AbstractVehicleWeapon; if the name
        // changes, this throws NoSuchFieldException, which the test methods declare.
        java.lang.reflect.Field held = AbstractVehicleWeapon.class.getDeclaredField(field);
        // setAccessible lets set write the field whatever its access modifier.
        held.setAccessible(true);
        held.set(weapon, sound);
        return weapon;
    }

    /** A client-side shot of the vehicle, then its fire sound played at the muzzle as the vehicle mod does. */
    private static SoundInstance fireFrom(double distance) throws ReflectiveOperationException {
        Minecraft mc = Minecraft.m_91087_();
        StandInVehicle vehicle = StandInVehicle.create(mc.f_91073_, new ResourceLocation("rvp_test", "tank"));
        // distance is an x offset added to the position of f_91074_, so each call places the
        // vehicle at a new range along one axis.
        vehicle.m_146884_(mc.f_91074_.m_20182_().m_82520_(distance, 0.0D, 0.0D));
        SoundEvent sound = RVP_Sounds.BOMB_WHISTLE.get();
        // Only the turret's weapon at index 1 gets the sound, and the muzzle point is taken from
        // that weapon's own unit pivot.
        AbstractVehicleWeapon<?> weapon = withSound(vehicle, 1, "fireSound", sound);
        Vec3 muzzle = weapon.getWeaponUnit().worldPivotPosition();
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(vehicle, weapon, true, null));
        mc.m_91106_().m_120367_(new SimpleSoundInstance(sound, SoundSource.PLAYERS, 1.0F, 1.0F, SoundInstance.m_235150_(),
                muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_));
        // HEARD is not cleared here, so the result is whatever the last PlaySoundEvent left; a
        // null means a listener dropped the sound.
        return HEARD[0];
    }

    @Test
    void aVehicleFireSoundFadesWithDistanceAndIsDroppedFarAway() throws ReflectiveOperationException {
        StandInHost.get();
        // At 40 blocks, which is under the 64 where the fade starts, the volume must stay 1.0
        // within 1e-4.
        assertEquals(1.0F, fireFrom(40.0D).m_7769_(), 1.0E-4F, "near: as played");
        // 282 blocks: t = (282 - 64) / 436 = 0.5, volume 0.25.
        assertEquals(0.25F, fireFrom(282.0D).m_7769_(), 0.01F);
        // 520 lies past 64 + 436 = 500, where t would exceed 1, so the sound must be dropped and
        // HEARD reads null.
        assertNull(fireFrom(520.0D), "beyond 500 blocks");
    }

    @Test
    void aReloadStartingOnTheClientPlaysItsSoundAtTheWeaponAndALogoutClearsTheClientCaches() throws ReflectiveOperationException {
        StandInHost host = StandInHost.get();
        Minecraft mc = Minecraft.m_91087_();
        StandInVehicle vehicle = StandInVehicle.create(mc.f_91073_, new ResourceLocation("rvp_test", "tv_tank"));
        mc.f_91073_.m_7967_(vehicle);
        AbstractVehicleWeapon<?> weapon = withSound(vehicle, 0, "reloadSound", RVP_Sounds.BOMB_WHISTLE.get());
        // Cleared first so that a sound left by an earlier play cannot pass the checks below.
        HEARD[0] = null;
        // startReload runs on the client-side weapon; the sound it plays must carry the reload
        // sound's location.
        weapon.startReload();
        SoundInstance reload = HEARD[0];
        assertEquals(RVP_Sounds.BOMB_WHISTLE.get().m_11660_(), reload.m_7904_());
        // The sound manager's m_120403_ must return true for the exact instance the listener
        // captured.
        assertTrue(mc.m_91106_().m_120403_(reload));
        // The vehicle is removed before the cache checks so that neither those checks nor later
        // tests meet it.
        vehicle.m_146870_();

        ResourceLocation dimension = mc.f_91073_.m_46472_().m_135782_();
        // The sync is sent through RVP_Network.CHANNEL to host::player, so the client's packet
        // handler, not a direct call, fills the cache; one entry at (1, 64, 2) gives a size of 1.
        RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(host::player),
                new S2CMarkedBlockSync(dimension, List.of(new S2CMarkedBlockSync.MarkedBlockEntry(1, 64, 2))));
        assertEquals(1, RVP_ClientMarkedBlockState.getMarkedBlocks(dimension).size());
        // A LoggingOut event with no arguments must empty the marked-block cache for that
        // dimension.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertTrue(RVP_ClientMarkedBlockState.getMarkedBlocks(dimension).isEmpty());
    }
}
