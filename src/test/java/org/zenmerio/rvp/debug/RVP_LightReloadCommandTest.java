/*
 * Runs "/rvp reload" while the host player sits in a vehicle and checks what the reload did. The
 * caches were emptied first, so the evidence is data loaded again, a config sync packet and a
 * timing line in the log, and the vehicle respawned under its old UUID with its parts. A second
 * test builds a command source at permission level 1 and expects the dispatcher to reject the
 * command.
 */
package org.zenmerio.rvp.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.config.RVP_CreativeHiddenVehicles;
import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

import standin.HostLog;
import standin.StandInHost;

class RVP_LightReloadCommandTest {
    @Test
    void reloadsTheDataSyncsTheClientsAndRespawnsEveryVehicle() {
        StandInHost host = StandInHost.get();
        AbstractVehicle vehicle = host.enterVehicle("rvp_test:tank");
        UUID uuid = vehicle.m_20148_();
        // Clearing the hidden-vehicle set and applying an empty map to the extended config means
        // the hidden and locked results below can only come from the reload.
        RVP_CreativeHiddenVehicles.clear();
        RVP_VehicleExtendedConfigManager.INSTANCE.apply(Map.of());
        // The log is cleared so only lines written by the command are searched.
        HostLog.clear();
        host.command("/rvp reload");
        List<String> lines = HostLog.lines();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[packet S2C -> Dev]") && l.contains("S2CVehicleConfigSync")), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.contains("[RVP]") && l.contains("ms")), lines::toString);
        assertTrue(RVP_CreativeHiddenVehicles.isHidden(new ResourceLocation("rvp_test", "locked_tank")));
        assertTrue(RVP_VehicleExtendedConfigManager.INSTANCE.get(new ResourceLocation("rvp_test", "locked_tank")).moddingLocked());
        // The vehicle is saved, removed and loaded back under the same UUID with the same parts.
        assertTrue(vehicle.m_213877_());
        // The respawned vehicle is found by its old UUID in the player's level, as a new object.
        AbstractVehicle respawned = (AbstractVehicle) host.player().m_9236_().m_8791_(uuid);
        assertNotSame(vehicle, respawned);
        assertEquals(List.of("turret", "launcher"), respawned.getPartUnits().stream().map(p -> p.getId()).toList());
    }

    @Test
    void playersBelowOperatorLevelTwoCannotRunIt() {
        ServerPlayer player = StandInHost.get().player();
        // Permission level 1 is below the level 2 the command needs.
        CommandSourceStack source = new CommandSourceStack(player, player.m_20182_(), player.m_284548_(), 1, "Low", player.getServer());
        // The dispatcher is called directly so its exception reaches the test. A source that fails
        // a node's requirement does not see that node, so parsing fails with
        // CommandSyntaxException.
        assertThrows(CommandSyntaxException.class, () -> StandInHost.get().server().m_129892_().m_82094_().execute("rvp reload", source));
    }
}
