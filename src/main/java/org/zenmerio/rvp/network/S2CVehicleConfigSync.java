/*
 * Mirrors the server's vehicle JSON on the client: encode writes the map size, then each id with
 * its JSON text; decode rebuilds a map from those pairs. handle parses every text on the game
 * thread and passes the same parsed map to the extended config, hitbox factor, wing sweep and
 * supplement managers in turn.
 */
package org.zenmerio.rvp.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.rvp.config.RVP_VehicleSupplementListener;
import org.zenmerio.rvp.config.RVP_WingSweepConfigManager;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;

/**
 * Server -> client: the server's vehicle JSON by vehicle id, so the client's RVP vehicle configs
 * match the server's after a reload.
 */
public record S2CVehicleConfigSync(Map<ResourceLocation, String> vehicles) {
    /** Largest vehicle JSON sent, in characters. */
    private static final int MAX_JSON = 262144;

    public static void encode(S2CVehicleConfigSync msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.vehicles.size());
        msg.vehicles.forEach((id, json) -> {
            buf.m_130085_(id);
            buf.m_130072_(json, MAX_JSON);
        });
    }

    public static S2CVehicleConfigSync decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        Map<ResourceLocation, String> vehicles = new HashMap<>();
        // An id that appears twice in the stream keeps the later JSON, as HashMap.put replaces the
        // earlier value.
        for (int i = 0; i < size; i++) {
            vehicles.put(buf.m_130281_(), buf.m_130136_(MAX_JSON));
        }
        return new S2CVehicleConfigSync(vehicles);
    }

    public static void handle(S2CVehicleConfigSync msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Map<ResourceLocation, JsonElement> vehicles = new HashMap<>();
            // JsonParser.parseString throws on malformed text, and every text is parsed before any
            // manager runs, so one bad entry stops the whole apply and no manager sees a partial
            // map.
            msg.vehicles.forEach((id, json) -> vehicles.put(id, JsonParser.parseString(json)));
            RVP_VehicleExtendedConfigManager.INSTANCE.apply(vehicles);
            RVP_VehicleHitboxFactorManager.INSTANCE.apply(vehicles);
            RVP_WingSweepConfigManager.INSTANCE.apply(vehicles);
            RVP_VehicleSupplementListener.INSTANCE.applyFromJsonMap(vehicles, null);
        });
        ctx.get().setPacketHandled(true);
    }
}
