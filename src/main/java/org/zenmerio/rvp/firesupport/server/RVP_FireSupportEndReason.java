/*
 * Enum constants name the outcomes a fire support mission or request can end with, ranging from
 * NONE and request checks to losses, delivery failures and normal ends such as COMPLETED or
 * CEASED.
 */
package org.zenmerio.rvp.firesupport.server;

/**
 * 火力支援任务的终局原因集合。
 */
public enum RVP_FireSupportEndReason {
    /**
     * Declaration order fixes ordinal() and compareTo results, so inserting or reordering
     * constants shifts them.
     */
    NONE,
    INVALID_PACKET,
    STALE_REVISION,
    TERMINAL_NOT_HELD,
    TERMINAL_DUPLICATED,
    PROFILE_NOT_FOUND,
    PROFILE_AMBIGUOUS,
    SELECTION_NOT_FOUND,
    WEAPON_UNAVAILABLE,
    INVALID_TARGET,
    TARGET_OUT_OF_RANGE,
    INVALID_PARAMETERS,
    INVALID_SCHEDULE,
    PLAYER_MISSION_LIMIT,
    GLOBAL_MISSION_LIMIT,
    REQUEST_COOLDOWN,
    NONCE_CONFLICT,
    PLAYER_DIED,
    PLAYER_DISCONNECTED,
    TERMINAL_LOST,
    CEASE_FIRE_NOT_ALLOWED,
    CHUNK_LIMIT,
    CHUNK_TIMEOUT,
    DELIVERY_UNSUPPORTED,
    DELIVERY_FAILED,
    TRAJECTORY_UNREACHABLE,
    OUTSIDE_WORLD,
    COMPLETED,
    CEASED,
    USER_CANCELLED,
    AIRCRAFT_DESTROYED,
    AIRCRAFT_SPAWN_FAILED,
    AIRCRAFT_LOST;
}
