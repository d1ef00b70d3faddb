/*
 * Seven enum constants name mission states; no transitions are encoded here.
 */
package org.zenmerio.rvp.firesupport.server;

/** 火力支援任务状态。 */
public enum RVP_FireSupportMissionState {
    CALLING,
    STRIKING,
    CEASE_FIRE_PENDING,
    COMPLETED,
    CANCELLED,
    CEASED,
    FAILED
}
