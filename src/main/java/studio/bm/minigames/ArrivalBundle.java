/*
 * Teleports a player and makes sure the destination chunks reach the client in the same bundle as
 * the position packet. travel first lets prepare store a pending arrival, keyed by the player's
 * UUID, that holds the chunk packets. It then calls teleportTo. The position packet that this
 * produces is expected to pass through wrap, which swaps it for one bundle and counts the swap.
 * travel then checks that count. expire and clearAll drop entries that are left over.
 */
package studio.bm.minigames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Applies the chunk packets before the authoritative position packet can be interleaved by
 * unrelated server-thread packets.
 */
public final class ArrivalBundle {
    /**
     * expires is a server tick deadline; consumed counts how often wrap has bundled this arrival,
     * and travel expects exactly one.
     */
    private record Pending(ServerLevel destination, double x, double y, double z, int expires,
            ArrayList<Packet<? super ClientGamePacketListener>> prefix, AtomicInteger consumed) {}

    /**
     * Holds at most one arrival per player, so a second prepare for the same UUID replaces the
     * first.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * An arrival prepared at tick 100 expires at 102 and can still match at tick 102.
     */
    private static final int MAX_TICKS = 2;

    private ArrivalBundle() {}

    public static boolean travel(ServerPlayer player, ServerLevel level, double x, double y, double z,
            float yaw, float pitch) {
        // A target outside the spawnable bounds returns false before any pending entry is stored.
        if (!Level.isInSpawnableBounds(BlockPos.containing(x, y, z))) { return false; }
        var pending = prepare(player, level, x, y, z);
        // The finally removes the entry on every path, including a throw or an unbundled teleport,
        // so it never outlives the call.
        try {
            boolean sent = player.teleportTo(level, x, y, z, Set.of(), Mth.wrapDegrees(yaw), Mth.wrapDegrees(pitch), true);
            // If the teleport was sent but wrap never bundled it (count 0), the client got the
            // position without the chunks, which counts as an error.
            if (sent && pending.consumed().get() != 1) {
                throw new IllegalStateException("Expected game-corner teleport was not bundled");
            }
            // Vertical speed is cleared and the player is marked grounded on arrival, unless they
            // are gliding.
            if (sent && !player.isFallFlying()) {
                player.setDeltaMovement(player.getDeltaMovement().multiply(1, 0, 1));
                player.setOnGround(true);
            }
            return sent;
        } finally { PENDING.remove(player.getUUID()); }
    }

    private static Pending prepare(ServerPlayer player, ServerLevel level, double x, double y, double z) {
        var prefix = new ArrayList<Packet<? super ClientGamePacketListener>>();
        // Flooring before the shift keeps negatives right: x = -0.5 floors to -1, and -1 >> 4
        // gives chunk -1 rather than 0.
        int originChunkX = (int) Math.floor(x) >> 4, originChunkZ = (int) Math.floor(z) >> 4;
        // The cache-centre packet comes first so the client treats the chunks that follow as
        // inside its view.
        prefix.add(new ClientboundSetChunkCacheCenterPacket(originChunkX, originChunkZ));
        // Nine chunk packets, for the target chunk and its eight neighbours.
        for (int cx = originChunkX - 1; cx <= originChunkX + 1; cx++)
            for (int cz = originChunkZ - 1; cz <= originChunkZ + 1; cz++) {
                LevelChunk chunk = level.getChunk(cx, cz);
                prefix.add(new ClientboundLevelChunkWithLightPacket(chunk,
                        level.getChunkSource().getLightEngine(), null, null));
            }
        Pending pending = new Pending(level, x, y, z, player.level().getServer().getTickCount() + MAX_TICKS,
                prefix, new AtomicInteger());
        PENDING.put(player.getUUID(), pending);
        return pending;
    }

    /**
     * Any other packet type, and any player without a pending arrival, passes through unchanged.
     */
    public static Packet<?> wrap(ServerPlayer player, Packet<?> packet) {
        if (!(packet instanceof ClientboundPlayerPositionPacket pos)) { return packet; }
        Pending pending = PENDING.get(player.getUUID());
        if (pending == null) { return packet; }
        int now = player.level().getServer().getTickCount();
        // An expired entry is dropped as soon as it is seen, and the packet goes out alone.
        if (now > pending.expires()) { PENDING.remove(player.getUUID()); return packet; }
        // On a mismatch the entry is kept, so a later matching position packet within the window
        // can still be bundled.
        if (!ArrivalMatch.matches(pending.destination(), player.level(), pending.expires(), now,
                pending.x(), pending.y(), pending.z(), player.getX(), player.getY(), player.getZ())) {
            return packet;
        }
        // Removing the entry first means only one position packet is ever bundled per arrival.
        PENDING.remove(player.getUUID());
        // The stored prefix is copied, so the record's list is never changed.
        var packets = new ArrayList<Packet<? super ClientGamePacketListener>>(pending.prefix());
        packets.add(pos);
        ClientboundBundlePacket bundle = new ClientboundBundlePacket(packets);
        pending.consumed().incrementAndGet();
        return bundle;
    }

    static void clearAll() { PENDING.clear(); }

    /**
     * The comparison is strict, so an entry lasts through its expires tick. Entries for players
     * who are no longer online are dropped too.
     */
    static void expire(MinecraftServer server) {
        int now = server.getTickCount();
        PENDING.entrySet().removeIf(entry -> entry.getValue().expires() < now
                || server.getPlayerList().getPlayer(entry.getKey()) == null);
    }
}
