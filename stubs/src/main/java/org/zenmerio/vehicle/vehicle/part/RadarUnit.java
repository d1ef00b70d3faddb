// Stand-in for the vehicle mod's RadarUnit (ywzj_vehicle): a turning radar holding detected contacts and a lock;
// one that is on detects the entities within its scan distance each tick.
package org.zenmerio.vehicle.vehicle.part;

import java.util.HashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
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

    /** As the vehicle mod's radar each tick, on the side the vehicle is on: it turns; then, when on, the entities
     * whose centre lies within its scan distance of the radar are its contacts, at their current position (a rider
     * is seen as its vehicle; its own vehicle aside), and a contact of its level that left that distance or was
     * removed drops out. Contacts the mod holds of entities outside the level stay. */
    @Override
    public void tick() {
        super.tick();
        if (!on || vehicle == null || vehicle.m_9236_() == null) return;
        Vec3 at = worldRadarPosition();
        detectedEntities.values().removeIf(contact -> contact.entity == null || contact.entity.m_213877_()
                || vehicle.m_9236_().m_6815_(contact.entity.m_19879_()) == contact.entity && !withinRange(contact.entity, at));
        for (Entity entity : vehicle.m_9236_().m_6249_(vehicle, new AABB(at, at).m_82400_(maxScanDistance),
                e -> !e.m_20159_() && withinRange(e, at))) {
            detect(entity);
        }
    }

    private boolean withinRange(Entity entity, Vec3 at) {
        return entity.m_6084_() && entity.m_20191_().m_82399_().m_82554_(at) <= maxScanDistance;
    }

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
