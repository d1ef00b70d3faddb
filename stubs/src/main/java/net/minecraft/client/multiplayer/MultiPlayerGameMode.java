// Stand-in for Minecraft's MultiPlayerGameMode (host): the client's game-mode controller.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

/**
 * Holds only the client, while Minecraft's controller also keeps the game type and handles block
 * breaking and item use.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
