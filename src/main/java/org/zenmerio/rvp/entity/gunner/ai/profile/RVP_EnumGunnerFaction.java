/*
 * Lists the three sides a gunner profile can assign; the built-in profile uses ENEMY.
 */
package org.zenmerio.rvp.entity.gunner.ai.profile;

/**
 * The side an AI gunner's profile puts it on: ENEMY gunners fight FRIENDLY and TEAM ones, FRIENDLY
 * gunners fight ENEMY ones, TEAM gunners fight ENEMY and other teams.
 */
public enum RVP_EnumGunnerFaction {
    ENEMY,
    FRIENDLY,
    TEAM
}
