// Stand-in for Forge's PlayMessages (host): the spawn message a client-side entity factory receives; plain.
package net.minecraftforge.network;

public class PlayMessages {
    public static class SpawnEntity {
    }
}
