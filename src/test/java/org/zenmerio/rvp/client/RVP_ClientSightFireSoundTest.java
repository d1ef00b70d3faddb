/*
 * Fires the second weapon of rvp_test:tank's turret once from the seat and checks the sounds that
 * play. Two sounds must play in order: the plain fire sound, then the sight fire sound named by
 * the weapon's display data. Their volumes must swap when the view changes to SCOPE. A
 * LOWEST-priority listener collects every PlaySoundEvent, so the volumes recorded are the ones
 * left after all other listeners. Both instances are tickable, and ticking them is what applies
 * the new view.
 */
package org.zenmerio.rvp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Sounds;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

import standin.StandInHost;

/** A weapon whose display (rvp_test's display/weapon/mg.json) names a sight_fire sound plays both; the view picks the loud one. */
class RVP_ClientSightFireSoundTest {
    @Test
    void aShotPlaysTheFireAndSightSoundsTogetherAndOnlyTheOneOfTheViewIsLoud() throws ReflectiveOperationException {
        List<SoundInstance> played = new ArrayList<>();
        // The listener runs after all other listeners, so each recorded instance carries its final
        // volume; the list keeps the order the sounds were played in.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, PlaySoundEvent.class, event -> played.add(event.getSound()));
        StandInHost.get().enterVehicle("rvp_test:tank");
        AbstractVehicle vehicle = LocalVehiclePlayer.instance.vehicle;
        AbstractVehicleWeapon<?> mg = ((WeaponUnit) vehicle.getPartUnit("turret").orElseThrow()).weapons.get(1);
        // The vehicle mod sets a weapon's fire sound from its data; the stand-in's weapons have none.
        java.lang.reflect.Field fireSound = AbstractVehicleWeapon.class.getDeclaredField("fireSound");
        fireSound.setAccessible(true);
        fireSound.set(mg, RVP_Sounds.BOMB_WHISTLE.get());
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(vehicle, mg, true, null));
        assertEquals(List.of(RVP_Sounds.BOMB_WHISTLE.get().m_11660_().toString(), "rvp_test:mg_sight_fire"),
                played.stream().map(sound -> sound.m_7904_().toString()).toList());
        // Outside the scope, the fire sound plays at 4.0 and the sight sound at 0.0001, which is
        // near silent but not zero.
        assertEquals(List.of(4.0F, 0.0001F), played.stream().map(SoundInstance::m_7769_).toList());
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.SCOPE;
        // The volumes are read again only after each instance's m_7788_ runs once under SCOPE; the
        // cast assumes that both played sounds are TickableSoundInstance.
        played.forEach(sound -> ((TickableSoundInstance) sound).m_7788_());
        assertEquals(List.of(0.0001F, 4.0F), played.stream().map(SoundInstance::m_7769_).toList());
    }
}
