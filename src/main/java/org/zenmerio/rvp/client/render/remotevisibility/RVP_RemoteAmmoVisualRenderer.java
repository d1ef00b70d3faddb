/*
 * Decides, entity by entity, whether a loaded projectile in the client level is being shown by a
 * remote visual clone instead. Each ownsLoadedEntity call also records its answer in a shared set
 * of entity ids, adding on true and removing on false, so the set follows the latest verdict per
 * entity. Stopping a trail and clearing the handover both drop ids from it.
 */
package org.zenmerio.rvp.client.render.remotevisibility;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.zenmerio.rvp.client.light.RVP_RocketTrailManager;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteAmmoVisualState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;

/**
 * Remote ammunition: projectiles the server reports beyond what the client has loaded are shown
 * by visual-only clones. While the server still reports a projectile, its loaded entity (if any)
 * is handed over to the clone, so it is not drawn twice.
 */
public final class RVP_RemoteAmmoVisualRenderer {
    /** Ids of loaded projectiles handed over to their remote clones. */
    private static final Set<Integer> HANDOVER = ConcurrentHashMap.newKeySet();

    private RVP_RemoteAmmoVisualRenderer() {
    }

    /** A clone the remote view made: it shows a projectile but is not one. */
    public static boolean isVisualOnlyRvpAmmo(Entity entity) {
        return entity instanceof RVP_BaseBullet bullet && bullet.isRemoteVisualClone();
    }

    /** True for a loaded real projectile the server still reports remotely. */
    public static boolean ownsLoadedEntity(Entity entity) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Clones are never owned; a real projectile is owned only while it sits in the current
        // client level and the remote ammo state lists its dimension and id.
        boolean owned = level != null && entity != null && entity.m_9236_() == level && !isVisualOnlyRvpAmmo(entity)
                && RVP_ClientRemoteAmmoVisualState.contains(level.m_46472_().m_135782_(), entity.m_19879_());
        // A null entity leaves the set untouched and is not owned.
        if (entity != null) {
            if (owned) {
                HANDOVER.add(entity.m_19879_());
            } else {
                HANDOVER.remove(entity.m_19879_());
            }
        }
        return owned;
    }

    /**
     * Empties the set of handed-over ids; later ownsLoadedEntity calls rebuild it.
     */
    public static void clearHandover() {
        HANDOVER.clear();
    }

    /** Ends the smoke trail of a projectile, unless its trail source now belongs to another flight. */
    public static void stopTrailSource(int entityId, UUID uuid) {
        // The UUID goes to the trail manager along with the id; the handover entry is dropped
        // whatever the manager decides.
        RVP_RocketTrailManager.INSTANCE.stop(entityId, uuid);
        HANDOVER.remove(entityId);
    }
}
