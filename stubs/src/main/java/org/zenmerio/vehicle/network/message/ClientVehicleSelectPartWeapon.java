// Stand-in for the vehicle mod's ClientVehicleSelectPartWeapon (ywzj_vehicle): a client's weapon choice for one part.
package org.zenmerio.vehicle.network.message;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ClientVehicleSelectPartWeapon {
    public final int vehicleEntityId;
    public final int partUnitIndex;
    public final int weaponIndex;

    public ClientVehicleSelectPartWeapon(int vehicleEntityId, int partUnitIndex, int weaponIndex) {
        this.vehicleEntityId = vehicleEntityId;
        this.partUnitIndex = partUnitIndex;
        this.weaponIndex = weaponIndex;
    }

    public static void encode(ClientVehicleSelectPartWeapon message, FriendlyByteBuf buf) {
        buf.m_130130_(message.vehicleEntityId);
        buf.m_130130_(message.partUnitIndex);
        buf.m_130130_(message.weaponIndex);
    }

    public static ClientVehicleSelectPartWeapon decode(FriendlyByteBuf buf) {
        return new ClientVehicleSelectPartWeapon(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    /** Plain: choosing the weapon is the vehicle mod's game logic; the message is only received. */
    public static void handle(ClientVehicleSelectPartWeapon message, Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
    }
}
