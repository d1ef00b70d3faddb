// Stand-in for Minecraft's MobEffects (host): the status effects the mod checks for.
package net.minecraft.world.effect;

public class MobEffects {
    /** BLINDNESS */
    public static final MobEffect f_19610_ = new MobEffect("minecraft:blindness");
    /** DARKNESS */
    public static final MobEffect f_216964_ = new MobEffect("minecraft:darkness");
}
