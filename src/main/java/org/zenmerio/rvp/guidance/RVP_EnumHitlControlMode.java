/*
 * Three control modes used by HITL guidance: VIEW, MOUSE and DESIGNATE.
 */
package org.zenmerio.rvp.guidance;

public enum RVP_EnumHitlControlMode {
    VIEW,

    MOUSE,

    DESIGNATE;
}
