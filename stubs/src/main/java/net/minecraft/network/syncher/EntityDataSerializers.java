// Stand-in for Minecraft's EntityDataSerializers (host): the kinds of synched value the mod uses.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {
    };
}
