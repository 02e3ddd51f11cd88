/*
 * Stand-in for Minecraft: a server world over flat ground (stone up to y 62, grass_block at 63,
 * air above; y -64 to 319). Blocks set on it are kept in a map, read from the world folder at
 * start and written back at stop (blocks/<namespace>/<path>.txt, one "x y z id" line a block).
 * Chunks load through getChunk and never unload; a chunk's entities load with it.
 */
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private final MinecraftServer server;
    private final WorldBorder worldBorder;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, WorldBorder worldBorder) {
        super(dimension, false);
        this.server = server;
        this.worldBorder = worldBorder;
        try {
            if (Files.exists(file())) {
                for (String line : Files.readAllLines(file())) {
                    String[] w = line.split(" ");
                    blocks.put(new BlockPos(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2])),
                            Blocks.byId(Identifier.parse(w[3])).defaultBlockState());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file() {
        Identifier id = dimension().identifier();
        return server.getWorldPath(LevelResource.ROOT).resolve("blocks").resolve(id.namespace()).resolve(id.path() + ".txt");
    }

    /** Writes the blocks set on this level to the world folder. */
    public void save() {
        List<String> lines = new ArrayList<>();
        blocks.forEach((pos, state) -> lines.add(pos.getX() + " " + pos.getY() + " " + pos.getZ() + " "
                + Blocks.getKey(state.getBlock())));
        try {
            Files.createDirectories(file().getParent());
            Files.write(file(), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void tick() {
        gameTime++;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public long getGameTime() {
        return gameTime;
    }

    public int getMinY() {
        return MIN_Y;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() >= MIN_Y + HEIGHT;
    }

    private static BlockState ground(int y) {
        return (y <= 62 ? Blocks.STONE : y == 63 ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState set = blocks.get(pos);
        return set != null ? set : ground(pos.getY());
    }

    /** Loads the chunk; false outside the build height or when the block is already that state. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos) || getBlockState(pos) == state) return false;
        getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (state == ground(pos.getY())) blocks.remove(pos);
        else blocks.put(pos.immutable(), state);
        return true;
    }

    /** The first free y above the highest non-air block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = MIN_Y + HEIGHT - 1; y >= MIN_Y; y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return MIN_Y;
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.pack(x, z), key -> new LevelChunk(new ChunkPos(x, z)));
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.pack(x, z));
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return chunks.containsKey(chunkPos);
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }
}
