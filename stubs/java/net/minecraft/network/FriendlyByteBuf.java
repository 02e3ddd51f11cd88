/*
 * Stand-in for Minecraft: a growable byte buffer with a write and a read index. Ints are
 * big-endian; var-ints take 7 bits a byte; strings are a var-int byte length and UTF-8.
 */
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Strings have no length cap in this stub, unlike Minecraft's readUtf and writeUtf, which reject
 * strings over 32767 characters.
 */
public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writer;
    private int reader;

    private void put(int b) {
        if (writer == data.length) data = Arrays.copyOf(data, writer * 2);
        data[writer++] = (byte) b;
    }

    private int get() {
        if (reader >= writer) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return data[reader++] & 0xFF;
    }

    public FriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) put(value >>> shift);
        return this;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) value = value << 8 | get();
        return value;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            put(value & 0x7F | 0x80);
            value >>>= 7;
        }
        put(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            if (shift >= 28) throw new IllegalStateException("VarInt too big");
        }
    }

    public FriendlyByteBuf writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        for (byte b : bytes) put(b);
        return this;
    }

    public String readUtf() {
        int length = readVarInt();
        if (length < 0 || length > writer - reader) throw new IndexOutOfBoundsException("string longer than the buffer");
        String text = new String(data, reader, length, StandardCharsets.UTF_8);
        reader += length;
        return text;
    }
}
