// Stand-in for the vehicle mod's WeaponUnit (ywzj_vehicle): a turret/station holding weapons, bolts, aim and lock state.
package org.zenmerio.vehicle.vehicle.part;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;
import org.zenmerio.vehicle.vehicle.pojo.Bolt;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public class WeaponUnit extends RotatableUnit<WeaponUnitData> {
    public Vec3 weaponHitPos;
    public Vec3 weaponHitPosO;
    public List<AbstractVehicleWeapon<?>> weapons = new ArrayList<>();
    public List<AbstractVehicleWeapon<?>> secondaryWeapons = new ArrayList<>();
    public List<AbstractVehicleWeapon<?>> independentWeapons = new ArrayList<>();
    public boolean rotByAim;
    public boolean needPower;
    protected int currentWeaponIndex;
    protected int currentSecondaryWeaponIndex;
    protected List<Bolt> bolts = new ArrayList<>();
    protected int boltIndex;
    protected Vec3 focusLockPos;
    protected Entity lockedEntity;
    protected boolean seekerOn;
    protected float zoom = 1.0F;
    /** -1 when the unit's ammo is not limited by a shared capacity. */
    protected int ammoCapacity = -1;
    protected WeaponUnit parentWeaponUnit;
    protected List<WeaponUnit> subWeaponUnits = new ArrayList<>();
    protected List<RadarUnit> radarUnits = new ArrayList<>();
    protected WeaponUnitData.FiringMode firingMode;
    protected WeaponUnitData.FireControlSensorType fireControlSensorType;
    protected WeaponUnitData.OpticalSightType opticalSightType = WeaponUnitData.OpticalSightType.NONE;
    protected boolean stabilizer, thermalImager, focusLocker, seat, interactive;

    public WeaponUnit(int index, AbstractVehicle vehicle, WeaponUnitData data) {
        super(index, vehicle, data);
        if (data != null && data.getBolts() != null) bolts.addAll(data.getBolts());
    }

    /** Plain: the mod builds the weapon lists here; the stand-in keeps the lists it already holds. */
    public void combineAndInit(Map<String, PartUnit<?>> partUnitsView, AbstractVehicle vehicle) { }

    public List<AbstractVehicleWeapon<?>> getIndexedWeapons() { return weapons; }
    public int getCurrentWeaponIndex() { return currentWeaponIndex; }

    public Optional<AbstractVehicleWeapon<?>> getCurrentWeapon() {
        return currentWeaponIndex >= 0 && currentWeaponIndex < weapons.size()
                ? Optional.ofNullable(weapons.get(currentWeaponIndex)) : Optional.empty();
    }

    public Optional<AbstractVehicleWeapon<?>> getCurrentSecondaryWeapon() {
        return currentSecondaryWeaponIndex >= 0 && currentSecondaryWeaponIndex < secondaryWeapons.size()
                ? Optional.ofNullable(secondaryWeapons.get(currentSecondaryWeaponIndex)) : Optional.empty();
    }

    /** The weapon shown for a slot; plain: the weapon itself. */
    public AbstractVehicleWeapon<?> proxyWeapon(AbstractVehicleWeapon<?> weapon) { return weapon; }

    public WeaponUnitData.FiringMode getFiringMode() { return firingMode; }
    /** Host side: the firing mode the station's JSON names (firing_mode). */
    public void setFiringMode(WeaponUnitData.FiringMode firingMode) { this.firingMode = firingMode; }
    public WeaponUnitData.FireControlSensorType getFireControlSensorType() { return fireControlSensorType; }
    public WeaponUnitData.OpticalSightType getOpticalSightType() { return opticalSightType; }
    public boolean withStabilizer() { return stabilizer; }
    public boolean withThermalImager() { return thermalImager; }
    public boolean withFocusLocker() { return focusLocker; }
    public boolean isSeat() { return seat; }
    public boolean isInteractive() { return interactive; }
    public float getZoom() { return zoom; }
    public int getAmmoCapacity() { return ammoCapacity; }

    public Vec3 getFocusLockPos() { return focusLockPos; }
    public void setFocusLockPos(Vec3 focusLockPos) { this.focusLockPos = focusLockPos; }
    public Entity getLockedEntity() { return lockedEntity; }
    public void setLockedEntity(Entity lockedEntity) { this.lockedEntity = lockedEntity; }
    public boolean isSeekerOn() { return seekerOn; }

    public void toggleSeeker(Boolean on) {
        seekerOn = on != null && on;
        setLockedEntity(null);
    }

    public List<Bolt> getBolts() { return bolts; }
    public Bolt getCurrentBolt() { return bolts.isEmpty() ? null : bolts.get(Math.floorMod(boltIndex, bolts.size())); }
    public void countFire(int count) { boltIndex = bolts.isEmpty() ? 0 : Math.floorMod(boltIndex + count, bolts.size()); }

    public Vec3 worldCurrentBoltPosition() {
        Bolt bolt = getCurrentBolt();
        return bolt == null || bolt.offset == null ? worldPivotPosition() : worldPosition(bolt.offset, 1.0F);
    }

    public AimContext aimContext() {
        AimContext context = new AimContext();
        context.from = worldCurrentBoltPosition();
        context.position = weaponHitPos;
        context.direction = worldRot(xRot + xBarrelSelfRot, yRot + yBarrelSelfRot);
        return context;
    }

    public List<AimContext> aimContexts() { return List.of(aimContext()); }

    public Vec3 worldOpticalSightPosition(float partialTick) {
        Vec3 offset = data == null ? null : data.getOpticalSightOffset();
        return worldPosition(offset == null ? getPivotOffset() : offset, partialTick);
    }

    public Vec3 worldOwnerViewPosition(float partialTick) {
        Vec3 offset = data == null ? null : data.getOperatorViewOffset();
        return worldPosition(offset == null ? getPivotOffset() : getPivotOffset().m_82549_(offset), partialTick);
    }

    public RadarUnit getMainRadarUnit() { return radarUnits.isEmpty() ? null : radarUnits.get(0); }
    public List<RadarUnit> getRadarUnits() { return radarUnits; }
    public WeaponUnit getParentWeaponUnit() { return parentWeaponUnit; }
    public WeaponUnit getRootParentWeaponUnit() { return parentWeaponUnit == null ? this : parentWeaponUnit.getRootParentWeaponUnit(); }
    public List<WeaponUnit> getSubWeaponUnits() { return subWeaponUnits; }

    /** Plain: HUD drawing of the weapon list; draws nothing. */
    public void renderTips(GuiGraphics graphics) { }

    @Override
    public void deserializeNBT(CompoundTag nbt) { }
}
