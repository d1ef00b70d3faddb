// Stand-in for Minecraft's Enemy (host): the marker interface of hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
