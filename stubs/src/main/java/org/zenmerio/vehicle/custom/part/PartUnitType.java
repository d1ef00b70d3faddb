// Stand-in for the vehicle mod's PartUnitType (ywzj_vehicle): a registrable kind of part: id, data parser and unit factory.
package org.zenmerio.vehicle.custom.part;

import java.util.function.Function;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;

public class PartUnitType<U extends PartUnit<D>, D extends PartUnitData> {
    private final ResourceLocation id;
    private final Factory<U, D> factory;
    private final Function<JsonObject, D> dataSerializer;

    private PartUnitType(ResourceLocation id, Factory<U, D> factory, Function<JsonObject, D> dataSerializer) {
        this.id = id;
        this.factory = factory;
        this.dataSerializer = dataSerializer;
    }

    /** Parses the part's JSON into its data. */
    public Parsed<D> parseAndCreate(JsonObject json) {
        return new Parsed<>(dataSerializer == null ? null : dataSerializer.apply(json));
    }

    /** Host side: the unit of this kind for the parsed data, made by the factory. */
    public U createUnit(int index, AbstractVehicle vehicle, D data) {
        return factory.create(index, vehicle, data);
    }

    public ResourceLocation getId() { return id; }

    public record Parsed<D>(D data) { }

    @FunctionalInterface
    public interface Factory<U, D> {
        U create(int index, AbstractVehicle vehicle, D data);
    }

    public static class Builder<U extends PartUnit<D>, D extends PartUnitData> {
        private final ResourceLocation id;
        private Factory<U, D> factory;
        private Function<JsonObject, D> dataSerializer;

        private Builder(ResourceLocation id) {
            this.id = id;
        }

        public static <U extends PartUnit<D>, D extends PartUnitData> Builder<U, D> of(ResourceLocation id) {
            return new Builder<>(id);
        }

        public Builder<U, D> setFactory(Factory<U, D> factory) {
            this.factory = factory;
            return this;
        }

        public Builder<U, D> setDataSerializer(Function<JsonObject, D> dataSerializer) {
            this.dataSerializer = dataSerializer;
            return this;
        }

        public PartUnitType<U, D> build() {
            return new PartUnitType<>(id, factory, dataSerializer);
        }
    }
}
