// Stand-in for Minecraft's NBT file writer: the binary tag format, gzip-compressed as structure files are.
package net.minecraft.nbt;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /** Writes the compound as the root of a gzip-compressed binary NBT file. */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(gzip);
        data.writeByte(id(tag));
        data.writeUTF("");
        write(tag, data);
        data.flush();
        // The gzip trailer is finished but the given stream is left open, whereas Minecraft's
        // writeCompressed closes the stream it is given.
        gzip.finish();
    }

    private static int id(Tag tag) {
        return switch (tag) {
            case EndTag end -> 0;
            case ByteTag value -> 1;
            case ShortTag value -> 2;
            case IntTag value -> 3;
            case LongTag value -> 4;
            case FloatTag value -> 5;
            case DoubleTag value -> 6;
            case ByteArrayTag value -> 7;
            case StringTag value -> 8;
            case ListTag value -> 9;
            case CompoundTag value -> 10;
            case IntArrayTag value -> 11;
            case LongArrayTag value -> 12;
            default -> throw new IllegalArgumentException("Unknown tag " + tag);
        };
    }

    private static void write(Tag tag, DataOutputStream out) throws IOException {
        switch (tag) {
            case EndTag end -> {
            }
            case ByteTag value -> out.writeByte(value.value());
            case ShortTag value -> out.writeShort(value.value());
            case IntTag value -> out.writeInt(value.value());
            case LongTag value -> out.writeLong(value.value());
            case FloatTag value -> out.writeFloat(value.value());
            case DoubleTag value -> out.writeDouble(value.value());
            case ByteArrayTag value -> {
                out.writeInt(value.values().length);
                out.write(value.values());
            }
            case StringTag value -> out.writeUTF(value.value());
            case ListTag list -> {
                // The list's type byte comes from its first element, and each element is then
                // written as a bare payload of its own type; Minecraft instead wraps the elements
                // of a mixed list in compounds so that one element type fits them all.
                out.writeByte(list.isEmpty() ? 0 : id(list.getFirst()));
                out.writeInt(list.size());
                for (Tag element : list) {
                    write(element, out);
                }
            }
            case CompoundTag compound -> {
                for (String key : compound.keySet()) {
                    Tag child = compound.get(key);
                    out.writeByte(id(child));
                    out.writeUTF(key);
                    write(child, out);
                }
                out.writeByte(0);
            }
            case IntArrayTag value -> {
                out.writeInt(value.values().length);
                for (int i : value.values()) {
                    out.writeInt(i);
                }
            }
            case LongArrayTag value -> {
                out.writeInt(value.values().length);
                for (long l : value.values()) {
                    out.writeLong(l);
                }
            }
            default -> throw new IllegalArgumentException("Unknown tag " + tag);
        }
    }
}
