/*
 * Holds detonate_data as Gson reads it. The explosion may be null, and the potion entries are
 * filtered on each call so callers see only non-null, active ones. hasPotionCloud builds on that
 * filtered list, so a list holding only inactive entries yields no cloud.
 */
package org.zenmerio.rvp.weapon.data;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * detonate_data: the blast and the extra effects of a detonation: setting entities alight, a
 * lightning strike, and a cloud of potion effects.
 */
public class RVP_DetonateData {
    @SerializedName("explosion_data") private RVP_Explosion explosionData;
    @SerializedName("ignite_entity") private boolean igniteEntity;
    @SerializedName("lightning") private boolean lightning;
    @SerializedName("potion_effects") private List<RVP_PotionEffectEntry> potionEffects = new ArrayList<>();

    @Nullable public RVP_Explosion getExplosionData() { return explosionData; }
    public boolean hasIgniteEntity() { return igniteEntity; }
    public boolean hasLightning() { return lightning; }

    /** The entries that name an effect; inactive ones are left out. */
    public List<RVP_PotionEffectEntry> getPotionEffects() {
        // Each call builds a new unmodifiable list through Stream.toList, so edits to it never
        // reach the stored entries.
        return potionEffects == null ? List.of() : potionEffects.stream().filter(e -> e != null && e.isActive()).toList();
    }

    public boolean hasPotionCloud() {
        return !getPotionEffects().isEmpty();
    }
}
