// Stand-in for the vehicle mod's WeaponUnit (ywzj_vehicle): a turret/station holding weapons, bolts, aim and lock
// state; a held trigger fires its weapons on each side, posting VehicleFireEvent as the vehicle mod does.
package org.zenmerio.vehicle.vehicle.part;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import net.minecraftforge.common.MinecraftForge;

import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.network.message.ClientVehicleAction;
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
        if (data != null) {
            stabilizer = data.stabilizer;
            thermalImager = data.thermalImager;
        }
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
    /** Host side: the optical sight the station's JSON names (optical_sight_type). */
    public void setOpticalSightType(WeaponUnitData.OpticalSightType opticalSightType) { this.opticalSightType = opticalSightType; }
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

    /** As the vehicle mod's server takes a station's input: the aim it sent (the aim point where that aim meets
     * the world), and a held trigger fires. */
    @Override
    public void onClientMessageReceived(ClientVehicleAction message, Player player) {
        setXAimRot(message.xAimRot);
        setYAimRot(message.yAimRot);
        Vec3 from = worldCurrentBoltPosition();
        weaponHitPos = org.zenmerio.vehicle.util.VectorUtil.hitPosition(vehicle, from, from.m_82549_(worldVec(xAimRot, yAimRot).m_82490_(1024.0D)));
        if (message.shoot) triggerHeld(getCurrentWeapon().orElse(null), player);
    }

    /** One tick of a held trigger on a weapon of this station, on the side the unit is on: the weapon's held
     * tick (doClientShoot: trigger, charge) tells whether a shot may go; then VehicleFireEvent.Pre (a cancel
     * stops it), the shot (on the client onClientFire, on the server shoot along the aim), the next bolt, and
     * VehicleFireEvent.Post, which on the client carries the fire sound played at the station. */
    public boolean triggerHeld(AbstractVehicleWeapon<?> weapon, LivingEntity shooter) {
        boolean client = vehicle.m_9236_().m_5776_();
        if (weapon == null || !weapon.doClientShoot() || MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Pre(vehicle, weapon, client))) {
            return false;
        }
        if (client) {
            weapon.onClientFire();
        } else if (!weapon.shoot(aimContexts(), shooter)) {
            return false;
        }
        countFire(1);
        Vec3 muzzle = worldPivotPosition();
        VehicleFireEvent.Post post = new VehicleFireEvent.Post(vehicle, weapon, client, !client || weapon.getFireSound() == null ? null
                : new SimpleSoundInstance(weapon.getFireSound(), SoundSource.NEUTRAL, 1.0F, 1.0F, SoundInstance.m_235150_(), muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_));
        MinecraftForge.EVENT_BUS.post(post);
        if (post.getSound() != null) Minecraft.m_91087_().m_91106_().m_120367_(post.getSound());
        return true;
    }

    /** Plain: HUD drawing of the weapon list; draws nothing. */
    public void renderTips(GuiGraphics graphics) { }

    @Override
    public void deserializeNBT(CompoundTag nbt) { }
}
