/*
 * Stand-in for Minecraft: a block state. Air has no faces; water and lava hold a fluid and have
 * no sturdy faces; every other block is a full block.
 */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public FluidState getFluidState() {
        return new FluidState(block != Blocks.WATER && block != Blocks.LAVA);
    }

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        return !isAir() && getFluidState().isEmpty();
    }
}
