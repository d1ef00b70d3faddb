/*
 * A plain Gson target. Each field is filled from the JSON key in its annotation and stays null
 * when that key is absent; RVP_BaseDisplay reads these nulls and turns them into its defaults or a
 * bound fire sound.
 */
package org.zenmerio.rvp.client.resource.vehicle;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import org.zenmerio.rvp.config.RVP_DisplayFireSound;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplayPojo;

/**
 * The display JSON of an RVP weapon: the vehicle mod's keys plus the model backend, the fire
 * sound settings (its sounds come from "sounds": "fire" and "fire_far") and the bones drawn
 * without back-face culling.
 */
public class RVP_BaseDisplayPojo extends BaseDisplayPojo {
    @SerializedName("backend")
    public String backend;
    @SerializedName("fire_sound")
    public RVP_DisplayFireSound.Settings fireSound;
    @SerializedName("no_cull_bones")
    public List<String> noCullBones;
}
