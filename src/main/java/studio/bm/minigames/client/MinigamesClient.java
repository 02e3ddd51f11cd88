/*
 * Keeps the client's copy of RoomBox in step with the server: each RoomBox payload received
 * replaces it, and disconnecting clears it.
 */
package studio.bm.minigames.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import studio.bm.minigames.net.RoomBox;

public final class MinigamesClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(RoomBox.TYPE,
                (box, context) -> RoomBox.setClient(box));
        // Clearing on disconnect stops a box from the last server carrying over to the next
        // session.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, minecraft) -> RoomBox.setClient(null));
    }
}
