/*
 * Stand-in for Minecraft: the block table; every well-formed id names a block, made once.
 */
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class Blocks {
    private static final Map<Identifier, Block> BY_ID = new ConcurrentHashMap<>();

    public static final Block AIR = byId(Identifier.parse("air"));
    public static final Block STONE = byId(Identifier.parse("stone"));
    public static final Block GRASS_BLOCK = byId(Identifier.parse("grass_block"));
    public static final Block WATER = byId(Identifier.parse("water"));
    public static final Block LAVA = byId(Identifier.parse("lava"));
    public static final Block MAGMA_BLOCK = byId(Identifier.parse("magma_block"));

    private Blocks() {}

    /** Stand-in: the block of an id, made on first use. */
    public static Block byId(Identifier id) {
        return BY_ID.computeIfAbsent(id, Block::new);
    }

    /** Stand-in: the id of a block. */
    public static Identifier getKey(Block block) {
        return block.id;
    }
}
