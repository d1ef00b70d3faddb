// Stand-in for Minecraft's DefaultedRegistry (host): a registry with a default value for unknown ids.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
