// Stand-in for Minecraft's network buffer: a byte buffer with the game's var-ints, strings, byte arrays and NBT.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public static int readVarInt(ByteBuf buf) {
        return VarInt.read(buf);
    }

    public static ByteBuf writeVarInt(ByteBuf buf, int value) {
        return VarInt.write(buf, value);
    }

    /**
     * Only the bytes left in the buffer bound the length, and a bad length throws an
     * IllegalArgumentException; Minecraft's readUtf also enforces a maximum string length and
     * throws a DecoderException.
     */
    public static String readUtf(ByteBuf buf) {
        int length = readVarInt(buf);
        if (length > buf.readableBytes()) {
            throw new IllegalArgumentException("String of " + length + " bytes, " + buf.readableBytes() + " left");
        }
        String text = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
        buf.skipBytes(length);
        return text;
    }

    /**
     * A string of any length is written, whereas Minecraft's writeUtf rejects strings over its
     * maximum length.
     */
    public static ByteBuf writeUtf(ByteBuf buf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        return buf.writeBytes(bytes);
    }

    public static byte[] readByteArray(ByteBuf buf) {
        int length = readVarInt(buf);
        if (length > buf.readableBytes()) {
            throw new IllegalArgumentException("Byte array of " + length + " bytes, " + buf.readableBytes() + " left");
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    public static ByteBuf writeByteArray(ByteBuf buf, byte[] bytes) {
        writeVarInt(buf, bytes.length);
        return buf.writeBytes(bytes);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public String readUtf() {
        return readUtf(this);
    }

    public FriendlyByteBuf writeUtf(String text) {
        writeUtf(this, text);
        return this;
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarInt.writeLong(this, value);
        return this;
    }

    public long readVarLong() {
        return VarInt.readLong(this);
    }

    /** Writes a tag with its type byte first; null is written as the end tag. */
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(this)) {
            writeTag(out, tag == null ? EndTag.INSTANCE : tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Reads a tag written by {@link #writeNbt}: the compound, or null for the end tag. */
    @Nullable
    public CompoundTag readNbt() {
        // The stub reads with no size budget, whereas Minecraft's readNbt counts bytes with an
        // NbtAccounter and fails once a fixed quota is passed; for a non-compound root, Minecraft
        // throws a DecoderException where this stub throws an IllegalStateException.
        try (ByteBufInputStream in = new ByteBufInputStream(this)) {
            Tag tag = readTag(in);
            if (tag == EndTag.INSTANCE) {
                return null;
            }
            if (tag instanceof CompoundTag compound) {
                return compound;
            }
            throw new IllegalStateException("Not a compound tag: " + tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeTag(DataOutput out, Tag tag) throws IOException {
        out.writeByte(typeOf(tag));
        writePayload(out, tag);
    }

    private static int typeOf(Tag tag) {
        return switch (tag) {
            case EndTag e -> 0;
            case ByteTag b -> 1;
            case ShortTag s -> 2;
            case IntTag i -> 3;
            case LongTag l -> 4;
            case FloatTag f -> 5;
            case DoubleTag d -> 6;
            case ByteArrayTag a -> 7;
            case StringTag s -> 8;
            case ListTag l -> 9;
            case CompoundTag c -> 10;
            case IntArrayTag a -> 11;
            case LongArrayTag a -> 12;
            default -> throw new IllegalStateException("Unknown tag " + tag);
        };
    }

    /** A list's elements each carry their own type byte, so a list may mix types. */
    private static void writePayload(DataOutput out, Tag tag) throws IOException {
        switch (tag) {
            case ByteTag b -> out.writeByte(b.value());
            case ShortTag s -> out.writeShort(s.value());
            case IntTag i -> out.writeInt(i.value());
            case LongTag l -> out.writeLong(l.value());
            case FloatTag f -> out.writeFloat(f.value());
            case DoubleTag d -> out.writeDouble(d.value());
            case ByteArrayTag a -> {
                out.writeInt(a.values().length);
                out.write(a.values());
            }
            case StringTag s -> out.writeUTF(s.value());
            // Minecraft writes a list's element type byte once, before the count, followed by bare
            // payloads, so list bytes from this stub and from the game do not read back in each
            // other.
            case ListTag list -> {
                out.writeInt(list.size());
                for (Tag element : list) {
                    writeTag(out, element);
                }
            }
            case CompoundTag c -> {
                for (Map.Entry<String, Tag> e : c.entrySet()) {
                    out.writeByte(typeOf(e.getValue()));
                    out.writeUTF(e.getKey());
                    writePayload(out, e.getValue());
                }
                out.writeByte(0);
            }
            case IntArrayTag a -> {
                out.writeInt(a.values().length);
                for (int v : a.values()) {
                    out.writeInt(v);
                }
            }
            case LongArrayTag a -> {
                out.writeInt(a.values().length);
                for (long v : a.values()) {
                    out.writeLong(v);
                }
            }
            default -> {
            }
        }
    }

    private static Tag readTag(DataInput in) throws IOException {
        return readPayload(in, in.readByte());
    }

    private static Tag readPayload(DataInput in, int type) throws IOException {
        switch (type) {
            case 0:
                return EndTag.INSTANCE;
            case 1:
                return ByteTag.valueOf(in.readByte());
            case 2:
                return ShortTag.valueOf(in.readShort());
            case 3:
                return IntTag.valueOf(in.readInt());
            case 4:
                return LongTag.valueOf(in.readLong());
            case 5:
                return FloatTag.valueOf(in.readFloat());
            case 6:
                return DoubleTag.valueOf(in.readDouble());
            case 7: {
                byte[] values = new byte[in.readInt()];
                in.readFully(values);
                return new ByteArrayTag(values);
            }
            case 8:
                return StringTag.valueOf(in.readUTF());
            case 9: {
                ListTag list = new ListTag();
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    list.add(readTag(in));
                }
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                for (int entry = in.readByte(); entry != 0; entry = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(in, entry));
                }
                return compound;
            }
            case 11: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                return new IntArrayTag(values);
            }
            case 12: {
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readLong();
                }
                return new LongArrayTag(values);
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }
}
