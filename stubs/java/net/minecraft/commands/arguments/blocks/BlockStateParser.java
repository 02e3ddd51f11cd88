/*
 * Stand-in for Minecraft: reads a block id ("minecraft:stone", or "stone") into its block state.
 */
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {}

    /**
     * Reads only an id and ignores allowNbt; Minecraft also parses block properties and NBT.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt)
            throws CommandSyntaxException {
        Identifier id = Identifier.tryParse(input);
        if (id == null) throw new CommandSyntaxException("Invalid block id: " + input);
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id))
                .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'"));
        return new BlockResult(block.defaultBlockState());
    }

    public record BlockResult(BlockState blockState) {}
}
