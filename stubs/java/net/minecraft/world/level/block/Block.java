/*
 * Stand-in for Minecraft: a block type, one per id, with its one state (no properties).
 */
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    final Identifier id;
    private final BlockState defaultState;

    Block(Identifier id) {
        this.id = id;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
