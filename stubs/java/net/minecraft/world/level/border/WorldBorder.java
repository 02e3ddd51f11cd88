/*
 * Stand-in for Minecraft: the square world border, centred on 0, 0.
 */
package net.minecraft.world.level.border;

/**
 * Edges are always ±size/2 here; Minecraft's also shift with the border's centre.
 */
public class WorldBorder {
    private double size = 59_999_968;

    public void setSize(double size) {
        this.size = size;
    }

    public double getMinX() {
        return -size / 2;
    }

    public double getMaxX() {
        return size / 2;
    }

    public double getMinZ() {
        return -size / 2;
    }

    public double getMaxZ() {
        return size / 2;
    }
}
