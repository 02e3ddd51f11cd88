/*
 * The game corner's box as the server sends it to clients that have the mod: the dimension id and
 * the inclusive low and high corners. The client keeps the latest one, so its use-block check can
 * consume clicks inside the room before they reach the server.
 */
package studio.bm.minigames.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Clientbound payload bm_minigames:room_box; both corners are inside the room. */
public record RoomBox(String dimension, int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RoomBox> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bm_minigames", "room_box"));

    public static final StreamCodec<FriendlyByteBuf, RoomBox> CODEC =
            CustomPacketPayload.codec(RoomBox::write, RoomBox::read);

    /** The client's latest box, or null before one arrives and after a disconnect. */
    private static volatile RoomBox client;

    private static RoomBox read(FriendlyByteBuf buf) {
        return new RoomBox(buf.readUtf(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt(), buf.readInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeUtf(dimension);
        buf.writeInt(minX);
        buf.writeInt(minY);
        buf.writeInt(minZ);
        buf.writeInt(maxX);
        buf.writeInt(maxY);
        buf.writeInt(maxZ);
    }

    @Override
    public Type<RoomBox> type() {
        return TYPE;
    }

    public static void setClient(RoomBox box) {
        client = box;
    }

    /** True only while a box is held, in its dimension, for a position inside it, ends included. */
    public static boolean clientCovers(String dimensionId, BlockPos pos) {
        RoomBox box = client;
        return box != null && box.dimension.equals(dimensionId)
                && pos.getX() >= box.minX && pos.getX() <= box.maxX
                && pos.getY() >= box.minY && pos.getY() <= box.maxY
                && pos.getZ() >= box.minZ && pos.getZ() <= box.maxZ;
    }
}
