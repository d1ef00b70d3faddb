package org.zenmerio.rvp.guidance.trajectorymath.virtualguidance;

/**
 * Preset (pre-planned) guidance attached to a virtual guidance input; null in
 * the input means none. No caller reads a member yet, so it carries none.
 */
public record RVP_VirtualPresetGuidance() {
}
