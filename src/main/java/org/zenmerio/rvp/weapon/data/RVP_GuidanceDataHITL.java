/*
 * Adds the HITL keys to the shared guidance data, and Gson fills both levels from the same JSON
 * object. The remote-view getter never returns null: it builds a fresh default each time the field
 * is null.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

/**
 * guidance_data of HITL_TV and HITL_CLOS_TV weapons: how far the operator may look off the
 * missile's nose (degrees), how far from the operator the missile stays under control (blocks; left
 * out, only the server's cap limits it), and the remote view streamed around the missile.
 */
public class RVP_GuidanceDataHITL extends RVP_GuidanceData {
    @SerializedName("hitl_max_look_offset") private float hitlMaxLookOffset = 30.0f;
    /**
     * Double.MAX_VALUE means a missing key sets no limit of its own, since any finite distance
     * compares below it.
     */
    @SerializedName("hitl_max_control_dist") private double hitlMaxControlDist = Double.MAX_VALUE;
    @SerializedName("hitl_remote_view") private RVP_HitlRemoteViewData hitlRemoteView = new RVP_HitlRemoteViewData();

    public float getHitlMaxLookOffset() {
        return hitlMaxLookOffset;
    }

    public double getHitlMaxControlDist() {
        return hitlMaxControlDist;
    }

    public RVP_HitlRemoteViewData getHitlRemoteView() {
        return hitlRemoteView == null ? new RVP_HitlRemoteViewData() : hitlRemoteView;
    }
}
