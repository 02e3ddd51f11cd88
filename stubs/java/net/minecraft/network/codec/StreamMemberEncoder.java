/*
 * Stand-in for Minecraft: a value writes itself to a buffer (a method reference to the value's
 * own write method).
 */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, T> {
    void encode(T value, B buffer);
}
