// Stand-in for Minecraft's Tag (host): one NBT value with its type id; written and read in NBT's binary form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    /**
     * Unlike Minecraft, no byte-array or long-array type ids exist.
     */
    byte TAG_INT_ARRAY = 11;
    byte TAG_ANY_NUMERIC = 99;

    /** getId */
    byte m_7060_();

    /** copy */
    Tag m_6426_();

    /** Host side: writes the payload (without type id or name). */
    void write(DataOutput out) throws IOException;
}
