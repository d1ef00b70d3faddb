/*
 * Exercises RVP_ClientVisualEffectDispatcher, which turns each RVP_VisualEffectEvent into an
 * active effect chosen by its type, limits how many complex effects run, drops events from other
 * dimensions and registers lights with RVP_ScreenLightManager. A static listener records every
 * played sound name into SOUNDS so tests can check when a blast is heard. Before each test a
 * logging-out event, a light clear and a sound clear reset all three shared stores. Events from
 * event() are stamped with the client level's current game time, so their ages start at zero.
 */
package org.zenmerio.rvp.client.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.light.RVP_ScreenLightManager;
import org.zenmerio.rvp.weapon.visual.api.RVP_ShockwaveProfile;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

import standin.StandInHost;

class RVP_ClientVisualEffectDispatcherTest {
    /**
     * Registered once in the static block, so the listener is not added again for each test
     * instance; the list is cleared before every test.
     */
    private static final List<String> SOUNDS = Collections.synchronizedList(new ArrayList<>());

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlaySoundEvent.class, event -> SOUNDS.add(event.getName()));
    }

    private final StandInHost host = StandInHost.get();

    @BeforeEach
    void loggedOutEffectsAreGone() {
        // Posting LoggingOut is what empties the dispatcher's active list; lights and recorded
        // sounds are reset directly.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        RVP_ScreenLightManager.INSTANCE.clear();
        SOUNDS.clear();
    }

    /**
     * Effects are placed relative to the camera so that the distances the tests rely on are exact.
     */
    private static Vec3 camera() {
        return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
    }

    private static RVP_VisualEffectEvent event(ResourceLocation type, String json, Vec3 at, boolean flash,
                                               ResourceKey<Level> dimension) {
        // Stamping the event with the current game time makes its age zero at dispatch, so the
        // tick counts below count from now.
        long now = Minecraft.m_91087_().f_91073_.m_46467_();
        return new RVP_VisualEffectEvent(type, ResourceLocation.fromNamespaceAndPath("rvp", "default"), json, dimension, at,
                16.0F, 1.0F, 1.0F, 220, 8192.0D, 7L, now, true, flash, false, false,
                new RVP_ShockwaveProfile(RVP_ShockwaveProfile.HitClass.GROUND, at.f_82480_, 0.7F, Collections.nCopies(8, 20.0F)));
    }

    @Test
    void theShockwaveCommandsPacketStartsALitShockwaveOnTheClient() {
        // Run at the player's position with 16; it must yield exactly one complex lit effect and
        // one screen light.
        host.command("/rvpwilsonmach ~ ~ ~ 16");
        List<RVP_ClientVisualEffect> active = RVP_ClientVisualEffectDispatcher.active();
        assertEquals(1, active.size());
        assertTrue(assertInstanceOf(RVP_LitVisualEffect.class, active.get(0)).isComplex());
        assertEquals(1, RVP_ScreenLightManager.INSTANCE.size());
    }

    @Test
    void aShockwaveIsTickedOnClientTicksUntilItsFrontHasPassed() {
        ResourceKey<Level> here = Minecraft.m_91087_().f_91073_.m_46472_();
        // Placed 40 blocks ahead along z, with no flash.
        RVP_ClientVisualEffectDispatcher.accept(event(RVP_WilsonMachEffectFactory.EFFECT_TYPE, "{}", camera().m_82520_(0, 0, 40), false, here));
        assertInstanceOf(RVP_WilsonMachEffectInstance.class, RVP_ClientVisualEffectDispatcher.active().get(0));
        // Still active after 100 ticks and gone after 600 in all, so the front takes between 100
        // and 600 ticks to pass.
        host.tick(100);
        assertEquals(1, RVP_ClientVisualEffectDispatcher.active().size());
        host.tick(500);
        assertTrue(RVP_ClientVisualEffectDispatcher.active().isEmpty());
    }

    @Test
    void anUnknownTypeIsADefaultExplosionHeardAfterTheSoundTravelsAndLitOnlyHighUp() {
        // 343 blocks away: the blast is heard 20 ticks later.
        Vec3 far = camera().m_82520_(343.0D, 0.0D, 0.0D);
        ResourceKey<Level> here = Minecraft.m_91087_().f_91073_.m_46472_();
        ResourceLocation unknown = ResourceLocation.fromNamespaceAndPath("rvp", "plain_blast");
        // Flash is on, yet with a clearance of 5 no light is registered.
        RVP_ClientVisualEffectDispatcher.accept(event(unknown, "{\"clearance\":5}", far, true, here));
        assertInstanceOf(RVP_DefaultExplosionEffectInstance.class, RVP_ClientVisualEffectDispatcher.active().get(0));
        assertEquals(0, RVP_ScreenLightManager.INSTANCE.size(), "5 blocks up is below the air-burst clearance");
        // A second event at the same spot with a clearance of 150 does register a light, so both
        // run at once.
        RVP_ClientVisualEffectDispatcher.accept(event(unknown, "{\"clearance\":150}", far, true, here));
        assertEquals(1, RVP_ScreenLightManager.INSTANCE.size());
        // After 19 ticks neither sound has played; on the 20th both play, which is why two
        // explosion names are counted.
        host.tick(19);
        assertFalse(SOUNDS.contains("entity.generic.explode"), SOUNDS::toString);
        host.tick(1);
        assertEquals(2, SOUNDS.stream().filter("entity.generic.explode"::equals).count(), SOUNDS::toString);
        // The quiet one ends with its sound; the lit one waits for its light.
        assertEquals(1, RVP_ClientVisualEffectDispatcher.active().size());
    }

    @Test
    void shockwavesBeyondTheBudgetPushOutTheOldestAndOtherDimensionsAreIgnored() {
        ResourceKey<Level> here = Minecraft.m_91087_().f_91073_.m_46472_();
        List<RVP_VisualEffectEvent> events = new ArrayList<>();
        // One event more than the budget, each 10 blocks further along x; the first, oldest one
        // must be the one pushed out.
        for (int i = 0; i < RVP_ClientVisualEffectDispatcher.MAX_COMPLEX_EFFECTS + 1; i++) {
            events.add(event(RVP_WilsonMachEffectFactory.EFFECT_TYPE, "{}", camera().m_82520_(i * 10.0D, 0.0D, 40.0D), false, here));
            RVP_ClientVisualEffectDispatcher.accept(events.get(i));
        }
        List<RVP_ClientVisualEffect> active = RVP_ClientVisualEffectDispatcher.active();
        assertEquals(RVP_ClientVisualEffectDispatcher.MAX_COMPLEX_EFFECTS, active.size());
        // Compared by identity with the event object, so only the very first event counts as
        // missing.
        assertTrue(active.stream().noneMatch(effect -> ((RVP_WilsonMachEffectInstance) effect).event == events.get(0)));
        // An event keyed to the nether must not join the list or push anything out.
        RVP_ClientVisualEffectDispatcher.accept(event(RVP_WilsonMachEffectFactory.EFFECT_TYPE, "{}", camera(), false,
                ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"))));
        // Every remaining effect still carries an event from the client's own dimension.
        assertTrue(RVP_ClientVisualEffectDispatcher.active().stream()
                .allMatch(effect -> ((RVP_WilsonMachEffectInstance) effect).event != null
                        && ((RVP_WilsonMachEffectInstance) effect).event.dimension().equals(here)));
    }
}
