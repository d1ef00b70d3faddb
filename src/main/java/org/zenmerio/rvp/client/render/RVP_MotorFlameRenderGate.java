/*
 * Picks which burning flag decides whether a motor flame draws: a remote visual clone uses the
 * snapshot flag, anything else uses the local flag.
 */
package org.zenmerio.rvp.client.render;

final class RVP_MotorFlameRenderGate {
    private RVP_MotorFlameRenderGate() {}

    static boolean shouldRender(boolean remoteVisualClone,
                                boolean localMotorBurning,
                                boolean remoteSnapshotMotorBurning) {
        return remoteVisualClone ? remoteSnapshotMotorBurning : localMotorBurning;
    }
}
