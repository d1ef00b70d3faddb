// Stand-in for the vehicle mod's VehicleFireEvent (ywzj_vehicle): posted around a vehicle weapon firing (Pre can be canceled).
package org.zenmerio.vehicle.api.event;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public class VehicleFireEvent extends Event {
    private final AbstractVehicle vehicle;
    private final AbstractVehicleWeapon<?> weapon;
    private final boolean clientSide;

    public VehicleFireEvent(AbstractVehicle vehicle, AbstractVehicleWeapon<?> weapon, boolean clientSide) {
        this.vehicle = vehicle;
        this.weapon = weapon;
        this.clientSide = clientSide;
    }

    public AbstractVehicle getVehicle() { return vehicle; }
    public AbstractVehicleWeapon<?> getWeapon() { return weapon; }
    public boolean isClientSide() { return clientSide; }

    /** Before the shot; canceling it stops the shot. */
    @Cancelable
    public static class Pre extends VehicleFireEvent {
        public Pre(AbstractVehicle vehicle, AbstractVehicleWeapon<?> weapon, boolean clientSide) {
            super(vehicle, weapon, clientSide);
        }
    }

    /** After the shot; carries the fire sound to play, which listeners may replace or clear. */
    public static class Post extends VehicleFireEvent {
        private SoundInstance sound;

        public Post(AbstractVehicle vehicle, AbstractVehicleWeapon<?> weapon, boolean clientSide, SoundInstance sound) {
            super(vehicle, weapon, clientSide);
            this.sound = sound;
        }

        public SoundInstance getSound() { return sound; }
        public void setSound(SoundInstance sound) { this.sound = sound; }
    }
}
