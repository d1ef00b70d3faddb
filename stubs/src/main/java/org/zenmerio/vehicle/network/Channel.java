// Stand-in for the vehicle mod's Channel (ywzj_vehicle): the vehicle mod's network channel and its messages.
package org.zenmerio.vehicle.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.zenmerio.vehicle.network.message.ClientVehicleAction;
import org.zenmerio.vehicle.network.message.ClientVehicleChangeDisplay;
import org.zenmerio.vehicle.network.message.ClientVehicleControl;
import org.zenmerio.vehicle.network.message.ClientVehicleSelectPartWeapon;
import org.zenmerio.vehicle.network.message.ServerSlicedPacket;

public class Channel {
    private static final String VERSION = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("ywzj_vehicle", "main"), () -> VERSION, VERSION::equals, VERSION::equals);

    static {
        int id = 0;
        CHANNEL.registerMessage(id++, ServerSlicedPacket.class, ServerSlicedPacket::encode, ServerSlicedPacket::decode, ServerSlicedPacket::handle);
        CHANNEL.registerMessage(id++, ClientVehicleAction.class, ClientVehicleAction::encode, ClientVehicleAction::decode, ClientVehicleAction::handle);
        CHANNEL.registerMessage(id++, ClientVehicleChangeDisplay.class, ClientVehicleChangeDisplay::encode, ClientVehicleChangeDisplay::decode, ClientVehicleChangeDisplay::handle);
        CHANNEL.registerMessage(id++, ClientVehicleSelectPartWeapon.class, ClientVehicleSelectPartWeapon::encode, ClientVehicleSelectPartWeapon::decode, ClientVehicleSelectPartWeapon::handle);
        CHANNEL.registerMessage(id++, ClientVehicleControl.class, ClientVehicleControl::encode, ClientVehicleControl::decode, ClientVehicleControl::handle);
    }
}
