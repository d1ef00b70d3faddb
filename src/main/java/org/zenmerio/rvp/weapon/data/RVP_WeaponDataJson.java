/*
 * Turns weapon JSON into RVP_WeaponData and makes every failure name the key it came from. read
 * re-reads the object from text through a streaming reader whose path marks where parsing stopped.
 * guidance_data is read a second time on its own reader, and a failure there travels up as a
 * KeyedException carrying that inner path, which read joins to the outer one. StrictEnumFactory
 * reads enum names strictly, and GuidanceDataFactory picks the guidance data class from
 * guidance_type before reading.
 */
package org.zenmerio.rvp.weapon.data;

import java.io.IOException;
import java.io.StringReader;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;

/**
 * Reads weapon JSON into RVP_WeaponData. A value of the wrong type (or an unknown enum name) is
 * refused with a JsonParseException naming the key, e.g. "fire_data.charge_tick".
 */
public final class RVP_WeaponDataJson {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private RVP_WeaponDataJson() {
    }

    public static <T> T read(Gson gson, JsonObject json, Class<T> type) {
        // Reading a stream rather than the tree lets reader.getPath() report the position where a
        // failure happened.
        JsonReader reader = new JsonReader(new StringReader(json.toString()));
        try {
            return gson.getAdapter(type).read(reader);
        } catch (KeyedException e) {
            // Thrown from a nested object read on its own reader: its path continues this one.
            throw new JsonParseException("Bad value for key '" + key(reader.getPath(), e.innerPath) + "': " + e.getMessage(), e.getCause());
        } catch (JsonParseException | IllegalStateException | NumberFormatException | IOException e) {
            // Every other failure, IOException included, becomes a JsonParseException keyed by the
            // outer path alone, which an inner "$" leaves unchanged in key.
            throw new JsonParseException("Bad value for key '" + key(reader.getPath(), "$") + "': " + e.getMessage(), e);
        }
    }

    /** "$.guidance_data" and "$.seeker_lock_dwell_tick" give guidance_data.seeker_lock_dwell_tick. */
    private static String key(String outer, String inner) {
        // Joining drops the inner root: "$.fire_data" with "$.charge_tick" gives
        // "$.fire_data.charge_tick", which becomes "fire_data.charge_tick". If both paths are "$",
        // the result is an empty key.
        String path = outer + inner.substring(1);
        return path.startsWith("$.") ? path.substring(2) : path.substring(1);
    }

    private static final class KeyedException extends JsonParseException {
        final String innerPath;

        KeyedException(String innerPath, Throwable cause) {
            // Copies the cause's message, so the key that read reports sits in front of the
            // original text.
            super(cause.getMessage(), cause);
            this.innerPath = innerPath;
        }
    }

    /**
     * Enum names are matched case-insensitively; anything else than a known name is refused.
     */
    public static final class StrictEnumFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            Class<? super T> raw = typeToken.getRawType();
            // Returning null declines the type, so Gson moves on to other adapters for anything
            // that is not an enum.
            if (!raw.isEnum()) {
                return null;
            }
            return (TypeAdapter<T>) new TypeAdapter<Enum>() {
                @Override
                public void write(JsonWriter out, Enum value) throws IOException {
                    if (value == null) out.nullValue();
                    else out.value(value.name());
                }

                @Override
                public Enum read(JsonReader in) throws IOException {
                    // A JSON null leaves the field null.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // Numbers, booleans, arrays and objects are refused; only a string can name a
                    // constant.
                    if (in.peek() != JsonToken.STRING) {
                        throw new JsonParseException("expected a name but was " + in.peek());
                    }
                    // Spaces are trimmed and case is ignored, so " ir " matches IR; the first
                    // matching constant in declaration order wins.
                    String name = in.nextString().trim();
                    for (Object constant : raw.getEnumConstants()) {
                        if (((Enum) constant).name().equalsIgnoreCase(name)) {
                            return (Enum) constant;
                        }
                    }
                    throw new JsonParseException("unknown value '" + name + "'");
                }
            };
        }
    }

    /**
     * guidance_data is read as the class its guidance_type needs: IR and AIR carry the IR seeker
     * dwell keys, HITL_TV and HITL_CLOS_TV the HITL keys.
     */
    public static final class GuidanceDataFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Answers only for RVP_GuidanceData itself; any other type, subclasses included, gets
            // null, so this factory declines it.
            if (typeToken.getRawType() != RVP_GuidanceData.class) {
                return null;
            }
            return (TypeAdapter<T>) new TypeAdapter<RVP_GuidanceData>() {
                @Override
                public void write(JsonWriter out, RVP_GuidanceData value) throws IOException {
                    // Writes null for every value.
                    out.nullValue();
                }

                @Override
                public RVP_GuidanceData read(JsonReader in) throws IOException {
                    // The whole object is parsed first, so guidance_type can be seen before the
                    // class is chosen, wherever it stands among the keys.
                    JsonElement element = JsonParser.parseReader(in);
                    if (element.isJsonNull()) {
                        return null;
                    }
                    if (!element.isJsonObject()) {
                        throw new JsonParseException("expected an object but was " + element);
                    }
                    // The copy starts its own path at "$", so the paths caught below are relative
                    // to guidance_data.
                    JsonReader inner = new JsonReader(new StringReader(element.toString()));
                    try {
                        RVP_EnumGuidanceType type = typeOf(gson, element.getAsJsonObject());
                        // A missing or null guidance_type reads as NONE and gives the base class;
                        // for example, "AIR" gives RVP_GuidanceDataIR.
                        Class<? extends RVP_GuidanceData> dataClass = switch (type == null ? RVP_EnumGuidanceType.NONE : type) {
                            case IR, AIR -> RVP_GuidanceDataIR.class;
                            case HITL_TV, HITL_CLOS_TV -> RVP_GuidanceDataHITL.class;
                            default -> RVP_GuidanceData.class;
                        };
                        return gson.getAdapter(dataClass).read(inner);
                    } catch (KeyedException e) {
                        // Passes an inner path on unchanged, such as the "$.guidance_type" thrown
                        // by typeOf.
                        throw new KeyedException(e.innerPath, e.getCause());
                    } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
                        // Any other failure is tagged with the position where the inner reader
                        // stopped.
                        throw new KeyedException(inner.getPath(), e);
                    }
                }
            };
        }

        private static RVP_EnumGuidanceType typeOf(Gson gson, JsonObject json) {
            // An absent key gives null; a present value, JSON null included, is decoded by this
            // Gson's adapter for RVP_EnumGuidanceType.
            JsonElement type = json.get("guidance_type");
            if (type == null) {
                return null;
            }
            try {
                return gson.getAdapter(RVP_EnumGuidanceType.class).fromJsonTree(type);
            } catch (JsonParseException e) {
                // Sets the path to the key itself, so the message names
                // guidance_data.guidance_type.
                throw new KeyedException("$.guidance_type", e);
            }
        }
    }
}
