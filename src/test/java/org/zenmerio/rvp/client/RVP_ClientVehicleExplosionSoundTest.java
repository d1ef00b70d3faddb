/*
 * Checks RVP_ClientVehicleExplosionSound. A point given to registerPending silences one later
 * explode sound, but only one the client level plays at exactly that point with HOSTILE as its
 * source. The helper played clears HostLog, plays the explosion through the client level and
 * reports whether the sound's line was logged, so each call sees only its own output. The second
 * test destroys a tank and checks that the mod registers the wreck's position itself, so the
 * vanilla blast event arrives cancelled.
 */
package org.zenmerio.rvp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

import standin.HostLog;
import standin.StandInHost;

class RVP_ClientVehicleExplosionSoundTest {
    /** The client level plays the sound for its player, as the vehicle mod's blast does; true when it was heard. */
    private static boolean played(Vec3 at, SoundSource source) {
        HostLog.clear();
        Minecraft.m_91087_().f_91073_.m_6263_(Minecraft.m_91087_().f_91074_, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.generic.explode")), source, 4.0F, 1.0F);
        // Returns true only when HostLog holds this exact sound line.
        return HostLog.lines().contains("[sound] minecraft:entity.generic.explode");
    }

    @Test
    void theNextVanillaExplosionAtARegisteredPointIsSilenced() {
        StandInHost.get();
        Vec3 wreck = new Vec3(12.0D, 65.0D, -3.0D);
        RVP_ClientVehicleExplosionSound.registerPending(Minecraft.m_91087_().f_91073_, wreck);
        // A point half a block from the registered one does not match, so the sound still plays.
        assertTrue(played(wreck.m_82520_(0.5D, 0.0D, 0.0D), SoundSource.HOSTILE), "another point");
        // The exact point with the BLOCKS source does not match either.
        assertTrue(played(wreck, SoundSource.BLOCKS), "another source");
        // Same point and HOSTILE: the sound is silenced, and the registration is used up.
        assertFalse(played(wreck, SoundSource.HOSTILE));
        assertTrue(played(wreck, SoundSource.HOSTILE), "one registration, one sound");
    }

    @Test
    void aDestroyedVehiclesOwnBlastGivesWayToTheMods() {
        StandInHost host = StandInHost.get();
        List<PlayLevelSoundEvent.AtPosition> blasts = new ArrayList<>();
        // The true argument lets the listener see events that are already cancelled; only HOSTILE
        // events are kept, so the one blast is easy to pick out.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, PlayLevelSoundEvent.AtPosition.class, event -> {
            if (event.getSource() == SoundSource.HOSTILE) blasts.add(event);
        });
        AbstractVehicle tank = host.enterVehicle("rvp_test:gun_tank");
        // 1000 damage destroys the tank, and the following tick lets its blast play.
        tank.m_6469_(new DamageSource("generic", null, null), 1000.0F);
        host.tick(1);
        assertEquals(1, blasts.size());
        assertEquals(tank.m_20182_(), blasts.get(0).getPosition());
        assertTrue(blasts.get(0).isCanceled(), "the mod registered the wreck's point");
        // Leaving the seat and then removing the tank keeps it out of later tests.
        host.leaveVehicle();
        tank.m_146870_();
    }
}
