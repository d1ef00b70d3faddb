// Stand-in for Minecraft's NbtIo (host): gzip-compressed NBT files, and NBT over data streams.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            return read(in);
        }
    }

    /** A root compound: type id, empty name, payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        // A leading end tag gives null in this stub; Minecraft's NbtIo.read throws IOException for
        // it ("Root tag must be a named compound tag").
        if (type == Tag.TAG_END) {
            return null;
        }
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return CompoundTag.read(in, 0);
    }
}
