/*
 * Checks the anti-G enchantment, which turns G load into stamina for the local vehicle player. A
 * helper sets stamina and G by hand, runs one host tick and reads the stamina back. The jet test
 * instead lets real flight produce G and checks both the spend and the refund.
 * LocalVehiclePlayer.instance and the player's armour slots are shared by every test, so both are
 * reset after each one.
 */
package org.zenmerio.rvp.client.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Enchantments;
import org.zenmerio.vehicle.all.AllItems;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

import standin.StandInHost;

class RVP_AntiGSuitHandlerTest {
    /**
     * Empties the chest and legs slots and puts G back to 1, so a suit or load left by one test
     * can't change another test's stamina.
     */
    @AfterEach
    void undress() {
        var player = Minecraft.m_91087_().f_91074_;
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        LocalVehiclePlayer.instance.currentG = 1.0F;
    }

    /**
     * Puts a level-2 ANTI_G enchantment in the given slot, starts from 10 stamina at 5 G, runs one
     * tick and returns the stamina. The item is the modding tool, not armour, so only the
     * enchantment and the slot matter.
     */
    private static float staminaAfterATickAt5G(EquipmentSlot slot) {
        StandInHost host = StandInHost.get();
        ItemStack suit = new ItemStack(AllItems.MODDING_TOOL.get());
        suit.m_41663_(RVP_Enchantments.ANTI_G.get(), 2);
        Minecraft.m_91087_().f_91074_.m_8061_(slot, suit);
        LocalVehiclePlayer.instance.stamina = 10.0F;
        LocalVehiclePlayer.instance.currentG = 5.0F;
        host.tick(1);
        return LocalVehiclePlayer.instance.stamina;
    }

    @Test
    void theChestEnchantmentGivesBackStaminaUnderG() {
        // Level 2 at 5 G: 2 * 0.25 * (5 - 1) = 2 a tick.
        assertEquals(12.0F, staminaAfterATickAt5G(EquipmentSlot.CHEST), 1.0E-4F);
    }

    @Test
    void aHardTurnInAJetLoadsThePilotAndTheChestPieceGivesStaminaBack() {
        StandInHost host = StandInHost.get();
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        host.command("/tp @s 0.5 -60 0.5 0 0");
        AbstractVehicle jet = host.enterVehicle("rvp_test:jet");
        // Holds forward so the jet gets up to speed, then flies on for 10 ticks; straight, level
        // flight must read 1 G.
        host.pressKey("key.forward", 20);
        host.tick(10);
        assertEquals(1.0F, local.currentG, 1.0E-3F, "flying straight at full speed");
        host.command("/item replace entity @s armor.chest with minecraft:iron_chestplate{Enchantments:[{id:\"ywzj_rvp:anti_g\",lvl:2s}]}");
        // The first tick after the turn lets G build. Stamina is set to 50 only after it, so the
        // next tick's change is exactly one tick of spend and refund.
        host.turn(90.0D, 0.0D);
        host.tick(1);
        local.stamina = 50.0F;
        host.tick(1);
        // 2 blocks a tick turning 3 degrees a tick: about 4.4 G; the pilot spends G - 1, the suit gives back 2 * 0.25 of it.
        assertEquals(4.4F, local.currentG, 0.05F);
        // At 4.4 G the net loss is 0.5 * (4.4 - 1) = 1.7, leaving about 48.3.
        assertEquals(50.0F - 0.5F * (local.currentG - 1.0F), local.stamina, 1.0E-3F);
        host.leaveVehicle();
        host.tick(1);
        assertEquals(1.0F, local.currentG, "on foot");
        // The jet is removed so it doesn't stay in the shared level for later tests.
        jet.m_146870_();
    }

    @Test
    void boardingALoiteringUavTakesItsMotionAsTheVelocityBefore() {
        StandInHost host = StandInHost.get();
        host.command("/tp @s 0.5 -60 0.5 0 0");
        host.enterVehicle("rvp_test:glider_carrier");
        // Deploys the UAV from the carrier before the switch key has anything to switch to.
        host.pressKey("key.ywzj_rvp.deploy_deployable_uav");
        // Into the glider and back: it loiters, at about 2 blocks a tick after 40 ticks.
        host.pressKey("key.ywzj_rvp.switch_deployable_uav");
        host.pressKey("key.ywzj_rvp.switch_deployable_uav");
        host.tick(40);
        host.pressKey("key.ywzj_rvp.switch_deployable_uav");
        host.tick(2);
        // A reading near 1 G on boarding shows the UAV's motion was taken as the previous
        // velocity, not a jump from rest to about 2 blocks a tick.
        assertEquals(1.0F, LocalVehiclePlayer.instance.currentG, 0.05F);
        host.leaveVehicle();
        host.tick(1);
    }

    @Test
    void onAnotherPieceItDoesNothing() {
        // The same enchantment on the legs leaves stamina at 10, so only the chest slot counts.
        assertEquals(10.0F, staminaAfterATickAt5G(EquipmentSlot.LEGS), 1.0E-4F);
    }
}
