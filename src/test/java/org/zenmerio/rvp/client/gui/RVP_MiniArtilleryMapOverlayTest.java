/*
 * Renders the rvp_mini_artillery_map HUD layer twice through RVP_HudFixture and checks what it
 * draws. The first render uses a weapon without the artillery_map flag and must draw nothing. The
 * second uses a flagged ballistic weapon on a raised vehicle, with the chunks around the origin
 * loaded, and checks the panel rectangle, the hint line and the dashes toward the vehicle. The
 * fixture is left after every test.
 */
package org.zenmerio.rvp.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/** The mini artillery map: shown only for a selected weapon asking for it, centred on the predicted impact. */
class RVP_MiniArtilleryMapOverlayTest {
    @AfterEach
    void leave() {
        RVP_HudFixture.leave();
    }

    @Test
    void panelCentresOnTheImpactOnlyForAnArtilleryMapWeapon() {
        WeaponUnit unit = RVP_HudFixture.seat("rvp_test:tank", "turret");
        RVP_HudFixture.weapon(unit, 0, RVP_EnumWeaponKind.MACHINEGUN, "{}");
        // The empty JSON gives a weapon without misc_data.artillery_map, so the frame must hold
        // neither text nor fills.
        RVP_HudFixture.Graphics plain = RVP_HudFixture.render("rvp_mini_artillery_map");
        assertTrue(plain.texts.isEmpty() && plain.fills.isEmpty());

        // Clearing the unit's weapons first means slot 0 holds only the new artillery-flagged
        // weapon.
        unit.weapons.clear();
        RVP_HudFixture.weapon(unit, 0, RVP_EnumWeaponKind.MACHINEGUN,
                "{\"velocity\": 10, \"gravity\": 0.05, \"misc_data\": {\"artillery_map\": true}}");
        unit.getVehicle().m_6034_(0, 20, 0);
        Minecraft.m_91087_().f_91073_.loadChunks(0, 0, 24);
        // No GL here: a main target of no size skips the frosted glass behind the panel.
        Minecraft.m_91087_().m_91385_().f_83917_ = 0;
        RVP_HudFixture.Graphics map = RVP_HudFixture.render("rvp_mini_artillery_map");
        // Top left, a third of the 240 px height at 4:3 inside a 1 px frame, the hint under it.
        assertEquals(List.of(8, 8, 109, 83, 0xFF0A0C0E), map.fills.get(4));
        // The hint is expected as its raw translation key with its key argument, because no
        // language is loaded here.
        assertEquals(List.of("hud.ywzj_rvp.mini_artillery.open_map[key.keyboard.77]"), map.strings());
        assertEquals(87, map.texts.get(0).y());
        // The shell lands 400 blocks ahead: at 17.6 blocks a pixel the own vehicle sits 23 px from
        // the centre, joined by six 4 px dashes.
        assertEquals(6, map.fills.stream().filter(f -> f.get(4) == 0xA8FFF08A).count());
    }
}
