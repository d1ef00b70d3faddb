// Stand-in for the vehicle mod's InputHandler (ywzj_vehicle): client input state and the shoot handler; each client
// tick in a vehicle, the seeker key toggles the station's seeker, the view key cycles the seat's view, the player
// feels the vehicle's G, the station aims along the look, a changed aim goes to the server and a held fire key fires;
// the thermal key switches a scoped thermal imager; the driver of a fixed-wing flies it with the movement keys and the look.
package org.zenmerio.vehicle.vehicle.control;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.network.Channel;
import org.zenmerio.vehicle.network.message.ClientVehicleAction;
import org.zenmerio.vehicle.network.message.ClientVehicleControl;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public class InputHandler {
    public static boolean freeCamera;
    private static boolean seekerKeyWasDown;
    /** The station whose aim was last sent to the server, and that aim. */
    private static WeaponUnit sentUnit;
    private static float sentXAimRot, sentYAimRot;
    private static boolean viewKeyWasDown;
    /** The driver's control last sent to the server. */
    private static ClientVehicleControl sentControl;

    /** As the vehicle mod's client tick (registered on the Forge bus as it starts). */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        if (event.phase != TickEvent.Phase.START) return;
        boolean seekerKeyDown = AllKeys.TOGGLE_SEEKER.m_90857_();
        WeaponUnit unit = local.getWeaponUnit();
        if (seekerKeyDown && !seekerKeyWasDown && local.vehicle != null && unit != null) {
            unit.toggleSeeker(!unit.isSeekerOn());
        }
        seekerKeyWasDown = seekerKeyDown;
        boolean viewKeyDown = AllKeys.SWITCH_VIEW.m_90857_();
        if (viewKeyDown && !viewKeyWasDown && local.vehicle != null) {
            local.switchViewType(nextView(local.viewType, unit));
        }
        viewKeyWasDown = viewKeyDown;
        local.tickG();
        if (local.vehicle == null) return;
        local.tickAim();
        handleControl(local.vehicle, local.getPlayer());
        handleShoot(local.vehicle, local.getPlayer());
    }

    /** The thermal key as it goes down: in the scope view of a station with a thermal imager, with no screen
     * open, thermal imaging switches on or off. */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        WeaponUnit unit = local.getWeaponUnit();
        if (event.getAction() == GLFW.GLFW_PRESS && AllKeys.TOGGLE_THERMAL_IMAGING.m_90832_(event.getKey(), event.getScanCode())
                && Minecraft.m_91087_().f_91080_ == null && local.vehicle != null
                && local.viewType == LocalVehiclePlayer.ViewType.SCOPE && unit != null && unit.withThermalImager()) {
            local.thermalImaging = !local.thermalImaging;
        }
    }

    /** The view key's cycle: third person, operator, then scope at a station with an optical sight. */
    private static LocalVehiclePlayer.ViewType nextView(LocalVehiclePlayer.ViewType view, WeaponUnit unit) {
        return switch (view) {
            case THIRD_PERSON -> LocalVehiclePlayer.ViewType.OPERATOR;
            case OPERATOR -> unit != null && unit.getOpticalSightType() != WeaponUnitData.OpticalSightType.NONE
                    ? LocalVehiclePlayer.ViewType.SCOPE : LocalVehiclePlayer.ViewType.THIRD_PERSON;
            case SCOPE -> LocalVehiclePlayer.ViewType.THIRD_PERSON;
        };
    }

    /** In the driver's seat of a fixed-wing: the forward and back movement keys held raise and lower its power,
     * and it steers toward the player's look; the control goes to the server each tick it changes. */
    public static void handleControl(AbstractVehicle vehicle, LocalPlayer player) {
        if (!(vehicle instanceof FixedWingVehicle) || vehicle.getDriver() != player) return;
        var options = Minecraft.m_91087_().f_91066_;
        ClientVehicleControl control = new ClientVehicleControl(vehicle.m_19879_(), options.f_92085_.m_90857_(),
                options.f_92087_.m_90857_(), player.m_146909_(), player.m_146908_());
        if (control.equals(sentControl)) return;
        sentControl = control;
        Channel.CHANNEL.sendToServer(control);
    }

    /** At a weapon station: while the main fire key is held, the client weapon's held tick (and its shot); the
     * station's aim goes to the server each tick it changes or the trigger is held, with the held trigger. */
    public static void handleShoot(AbstractVehicle vehicle, LocalPlayer player) {
        if (!(vehicle.getOwnOperatorUnit(player) instanceof WeaponUnit unit)) return;
        boolean shoot = AllKeys.MAIN_WEAPON_SHOOT.m_90857_();
        if (shoot) unit.triggerHeld(unit.getCurrentWeapon().orElse(null), player);
        if (!shoot && unit == sentUnit && unit.getXAimRot() == sentXAimRot && unit.getYAimRot() == sentYAimRot) return;
        ClientVehicleAction action = new ClientVehicleAction();
        action.vehicleEntityId = vehicle.m_19879_();
        action.partUnitIndex = unit.getIndex();
        action.xAimRot = sentXAimRot = unit.getXAimRot();
        action.yAimRot = sentYAimRot = unit.getYAimRot();
        action.shoot = shoot;
        sentUnit = unit;
        Channel.CHANNEL.sendToServer(action);
    }
}
