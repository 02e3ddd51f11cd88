/*
 * Stand-in for Minecraft: a literal chat text. The stand-in client prints text only, so a colour
 * changes nothing it shows.
 */
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withColor(int rgb) {
        return this;
    }

    @Override
    public String getString() {
        return text;
    }
}
