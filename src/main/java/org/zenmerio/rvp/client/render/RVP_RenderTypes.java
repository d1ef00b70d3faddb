/*
 * Hands out render types for vehicle bones, meshes and glowing quads, one per kind and texture.
 * Every public factory goes through one lookup that keys a shared concurrent map by the mod
 * namespace, the kind and the texture. Asking twice for the same pair therefore returns the very
 * same object, so identity comparison between callers holds. Entries are never removed, so the map
 * grows with each new texture seen.
 */
package org.zenmerio.rvp.client.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's own render types for vehicle bones and meshes. Each kind is made once per texture and
 * handed out again after, since callers compare render types by identity.
 */
public final class RVP_RenderTypes extends RenderType {
    /**
     * Keyed by "ywzj_rvp:", the kind, ":" and the texture's string form; computeIfAbsent on a
     * ConcurrentHashMap keeps creation to one object per key across threads.
     */
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    /**
     * The lookup key doubles as the render type's name, so each name is unique per kind and
     * texture.
     */
    private RVP_RenderTypes(String name) {
        super(name);
    }

    /**
     * Distinct kinds give distinct keys even for one texture: cubeCutout and cubeTransparent on
     * the same texture are two objects, while two cubeCutout calls with equal textures share one.
     */
    private static RenderType of(String kind, ResourceLocation texture) {
        return TYPES.computeIfAbsent("ywzj_rvp:" + kind + ":" + texture, RVP_RenderTypes::new);
    }

    /** Cube geometry, alpha-tested, depth written. */
    public static RenderType cubeCutout(ResourceLocation texture) {
        return of("cube_cutout", texture);
    }

    /** Baked mesh triangles, alpha-tested, back faces culled. */
    public static RenderType polyMeshCutout(ResourceLocation texture) {
        return of("poly_mesh_cutout", texture);
    }

    /** Baked mesh triangles, alpha-tested, both faces drawn. */
    public static RenderType polyMeshCutoutNoCull(ResourceLocation texture) {
        return of("poly_mesh_cutout_no_cull", texture);
    }

    /** Cube geometry, blended, sorted, no depth write. */
    public static RenderType cubeTransparent(ResourceLocation texture) {
        return of("cube_transparent", texture);
    }

    /** Baked mesh triangles, blended, sorted, no depth write. */
    public static RenderType polyMeshTransparent(ResourceLocation texture) {
        return of("poly_mesh_transparent", texture);
    }

    /** Cockpit glass cubes: blended, but depth written so the cockpit interior is not drawn over them. */
    public static RenderType cubeCockpitTransparent(ResourceLocation texture) {
        return of("cube_cockpit_transparent", texture);
    }

    /** Cockpit glass meshes: blended, depth written. */
    public static RenderType polyMeshCockpitTransparent(ResourceLocation texture) {
        return of("poly_mesh_cockpit_transparent", texture);
    }

    /** Cockpit screen cubes: opaque and full bright. */
    public static RenderType cubeScreenOpaque(ResourceLocation texture) {
        return of("cube_screen_opaque", texture);
    }

    /** Cockpit screen meshes: opaque and full bright. */
    public static RenderType polyMeshScreenOpaque(ResourceLocation texture) {
        return of("poly_mesh_screen_opaque", texture);
    }

    /** Glowing textured quads: added to the colour below, without depth write. */
    public static RenderType texturedAdditiveNoDepthWrite(ResourceLocation texture) {
        return of("textured_additive_no_depth_write", texture);
    }

    /** Glowing mesh triangles: added to the colour below, without depth write. */
    public static RenderType polyMeshAdditiveNoDepthWrite(ResourceLocation texture) {
        return of("poly_mesh_additive_no_depth_write", texture);
    }
}
