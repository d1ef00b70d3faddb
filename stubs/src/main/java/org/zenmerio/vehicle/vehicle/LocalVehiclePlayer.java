// Stand-in for the vehicle mod's LocalVehiclePlayer (ywzj_vehicle): the client player's vehicle, seat, view and camera state.
package org.zenmerio.vehicle.vehicle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.all.AllConfigs;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public class LocalVehiclePlayer {
    /** The stamina capacity before the config's multiplier. */
    public static final float STAMINA_CAPACITY = 100.0F;
    private static final double GRAVITY = 9.81D;
    public static LocalVehiclePlayer instance = new LocalVehiclePlayer();

    public AbstractVehicle vehicle;
    public AbstractVehicle.Seat seat;
    public ViewType viewType = ViewType.THIRD_PERSON;
    public final Map<Integer, ServerEntity> serverEntities = new HashMap<>();
    public final Map<Integer, Entity> missiles = new HashMap<>();
    public boolean thermalImaging;
    public float cameraAimRotX, cameraAimRotY, cameraAimRotZ;
    public float cameraAimRotXO, cameraAimRotYO, cameraAimRotZO;
    public boolean mouseTurnedAfterScope;
    public float playerLerpSteps;
    public float playerLerpXRot, playerLerpYRot;
    public float playerLocalXRot, playerLocalYRot;
    public boolean lostControl;
    /** Overload stamina, 0 up to STAMINA_CAPACITY times the config's capacity multiplier. */
    public float stamina = STAMINA_CAPACITY;
    public float currentG = 1.0F;
    public float displayG;
    public PartUnit<?> lookAtPartUnit;
    protected Vec3 scopeAimPos;
    protected Vec3 freeAimPos;
    private AbstractVehicle gVehicle;
    private Vec3 gLastPosition, gLastVelocity;

    public LocalPlayer getPlayer() { return Minecraft.m_91087_().f_91074_; }

    public boolean onVehicle() { return vehicle != null; }

    /** The weapon unit of the seat the player sits in. */
    public WeaponUnit getWeaponUnit() {
        PartUnit<?> part = seat == null ? null : seat.partUnit;
        return part instanceof WeaponUnit unit ? unit : null;
    }

    /** A new scope view starts with the mouse not yet turned in it. */
    public void switchViewType(ViewType viewType) {
        if (viewType == ViewType.SCOPE && this.viewType != ViewType.SCOPE) mouseTurnedAfterScope = false;
        this.viewType = viewType;
    }

    /** As the vehicle mod each client tick on a vehicle: the seat's station aims along the player's look (in the
     * scope view it keeps the aim the mouse gave it), and the aim points are where that aim meets the world
     * (within 1024 blocks). */
    public void tickAim() {
        WeaponUnit unit = getWeaponUnit();
        LocalPlayer player = getPlayer();
        if (vehicle == null || unit == null || player == null) return;
        Vec3 look = viewType == ViewType.SCOPE ? unit.worldVec(unit.getXAimRot(), unit.getYAimRot())
                : VectorUtil.rotToVec(player.m_146909_(), player.m_146908_());
        if (viewType != ViewType.SCOPE) {
            var local = unit.worldVecToLocalRot(look);
            unit.setXAimRot(local.f_82470_);
            unit.setYAimRot(local.f_82471_);
        }
        Vec3 eye = player.m_146892_();
        freeAimPos = scopeAimPos = VectorUtil.hitPosition(vehicle, eye, eye.m_82549_(look.m_82490_(1024.0D)));
    }

    /** As the vehicle mod each client tick: on a vehicle, the G the player feels is the vehicle's acceleration
     * (blocks a tick squared, times 400 for m/s²) against gravity, 1 at rest; with overload on, each tick above
     * 1 G spends (G - 1) stamina and each tick at or below it regains 1, within 0..capacity. The first tick aboard
     * takes the vehicle's own motion as the velocity before. Getting off, it is 1 again. */
    public void tickG() {
        if (vehicle == null) {
            if (gVehicle != null) currentG = 1.0F;
            gVehicle = null;
            return;
        }
        Vec3 position = vehicle.m_20182_();
        Vec3 velocity = gVehicle == vehicle && gLastPosition != null ? position.m_82546_(gLastPosition) : vehicle.m_20184_();
        Vec3 acceleration = gVehicle == vehicle && gLastVelocity != null ? velocity.m_82546_(gLastVelocity) : Vec3.f_82478_;
        gVehicle = vehicle;
        gLastPosition = position;
        gLastVelocity = velocity;
        currentG = (float) (acceleration.m_82490_(400.0D).m_82520_(0.0D, GRAVITY, 0.0D).m_82553_() / GRAVITY);
        if (AllConfigs.common.overload.get()) {
            float capacity = STAMINA_CAPACITY * AllConfigs.common.overloadCapacityMultiplier.get().floatValue();
            stamina = Mth.m_14036_(currentG > 1.0F ? stamina - (currentG - 1.0F) : stamina + 1.0F, 0.0F, capacity);
        }
    }

    /** Camera looks along the unit's current aim. */
    public void cameraAimWith(WeaponUnit unit) {
        if (unit == null) return;
        var rot = VectorUtil.vecToRot(unit.worldVec(unit.getXAimRot() + unit.xBarrelSelfRot, unit.getYAimRot() + unit.yBarrelSelfRot));
        cameraAimRotX = cameraAimRotXO = rot.f_82470_;
        cameraAimRotY = cameraAimRotYO = rot.f_82471_;
    }

    public Vec3 cameraDirection(float partialTick) {
        float pitch = cameraAimRotXO + (cameraAimRotX - cameraAimRotXO) * partialTick;
        float yaw = cameraAimRotYO + (cameraAimRotY - cameraAimRotYO) * partialTick;
        return VectorUtil.rotToVec(pitch, yaw);
    }

    /** The mouse's turn while riding comes here first (units of Entity.turn, 0.15 degrees each). In the scope view
     * it turns the seat's station (pitch within its limits) and is consumed; otherwise it is not, and turns the
     * player's look. */
    public boolean handlePlayerTurn(double yaw, double pitch) {
        WeaponUnit unit = getWeaponUnit();
        if (viewType != ViewType.SCOPE || unit == null) return false;
        unit.setXAimRot(Mth.m_14036_(unit.getXAimRot() + (float) (pitch * 0.15D), unit.getXRotMin(), unit.getXRotMax()));
        unit.setYAimRot(unit.getYAimRot() + (float) (yaw * 0.15D));
        unit.updateWorldAimVec();
        mouseTurnedAfterScope = true;
        return true;
    }

    /** Camera position for viewing from the part: its pivot in world space. */
    public Vec3 cameraPosition(PartUnit<?> part, float partialTick) {
        return part == null ? null : part.worldPosition(part.getPivotOffset(), partialTick);
    }

    public Vec3 scopeAimPos() { return scopeAimPos; }
    public Vec3 freeAimPos() { return freeAimPos; }

    /** View distance in blocks, from the client's render distance in chunks. */
    public static double renderDistance() {
        return Minecraft.m_91087_().f_91066_.m_193772_() * 16.0D;
    }

    public enum ViewType { THIRD_PERSON, OPERATOR, SCOPE }

    public static class ServerEntity {
        public Entity entity;
        public int updateTick;
    }
}
