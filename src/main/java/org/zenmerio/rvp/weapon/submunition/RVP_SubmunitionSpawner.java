/*
 * Drives a round's submunition releases through two entry points. tickInFlight is called each tick
 * with a State kept for that round, and trigger is called when an event such as an impact happens.
 * Both read the round's RVP weapon data, fire release events through releaseEvent, and report
 * whether the parent round should be discarded. releaseEvent scatters every payload over the
 * release cloud. spawnPayload creates each child either as a registered entity type or as another
 * RVP projectile initialised from the parent's owner, weapon unit and target.
 */
package org.zenmerio.rvp.weapon.submunition;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileEntityFactory;
import org.zenmerio.rvp.weapon.data.RVP_EnumSubmunitionParentAction;
import org.zenmerio.rvp.weapon.data.RVP_EnumSubmunitionPayloadKind;
import org.zenmerio.rvp.weapon.data.RVP_EnumSubmunitionTrigger;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_SubmunitionData;
import org.zenmerio.rvp.weapon.data.RVP_SubmunitionPayloadData;
import org.zenmerio.rvp.weapon.data.RVP_SubmunitionReleaseData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.weapon.VehicleWeaponIndex;

/**
 * Releases a round's submunitions. In-flight releases fire their events on schedule (from launch,
 * or, with a GPS release distance, from when the round comes that close to its target point);
 * trigger releases fire all their events at once when the trigger happens. Each event spawns every
 * payload, spread at random over the release cloud, with the parent's horizontal velocity and the
 * configured impulse.
 */
public final class RVP_SubmunitionSpawner {
    private RVP_SubmunitionSpawner() {
    }

    /**
     * The RVP weapon data of a weapon id, or null.
     */
    @Nullable
    public static RVP_WeaponData loadWeaponData(@Nullable ResourceLocation weaponId) {
        if (weaponId == null) {
            return null;
        }
        // Gives null when the id is unknown or its data is not RVP weapon data.
        return CommonAssetsManager.vehicleWeaponManager().getIndex(weaponId)
                .map(VehicleWeaponIndex::data)
                .filter(RVP_WeaponData.class::isInstance)
                .map(RVP_WeaponData.class::cast)
                .orElse(null);
    }

    /**
     * Per-round progress of the in-flight releases.
     */
    public static final class State {
        /**
         * -1 means the release schedule has not started yet; it is set to the flight tick count
         * once the start condition holds.
         */
        private int startTick = -1;
        /**
         * Counts the events fired so far for each release, indexed like the release list; it is
         * sized when the schedule starts.
         */
        private int[] done = new int[0];
    }

    /**
     * Runs the in-flight releases due this tick. True when the parent is to be discarded.
     */
    public static boolean tickInFlight(RVP_BaseBullet parent, State state) {
        RVP_WeaponData data = parent.getRvpData();
        if (data == null || !parent.isSubmunitionAllowed()) {
            return false;
        }
        RVP_SubmunitionData submunitions = data.getSubmunitionData();
        List<RVP_SubmunitionReleaseData> releases = submunitions.getReleases();
        if (releases.isEmpty()) {
            return false;
        }
        // The schedule starts on the first tick the round may release. Without a GPS distance that
        // is immediately; otherwise it waits until a target exists and the round is within gps of
        // it. Elapsed ticks are counted from that moment.
        if (state.startTick < 0) {
            float gps = submunitions.getGPSReleaseMaxDistance();
            Vec3 target = parent.getTargetPos();
            if (gps > 0.0F && (target == null || parent.m_20182_().m_82554_(target) > gps)) {
                return false;
            }
            state.startTick = parent.getFlightTickCount();
            state.done = new int[releases.size()];
        }
        int elapsed = parent.getFlightTickCount() - state.startTick;
        boolean discard = false;
        for (int i = 0; i < releases.size(); i++) {
            RVP_SubmunitionReleaseData release = releases.get(i);
            if (!release.getTriggers().contains(RVP_EnumSubmunitionTrigger.IN_FLIGHT)) {
                continue;
            }
            int total = release.resolveReleaseEvents();
            int due = eventsDue(release, elapsed);
            // Releases with nothing new due are skipped, so their parent action is not checked
            // again this tick.
            if (state.done[i] >= Math.min(due, total)) {
                continue;
            }
            // first records whether this tick fires the release's first event, which is what
            // DISCARD_ON_FIRST_SPAWN checks.
            boolean first = state.done[i] == 0;
            // Catches up on every event now due, so several can fire in one tick; the total caps
            // the count.
            while (state.done[i] < Math.min(due, total)) {
                releaseEvent(parent, release, parent.m_20182_());
                state.done[i]++;
            }
            RVP_EnumSubmunitionParentAction action = release.getParentAction();
            // One release asking for a discard makes the whole call return true. Releases later in
            // the list still fire this tick.
            discard |= action == RVP_EnumSubmunitionParentAction.DISCARD_ON_FIRST_SPAWN && first
                    || action == RVP_EnumSubmunitionParentAction.DISCARD_ON_LAST_SPAWN && state.done[i] >= total;
        }
        return discard;
    }

    /**
     * Events due after the given ticks: none before the delay, then per_tick at the delay and per_tick
     * more every interval_tick + 1 ticks; an interval of 0 makes them all due at the delay.
     */
    static int eventsDue(RVP_SubmunitionReleaseData release, int elapsed) {
        if (elapsed < release.getDelayTick()) {
            return 0;
        }
        if (release.getIntervalTick() == 0) {
            return release.resolveReleaseEvents();
        }
        // With delay 5, interval 2, per_tick 3 and elapsed 11, this gives (11 - 5) / 3 + 1 = 3
        // batches, so 9 events; the caller caps this at the release's total.
        int batches = (elapsed - release.getDelayTick()) / (release.getIntervalTick() + 1) + 1;
        return batches * release.getPerTick();
    }

    /**
     * A trigger fired at the point: every release that has it (ON_ENTITY_HIT and ON_BLOCK_HIT also
     * count as ON_IMPACT) fires all its events. True when the parent is to be discarded.
     */
    public static boolean trigger(RVP_BaseBullet parent, RVP_EnumSubmunitionTrigger trigger, Vec3 point) {
        RVP_WeaponData data = parent.getRvpData();
        if (data == null || !parent.isSubmunitionAllowed()) {
            return false;
        }
        boolean discard = false;
        for (RVP_SubmunitionReleaseData release : data.getSubmunitionData().getReleases()) {
            // && binds tighter than ||, so an ON_IMPACT release fires on entity and block hits as
            // well as on its own trigger.
            boolean fires = release.getTriggers().contains(trigger)
                    || (trigger == RVP_EnumSubmunitionTrigger.ON_ENTITY_HIT || trigger == RVP_EnumSubmunitionTrigger.ON_BLOCK_HIT)
                    && release.getTriggers().contains(RVP_EnumSubmunitionTrigger.ON_IMPACT);
            if (!fires) {
                continue;
            }
            for (int i = 0; i < release.resolveReleaseEvents(); i++) {
                releaseEvent(parent, release, point);
            }
            // Any action other than CONTINUE discards here, first-spawn and last-spawn alike,
            // because every event fires at once.
            discard |= release.getParentAction() != RVP_EnumSubmunitionParentAction.CONTINUE;
        }
        return discard;
    }

    private static void releaseEvent(RVP_BaseBullet parent, RVP_SubmunitionReleaseData release, Vec3 center) {
        RandomSource random = parent.m_9236_().f_46441_;
        float horizontal = release.getCloudRadius().getHorizontal();
        float vertical = release.getCloudRadius().getVertical();
        for (RVP_SubmunitionPayloadData payload : release.getPayloads()) {
            for (int n = 0; n < Math.max(0, payload.getCount()); n++) {
                double angle = random.m_188500_() * Math.PI * 2.0D;
                // The square root of a uniform sample spreads points evenly over the disc's area
                // instead of crowding the centre. Height is uniform within plus or minus vertical.
                double radius = Math.sqrt(random.m_188500_()) * horizontal;
                Vec3 position = center.m_82520_(Math.cos(angle) * radius, (random.m_188500_() * 2.0D - 1.0D) * vertical,
                        Math.sin(angle) * radius);
                // Velocity is built in two steps by RVP_SubmunitionVelocityUtil: first the
                // parent's horizontal part for this payload, then the payload's configured
                // impulse, using the same random source.
                Vec3 velocity = RVP_SubmunitionVelocityUtil.applyConfiguredImpulse(
                        RVP_SubmunitionVelocityUtil.resolveParentHorizontalVelocity(parent.m_20184_(), payload), payload, random);
                spawnPayload(parent, payload, position, velocity);
            }
        }
    }

    /**
     * Spawns one payload: an RVP weapon's projectile launched like a fired round (owned by the
     * parent's shooter), or a plain entity of the named type.
     */
    @Nullable
    public static Entity spawnPayload(RVP_BaseBullet parent, RVP_SubmunitionPayloadData payload, Vec3 position, Vec3 velocity) {
        Level level = parent.m_9236_();
        ResourceLocation id = payload.resolveWeaponId(parent.getWeaponId());
        if (id == null) {
            return null;
        }
        if (payload.getKind() == RVP_EnumSubmunitionPayloadKind.ENTITY) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            Entity entity = type == null ? null : type.m_20615_(level);
            if (entity != null) {
                entity.m_146884_(position);
                entity.m_20256_(velocity);
                level.m_7967_(entity);
            }
            return entity;
        }
        // Projectile payloads need RVP weapon data for the id and a projectile from the factory
        // for its kind; if either is missing, the method returns null.
        RVP_WeaponData data = loadWeaponData(id);
        RVP_EnumWeaponKind kind = data == null ? null : data.getWeaponKind();
        RVP_BaseBullet child = data == null ? null : RVP_ProjectileEntityFactory.create(kind, null, level, data);
        if (child == null) {
            return null;
        }
        child.initFromWeapon(data, kind, parent.m_19749_(), parent.getShooterWeaponUnit(), position,
                RVP_BaseBullet.AimRot.of(velocity.m_82556_() > 1.0E-12D ? velocity : parent.m_20184_()), velocity);
        // The child inherits the parent's target, so a GPS distance on the child's own releases is
        // measured to the same point.
        child.setTargetPos(parent.getTargetPos());
        child.setSubmunitionAllowed(payload.isAllowSubmunition());
        child.setExplosionSuppressed(payload.isSuppressExplosion());
        if (payload.getDamageMultiplier() != null) {
            child.setDamageMultiplier(payload.getDamageMultiplier());
        }
        level.m_7967_(child);
        return child;
    }
}
