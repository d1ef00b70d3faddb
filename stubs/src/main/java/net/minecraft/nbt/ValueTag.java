// Stand-in for Minecraft's numeric, string and int-array tags (host): one immutable value holder for all of them.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

final class ValueTag implements Tag {
    final byte type;
    final Object value;

    ValueTag(byte type, Object value) {
        this.type = type;
        this.value = value;
    }

    boolean numeric() {
        return type >= TAG_BYTE && type <= TAG_DOUBLE;
    }

    Number number() {
        return numeric() ? (Number) value : 0;
    }

    @Override
    public byte m_7060_() {
        return type;
    }

    @Override
    public Tag m_6426_() {
        return type == TAG_INT_ARRAY ? new ValueTag(type, ((int[]) value).clone()) : this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (type) {
            case TAG_BYTE -> out.writeByte((Byte) value);
            case TAG_SHORT -> out.writeShort((Short) value);
            case TAG_INT -> out.writeInt((Integer) value);
            case TAG_LONG -> out.writeLong((Long) value);
            case TAG_FLOAT -> out.writeFloat((Float) value);
            case TAG_DOUBLE -> out.writeDouble((Double) value);
            case TAG_STRING -> out.writeUTF((String) value);
            case TAG_INT_ARRAY -> {
                int[] array = (int[]) value;
                out.writeInt(array.length);
                for (int v : array) {
                    out.writeInt(v);
                }
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }

    static Tag read(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        return switch (type) {
            case TAG_BYTE -> new ValueTag(type, in.readByte());
            case TAG_SHORT -> new ValueTag(type, in.readShort());
            case TAG_INT -> new ValueTag(type, in.readInt());
            case TAG_LONG -> new ValueTag(type, in.readLong());
            case TAG_FLOAT -> new ValueTag(type, in.readFloat());
            case TAG_DOUBLE -> new ValueTag(type, in.readDouble());
            case TAG_STRING -> new ValueTag(type, in.readUTF());
            case TAG_INT_ARRAY -> {
                int[] array = new int[in.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = in.readInt();
                }
                yield new ValueTag(type, array);
            }
            case TAG_LIST -> ListTag.read(in, depth);
            case TAG_COMPOUND -> CompoundTag.read(in, depth);
            default -> throw new IOException("Unknown tag type " + type);
        };
    }

    @Override
    public boolean equals(Object o) {
        // Floats and doubles compare by their boxed equals here, so NaN equals NaN and 0.0 differs
        // from -0.0; Minecraft's FloatTag and DoubleTag compare with ==.
        return o instanceof ValueTag t && t.type == type && Objects.deepEquals(t.value, value);
    }

    @Override
    public int hashCode() {
        return type == TAG_INT_ARRAY ? Arrays.hashCode((int[]) value) : Objects.hash(type, value);
    }

    @Override
    public String toString() {
        // Unlike Minecraft's SNBT output, numbers print without their type suffix (1 rather than
        // 1b or 1L), int arrays as [1, 2] rather than [I;1,2], and strings are quoted without
        // escaping.
        return type == TAG_INT_ARRAY ? Arrays.toString((int[]) value) : type == TAG_STRING ? "\"" + value + "\"" : String.valueOf(value);
    }
}
