// Stand-in for the vehicle mod's RemoteTickEntity (ywzj_vehicle): an entity updated from server-sent data.
package org.zenmerio.vehicle.api.entity;

import net.minecraft.nbt.CompoundTag;

public interface RemoteTickEntity {
    void readData(CompoundTag data);
}
