/*
 * Names the chunk-loading behaviours a projectile can use: default or remote fire support.
 */
package org.zenmerio.rvp.weapon.core;

public enum RVP_ProjectileChunkLoadingPolicy {
    DEFAULT,
    REMOTE_FIRE_SUPPORT
}
