// Stand-in for Minecraft's NbtUtils (host): block states to and from NBT ({Name, Properties}).
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private static final ResourceKey<net.minecraft.core.Registry<Block>> BLOCK_REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("block"));

    private NbtUtils() {
    }

    /** writeBlockState */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
                properties.m_128359_(entry.getKey().m_61708_(), name(entry.getKey(), entry.getValue()));
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }

    /** readBlockState: unknown blocks read as air; unknown properties are skipped. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) {
            return Blocks.AIR.m_49966_();
        }
        // A name that does not parse as an id reads as air here; Minecraft builds the
        // ResourceLocation directly, so a malformed name throws ResourceLocationException.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Optional<Holder.Reference<Block>> block = id == null ? Optional.empty()
                : blocks.m_254902_(ResourceKey.m_135785_(BLOCK_REGISTRY, id));
        if (block.isEmpty()) {
            return Blocks.AIR.m_49966_();
        }
        BlockState state = block.get().m_203334_().m_49966_();
        CompoundTag properties = tag.m_128469_("Properties");
        for (Property<?> property : state.getValues().keySet()) {
            if (properties.m_128425_(property.m_61708_(), Tag.TAG_STRING)) {
                state = with(state, property, properties.m_128461_(property.m_61708_()));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String text) {
        Optional<T> value = property.m_6215_(text);
        // A value the property cannot parse leaves the state unchanged and silent here; Minecraft
        // also logs a warning.
        return value.isPresent() ? state.m_61124_(property, value.get()) : state;
    }
}
