// Stand-in for the vehicle mod's RadarUnit (ywzj_vehicle): a turning radar holding detected contacts and a lock.
package org.zenmerio.vehicle.vehicle.part;

import java.util.HashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class RadarUnit extends RotatableUnit<PartUnitData> {
    protected boolean on;
    protected boolean uiHide;
    protected double maxScanDistance;
    protected Entity lockedEntity;
    protected final HashMap<Integer, DetectedObject> detectedEntities = new HashMap<>();

    public RadarUnit(int index, AbstractVehicle vehicle, PartUnitData data) {
        super(index, vehicle, data);
    }

    public boolean isOn() { return on; }
    public void toggle(boolean on) { this.on = on; }
    public boolean isUiHide() { return uiHide; }
    public double getMaxScanDistance() { return maxScanDistance; }
    /** Host side: the scan range the radar entry of the vehicle JSON gives. */
    public void setMaxScanDistance(double maxScanDistance) { this.maxScanDistance = maxScanDistance; }
    public Entity getLockedEntity() { return lockedEntity; }
    public void setLockedEntity(Entity lockedEntity) { this.lockedEntity = lockedEntity; }
    public HashMap<Integer, DetectedObject> getDetectedEntities() { return detectedEntities; }
    public Vec3 worldRadarPosition() { return worldPivotPosition(); }

    /** Records the entity as a contact at its current position. */
    public void detect(Entity entity) {
        if (entity != null) detectedEntities.put(entity.m_19879_(), new DetectedObject(entity));
    }

    public static class DetectedObject {
        public Entity entity;
        public Vec3 detectedPosition;

        public DetectedObject(Entity entity) {
            this.entity = entity;
            this.detectedPosition = entity.m_20182_();
        }
    }
}
