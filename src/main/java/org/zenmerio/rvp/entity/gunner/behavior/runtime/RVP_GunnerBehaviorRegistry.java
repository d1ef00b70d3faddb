/*
 * Builds behaviour instances from a namespaced type. It checks the namespace, then passes the
 * path, instance id, priority and config on to the built-in factory. Any other namespace throws
 * rather than returning null.
 */
package org.zenmerio.rvp.entity.gunner.behavior.runtime;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfile;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_IGunnerBehavior;
import org.zenmerio.rvp.entity.gunner.behavior.builtin.RVP_BuiltinGunnerBehaviors;

/**
 * The behaviour catalogue: a type of the rvp namespace names one of the built-in behaviours by its
 * path; any other type is refused.
 */
public final class RVP_GunnerBehaviorRegistry {
    /**
     * The only namespace create() accepts.
     */
    public static final String BUILTIN_NAMESPACE = "rvp";

    /**
     * Static-only, never instantiated.
     */
    private RVP_GunnerBehaviorRegistry() {
    }

    /** Throws IllegalArgumentException for a type it does not know. */
    public static RVP_IGunnerBehavior create(ResourceLocation type, String instanceId, int priority, GunnerProfile config) {
        // A type in any other namespace throws; the exception message includes the full type.
        if (!BUILTIN_NAMESPACE.equals(type.m_135827_())) {
            throw new IllegalArgumentException("未知 Gunner 行为类型: " + type);
        }
        // Only the path is passed on, so a path the built-in factory does not know is refused
        // there.
        return RVP_BuiltinGunnerBehaviors.create(type.m_135815_(), instanceId, priority, config);
    }
}
