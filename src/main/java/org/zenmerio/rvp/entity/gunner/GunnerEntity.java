/*
 * A mob whose server-side tick counts down a settle timer and then runs its GunnerBrain; removal
 * from the level first makes the brain leave its vehicle. It holds state that the brain and the
 * behaviours read and write: the profile id, owner UUID, home position, tracked target, behaviour
 * runtime and ammo-switch counters. Only the profile, owner and home position are saved and
 * loaded, so the target, counters, settle timer and runtime start fresh after a reload.
 */
package org.zenmerio.rvp.entity.gunner;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.ai.GunnerBrain;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfile;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfileManager;
import org.zenmerio.rvp.entity.gunner.ai.profile.RVP_EnumGunnerFaction;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_GunnerBehaviorRuntime;

/**
 * The AI gunner: a crew member that, seated in a vehicle, fights and drives it by its profile
 * (see GunnerBrain). It saves its profile id, its owner and its home point; a gunner is never
 * hostile to its owner.
 */
public class GunnerEntity extends PathfinderMob {
    /** Ticks the gunner waits after an ammo change before it fires again. */
    public static final int RELOAD_SETTLE_TICKS = 20;

    /**
     * setProfileId stores the id already normalised; getProfile normalises it again, so the
     * default value also resolves.
     */
    private String profileId = GunnerProfileManager.DEFAULT_PROFILE_ID;
    @Nullable
    private UUID owner;
    @Nullable
    private Vec3 homePos;
    @Nullable
    private Entity trackedTarget;
    private final RVP_GunnerBehaviorRuntime behaviorRuntime = new RVP_GunnerBehaviorRuntime();
    /**
     * The brain only keeps this reference when it is built and reaches the runtime later through
     * getBehaviorRuntime.
     */
    private final GunnerBrain brain = new GunnerBrain(this);
    /**
     * Plain storage for callers: nothing in this class reads or resets these counters, and they
     * are not saved.
     */
    private int ammoSwitchWeaponKey;
    private int ammoSwitchShotCount;
    private int ammoSwitchShotThreshold;
    private int reloadSettleTicks;

    public GunnerEntity(EntityType<? extends GunnerEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client copies run only the base tick. The countdown comes before the brain, so a reset
        // made during a brain tick leaves isReloadSettling true for the next 19 brain ticks; on
        // the 20th the counter reaches zero before the brain runs.
        if (!m_9236_().m_5776_()) {
            if (this.reloadSettleTicks > 0) {
                this.reloadSettleTicks--;
            }
            this.brain.tick();
        }
    }

    /** Removed from its level (killed, discarded, unloaded): it gives up its vehicle first. */
    @Override
    public void m_142467_(RemovalReason reason) {
        // Runs before the base removal, and only on the server, so the brain still sees the
        // gunner's vehicle state when it lets go.
        if (m_9236_() != null && !m_9236_().m_5776_()) {
            this.brain.leave();
        }
        super.m_142467_(reason);
    }

    public String getProfileId() {
        return this.profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = GunnerProfileManager.INSTANCE.normalizeProfileId(profileId);
    }

    public GunnerProfile getProfile() {
        GunnerProfileManager manager = GunnerProfileManager.INSTANCE;
        return manager.getProfile(manager.normalizeProfileId(this.profileId));
    }

    public RVP_EnumGunnerFaction getProfileFaction() {
        return getProfile().getFaction();
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    public boolean isOwnedBy(@Nullable Entity entity) {
        // A gunner with no owner is owned by nobody, and a null entity never matches.
        return entity != null && this.owner != null && this.owner.equals(entity.m_20148_());
    }

    /** Where the gunner's patrols and returns centre: where it first boarded, unless set. */
    @Nullable
    public Vec3 getHomePos() {
        return this.homePos;
    }

    public void setHomePos(@Nullable Vec3 homePos) {
        this.homePos = homePos;
    }

    /** The target it works on, while alive and in its level. */
    @Nullable
    public Entity getTrackedTarget() {
        Entity target = this.trackedTarget;
        // Returns null for a dead target or one in another level, but the stored reference is kept
        // until it is replaced.
        return target != null && target.m_6084_() && target.m_9236_() == m_9236_() ? target : null;
    }

    public void setTrackedTarget(@Nullable Entity target) {
        this.trackedTarget = target;
    }

    public RVP_GunnerBehaviorRuntime getBehaviorRuntime() {
        return this.behaviorRuntime;
    }

    public int getAmmoSwitchWeaponKey() {
        return this.ammoSwitchWeaponKey;
    }

    public void setAmmoSwitchWeaponKey(int key) {
        this.ammoSwitchWeaponKey = key;
    }

    public int getAmmoSwitchShotCount() {
        return this.ammoSwitchShotCount;
    }

    public void setAmmoSwitchShotCount(int count) {
        this.ammoSwitchShotCount = count;
    }

    public int getAmmoSwitchShotThreshold() {
        return this.ammoSwitchShotThreshold;
    }

    public void setAmmoSwitchShotThreshold(int threshold) {
        this.ammoSwitchShotThreshold = threshold;
    }

    /** Starts the settle wait again, as after an ammo change. */
    public void resetReloadSettle() {
        // The timer is set rather than added to, so repeated resets do not stack.
        this.reloadSettleTicks = RELOAD_SETTLE_TICKS;
    }

    public boolean isReloadSettling() {
        return this.reloadSettleTicks > 0;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Profile", this.profileId);
        if (this.owner != null) {
            // The owner is written only when set; on load a missing tag clears it, so a loaded
            // gunner keeps no owner from before.
            tag.m_128362_("Owner", this.owner);
        }
        if (this.homePos != null) {
            tag.m_128347_("HomeX", this.homePos.f_82479_);
            tag.m_128347_("HomeY", this.homePos.f_82480_);
            tag.m_128347_("HomeZ", this.homePos.f_82481_);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A save without a Profile tag keeps the default id.
        if (tag.m_128441_("Profile")) {
            setProfileId(tag.m_128461_("Profile"));
        }
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // HomeX alone decides whether a home is loaded; HomeY and HomeZ are read as they are.
        this.homePos = tag.m_128441_("HomeX")
                ? new Vec3(tag.m_128459_("HomeX"), tag.m_128459_("HomeY"), tag.m_128459_("HomeZ")) : null;
    }
}
