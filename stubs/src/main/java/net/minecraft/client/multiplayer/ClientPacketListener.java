// Stand-in for Minecraft's ClientPacketListener (host): the client's connection to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection = new Connection(null);
    private ClientLevel f_104889_;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.f_104889_ = minecraft.f_91073_;
    }

    /** getConnection */
    public Connection getConnection() {
        return connection;
    }
}
