// Stand-in for Minecraft's Frustum (host): the view frustum used to cull entities.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
