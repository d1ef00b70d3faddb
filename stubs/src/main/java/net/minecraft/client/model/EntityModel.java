// Stand-in for Minecraft's EntityModel (host): an entity's model; drawing does nothing.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
