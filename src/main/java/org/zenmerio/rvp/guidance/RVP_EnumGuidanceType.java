package org.zenmerio.rvp.guidance;

/**
 * Guidance source types; each selects a registered runtime guidance source.
 */
public enum RVP_EnumGuidanceType {
    NONE,
    IOG,
    MCLOS,
    SALH,
    SACLOS,
    LBR,
    LH,
    TV,
    HITL_TV,
    HITL_CLOS_TV,
    ATV,
    GPS,
    IR,
    AIR,
    ARH,
    SARH,
    ARM;
}
