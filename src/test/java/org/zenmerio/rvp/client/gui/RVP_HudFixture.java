/*
 * Test helper shared by the HUD tests. It seats the client player in a vehicle station, adds RVP
 * weapons parsed from JSON, and renders a registered RVP overlay into a GuiGraphics subclass that
 * records each string and fill. The seat overloads chain from vehicle id to vehicle to unit. leave
 * undoes what seat sets on the player and on LocalVehiclePlayer.instance, and tests call it after
 * each case because that state is static.
 */
package org.zenmerio.rvp.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.NoneVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import standin.StandInHost;

/** The client player seated in a vehicle of the client level, and a GUI context that keeps what is written. */
final class RVP_HudFixture {
    /**
     * One drawn string with its position and ARGB colour. Being a record it compares by value, so
     * tests assert whole lists of Text.
     */
    record Text(String text, int x, int y, int color) {
    }

    /** Draws nothing, as the stand-in, but keeps each string drawn. */
    static final class Graphics extends GuiGraphics {
        /**
         * Kept in draw order and read by tests after a single render.
         */
        final List<Text> texts = new ArrayList<>();
        /**
         * Each fill is x0, y0, x1, y1 and colour in that order, compared as a plain list.
         */
        final List<List<Integer>> fills = new ArrayList<>();

        Graphics() {
            // A 256-byte buffer backs the immediate buffer source the superclass constructor
            // requires.
            super(Minecraft.m_91087_(), MultiBufferSource.m_109898_(new BufferBuilder(256)));
        }

        @Override
        public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
            // The string is recorded before the super call, so it is kept whatever the base
            // drawing does.
            texts.add(new Text(text, x, y, color));
            return super.m_280056_(font, text, x, y, color, shadow);
        }

        @Override
        public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
            // Components are flattened with getString, which is how the tests' expected strings
            // such as overlay.ywzj_rvp.heat[25] are formed.
            texts.add(new Text(text.getString(), x, y, color));
            return super.m_280614_(font, text, x, y, color, shadow);
        }

        @Override
        public void m_280509_(int x0, int y0, int x1, int y1, int color) {
            // Fills are only recorded and never passed to super.
            fills.add(List.of(x0, y0, x1, y1, color));
        }

        List<String> strings() {
            return texts.stream().map(Text::text).toList();
        }
    }

    private RVP_HudFixture() {
    }

    static IGuiOverlay overlay(String id) {
        // Finds the overlay by its ywzj_rvp id among those the host registered. orElseThrow fails
        // at once for an unknown id.
        return StandInHost.get().guiOverlays().stream().filter(o -> o.id().equals(new ResourceLocation("ywzj_rvp", id)))
                .findFirst().orElseThrow().overlay();
    }

    static Graphics render(String id) {
        Graphics graphics = new Graphics();
        // Renders once at partial tick 1.0 with the graphics' own GUI width and height. The first
        // argument is null, so an overlay that reads it would fail here.
        overlay(id).render(null, graphics, 1.0F, graphics.m_280182_(), graphics.m_280206_());
        return graphics;
    }

    /** A vehicle of the given id at the origin of the client level, the player in its station unitId. */
    static WeaponUnit seat(String vehicleId, String unitId) {
        // Called for its effect of readying the host before the client level is used.
        StandInHost.get();
        AbstractVehicle vehicle = new NoneVehicle(EntityType.f_147036_, Minecraft.m_91087_().f_91073_);
        vehicle.setVehicleId(new ResourceLocation(vehicleId));
        return seat(vehicle, unitId);
    }

    /** The given vehicle put in the client level, the player in its station unitId. */
    static WeaponUnit seat(AbstractVehicle vehicle, String unitId) {
        WeaponUnitData data = new WeaponUnitData();
        // A fresh WeaponUnitData with only its id set, put at unit index 0.
        data.id = unitId;
        return seat(vehicle, new WeaponUnit(0, vehicle, data));
    }

    /** The given vehicle put in the client level, the player in the given station of it. */
    static WeaponUnit seat(AbstractVehicle vehicle, WeaponUnit unit) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91073_.m_7967_(vehicle);
        vehicle.getPartUnits().add(unit);
        AbstractVehicle.Seat seat = new AbstractVehicle.Seat();
        // The seat holds index 0 and the local player's id. The same seat object goes on
        // LocalVehiclePlayer.instance, so client code and the vehicle agree on it.
        seat.seatIndex = 0;
        seat.partUnit = unit;
        seat.passengerId = mc.f_91074_.m_19879_();
        vehicle.seats.add(seat);
        mc.f_91074_.startRiding(vehicle);
        LocalVehiclePlayer.instance.vehicle = vehicle;
        LocalVehiclePlayer.instance.seat = seat;
        return unit;
    }

    static void leave() {
        Minecraft mc = Minecraft.m_91087_();
        // Dismounts the player and clears the local vehicle and seat. The vehicle itself stays in
        // the level.
        mc.f_91074_.m_8127_();
        LocalVehiclePlayer.instance.vehicle = null;
        LocalVehiclePlayer.instance.seat = null;
    }

    /** An RVP weapon of the kind and slot index, built from weapon JSON, added to the station's weapon list. */
    static RVP_WeaponBase weapon(WeaponUnit unit, int index, RVP_EnumWeaponKind kind, String json) {
        RVP_WeaponData data = RVP_WeaponData.parse(JsonParser.parseString(json).getAsJsonObject(), kind);
        // The weapon id is rvp_test plus the lower-case kind name, for example
        // rvp_test:machinegun, so two weapons of one kind on a station share it.
        data.weaponId = new ResourceLocation("rvp_test", kind.name().toLowerCase(java.util.Locale.ROOT));
        RVP_WeaponBase weapon = new RVP_WeaponBase(unit.getVehicle(), unit, index, data, data.weaponId.toString());
        unit.weapons.add(weapon);
        return weapon;
    }
}
