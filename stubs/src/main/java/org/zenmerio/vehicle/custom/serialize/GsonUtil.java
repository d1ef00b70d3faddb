// Stand-in for the vehicle mod's GsonUtil (ywzj_vehicle): the shared Gson, reading ids as strings and vectors as [x, y, z].
package org.zenmerio.vehicle.custom.serialize;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class GsonUtil {
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ResourceLocation.class, (JsonDeserializer<ResourceLocation>) (json, type, context) -> {
                ResourceLocation id = ResourceLocation.m_135820_(json.getAsString());
                if (id == null) throw new JsonParseException("Invalid resource location: " + json);
                return id;
            })
            .registerTypeAdapter(ResourceLocation.class, (JsonSerializer<ResourceLocation>) (id, type, context) -> new JsonPrimitive(id.toString()))
            .registerTypeAdapter(Vec3.class, (JsonDeserializer<Vec3>) (json, type, context) -> {
                JsonArray array = json.getAsJsonArray();
                return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
            })
            .registerTypeAdapter(Vec3.class, (JsonSerializer<Vec3>) (v, type, context) -> {
                JsonArray array = new JsonArray();
                array.add(v.f_82479_);
                array.add(v.f_82480_);
                array.add(v.f_82481_);
                return array;
            })
            .create();
}
