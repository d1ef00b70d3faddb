/*
 * Builds per-light occlusion data for a lighting shader. For each light slot it copies the block
 * shape indices of a 64-cell cube around the light into one tile of an integer texture atlas. It
 * also keeps a float texture palette of the collision boxes those indices point into, and packs
 * nearby entities and vehicle parts as oriented boxes into a float array. prepare does this work
 * each frame inside an UnpackState that saves and restores pixel-unpack state; upload then hands
 * the two textures and arrays to a shader. Section contents are cached per value of m_46467_,
 * while shape indices persist until release. A RuntimeException in prepare releases everything and
 * disables the pass until release is called again.
 */
package org.zenmerio.rvp.client.light;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

final class RVP_LightGeometryPass {
    /**
     * SIZE is the side of each light's cell cube; ATLAS_SIZE is the side of one slot's square tile
     * (8 × 8 slices of 64 × 64).
     */
    static final int SIZE = 64, ATLAS_SIZE = 512;
    /**
     * The palette holds MAX_SHAPES boxes; each body takes BODY_STRIDE floats: 3 for the
     * camera-relative center, 3 for the half extents, 4 for the quaternion xyzw and 1 for the
     * light mask.
     */
    private static final int MAX_SHAPES = 4096, MAX_BODIES = 48, BODY_STRIDE = 11;
    /**
     * Slack added to each half extent, so a light sitting exactly on a body's face still counts as
     * touching it.
     */
    static final double SOURCE_CONTACT_MARGIN = 0.002;
    /**
     * Shared all-zero section returned for unloaded or skipped sections; fillCells recognises it
     * by identity and leaves those cells at zero.
     */
    private static final short[] AIR = new short[16 * 16 * 16];
    /**
     * Shape-index arrays keyed by packed section position; cleared whenever the level's m_46467_
     * value changes, so blocks are re-read at most once per value.
     */
    private static final Map<Long, short[]> SECTIONS = new HashMap<>();
    /**
     * Per-state palette index, skipped for states whose block reports m_49967_ as true.
     */
    private static final Map<BlockState, Integer> STATES = new HashMap<>();
    /**
     * Deduplicates identical box lists so equal shapes from different states share one palette
     * run.
     */
    private static final Map<List<AABB>, Integer> SHAPES = new HashMap<>();
    /**
     * CPU copy of a single 512 × 512 tile, reused for every slot in turn; only the region being
     * uploaded is zeroed and refilled.
     */
    private static final ShortBuffer CELLS = BufferUtils.createShortBuffer(ATLAS_SIZE * ATLAS_SIZE);
    /**
     * One 64 × 64 slice of zeros, enough for any sub-rectangle uploadZeros sends with a tight row
     * length.
     */
    private static final ShortBuffer ZEROS = BufferUtils.createShortBuffer(64 * 64);
    /**
     * Two rows of MAX_SHAPES RGBA floats: row 0 holds each box's minimum corner plus the box
     * count, row 1 holds its maximum corner.
     */
    private static final FloatBuffer PALETTE = BufferUtils.createFloatBuffer(MAX_SHAPES * 8);
    /**
     * ORIGINS holds four floats for each of eight slots: the camera-relative cube corner, then
     * slot + 1 (0 marks an unused slot).
     */
    private static final float[] ORIGINS = new float[32], BODIES = new float[MAX_BODIES * BODY_STRIDE];
    /**
     * What each slot's tile last received; prepare compares against these to skip re-uploading an
     * unchanged light.
     */
    private static final BlockPos[] UPLOADED_ORIGINS = new BlockPos[8];
    private static final int[][] UPLOADED_BOUNDS = new int[8][6];
    private static final long[] UPLOADED_TICKS = new long[8];
    /**
     * nextShape starts at 2 because index 0 means no boxes and index 1 is the full unit cube.
     */
    private static int cellsTexture, paletteTexture, nextShape = 2, bodyCount;
    /**
     * ready is true only after a successful prepare this frame; available turns false after a
     * failure.
     */
    private static boolean paletteDirty = true, ready, available = true;
    private static ClientLevel world;
    /**
     * Long.MIN_VALUE forces the first prepare to clear the section cache and re-upload every slot.
     */
    private static long tick = Long.MIN_VALUE;
    private static final Matrix4f VIEW_TO_WORLD = new Matrix4f();
    private static String description = "三维遮挡尚未准备";

    private RVP_LightGeometryPass() {
    }

    static void beginFrame() {
        // Cleared here so upload reports mode 2 and no bodies when prepare is skipped this frame.
        ready = false;
    }

    static void prepare(ClientLevel level, List<RVP_ScreenLight> lights, Matrix4f view, Vec3 camera, float partialTicks) {
        ready = false;
        // Zeroing every origin first marks slots with no usable light as empty, including those
        // skipped by the radius or intensity check.
        Arrays.fill(ORIGINS, 0f);
        if (!available || level == null || lights.isEmpty()) return;
        long start = System.nanoTime();
        try (UnpackState ignored = new UnpackState()) {
            // A new level invalidates the cached sections, shapes and textures, so everything is
            // released before switching.
            if (world != level) {
                release();
                world = level;
            }
            if (tick != level.m_46467_()) {
                tick = level.m_46467_();
                SECTIONS.clear();
            }
            ensureTextures();
            // The inverse view matrix is stored for the shader to map view-space positions back to
            // world space.
            VIEW_TO_WORLD.set(view).invert();
            for (int slot = 0; slot < lights.size(); slot++) {
                var light = lights.get(slot);
                if (light.radius() <= 0f || light.intensity() <= 0f || light.surfaceWeight() <= 0f) continue;
                // The cube's minimum corner lies 32 blocks below the light, so the light sits at
                // cell (32, 32, 32).
                BlockPos origin = BlockPos.m_274446_(light.position()).m_7918_(-32, -32, -32);
                // Only a sub-box of half-width radius is filled. For example, a light radius of
                // 5.3 gives ceil 6 + 2 = 8, so cells 24 to 40 on each axis. Radii above 30 clamp
                // to 32, which covers the whole 0 to 64 cube.
                int radius = Math.min(32, (int) Math.ceil(light.radius()) + 2);
                int x0 = 32 - radius, y0 = 32 - radius, z0 = 32 - radius;
                int x1 = 32 + radius, y1 = 32 + radius, z1 = 32 + radius;
                boolean moved = !origin.equals(UPLOADED_ORIGINS[slot]);
                // Re-upload when the tick changed or the corner moved. A moved cube first clears
                // its previous bounds on the GPU, because the new sub-box may not cover the old
                // one.
                if (UPLOADED_TICKS[slot] != tick || moved) {
                    if (moved) uploadZeros(slot, UPLOADED_BOUNDS[slot]);
                    zeroCells(x0, y0, z0, x1, y1, z1);
                    fillCells(level, origin, x0, y0, z0, x1, y1, z1);
                    uploadCells(slot, x0, y0, z0, x1, y1, z1);
                    int[] bounds = UPLOADED_BOUNDS[slot];
                    bounds[0] = x0;
                    bounds[1] = y0;
                    bounds[2] = z0;
                    bounds[3] = x1;
                    bounds[4] = y1;
                    bounds[5] = z1;
                    UPLOADED_ORIGINS[slot] = origin;
                    UPLOADED_TICKS[slot] = tick;
                }
                // Subtracting the camera position keeps these values small enough for float
                // precision.
                ORIGINS[slot * 4] = (float) (origin.m_123341_() - camera.f_82479_);
                ORIGINS[slot * 4 + 1] = (float) (origin.m_123342_() - camera.f_82480_);
                ORIGINS[slot * 4 + 2] = (float) (origin.m_123343_() - camera.f_82481_);
                ORIGINS[slot * 4 + 3] = slot + 1;
            }
            // The whole palette is re-sent after shape adds any new box, because the texture is
            // updated in one call.
            if (paletteDirty) {
                PALETTE.position(0).limit(PALETTE.capacity());
                RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE5);
                RVP_GlStateSync.bindTexture2D(paletteTexture);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, MAX_SHAPES, 2, GL11.GL_RGBA, GL11.GL_FLOAT, PALETTE);
                paletteDirty = false;
            }
            // Bodies are collected on every call, even for slots whose cells were reused, since
            // entities move between ticks.
            collectBodies(level, lights, camera, partialTicks);
            ready = true;
            description = "三维方块场=半径子盒/灯（≤64³），形状=" + nextShape + "，实体盒=" + bodyCount
                    + "，本帧准备=" + String.format(Locale.ROOT, "%.2fms", (System.nanoTime() - start) / 1_000_000.0);
        } catch (RuntimeException exception) {
            // Any failure, including the palette overflow thrown by shape, frees GPU and cache
            // state. The pass then stays off, because only release sets available back to true.
            release();
            available = false;
            description = "三维遮挡不可用，保留受光：" + exception.getClass().getSimpleName() + " " + exception.getMessage();
        }
    }

    static void upload(ShaderInstance shader) {
        // Called first so the sampler uniforms always refer to live textures, even when prepare
        // has not run or release deleted them.
        ensureTextures();
        shader.m_173350_("GeometryCells", cellsTexture);
        shader.m_173350_("GeometryPalette", paletteTexture);
        // Mode 1 tells the shader the geometry is current for this frame; mode 2 is used otherwise
        // and the body count is forced to 0.
        shader.m_173356_("GeometryMode").m_142617_(ready ? 1 : 2);
        shader.m_173356_("GeometryOrigins").m_5941_(ORIGINS);
        shader.m_173356_("GeometryBodies").m_5941_(BODIES);
        shader.m_173356_("GeometryBodyCount").m_142617_(ready ? bodyCount : 0);
        shader.m_173356_("GeometryViewToWorld").m_5679_(VIEW_TO_WORLD);
    }

    static String status() {
        // Returns the latest status text from prepare with a fixed suffix appended.
        return description + "；未加载区段不猜测遮挡";
    }

    private static void fillCells(
            ClientLevel level,
            BlockPos origin,
            int x0,
            int y0,
            int z0,
            int x1,
            int y1,
            int z1
    ) {
        // Walks every section touched by the world range origin + x0 to origin + x1 - 1; the
        // arithmetic shift floors negative coordinates. For example, world x -16 gives section -1.
        for (int cellY = (origin.m_123342_() + y0) >> 4; cellY <= (origin.m_123342_() + y1 - 1) >> 4; cellY++)
            for (int cellZ = (origin.m_123343_() + z0) >> 4; cellZ <= (origin.m_123343_() + z1 - 1) >> 4; cellZ++)
                for (int cellX = (origin.m_123341_() + x0) >> 4; cellX <= (origin.m_123341_() + x1 - 1) >> 4; cellX++) {
                    short[] section = section(level, cellX, cellY, cellZ);
                    if (section == AIR) continue;
                    // Clamps the sub-box to this section in cube-local coordinates. With origin x
                    // -40 and section -1, the section spans local 24 to 40.
                    int sx0 = Math.max(x0, (cellX << 4) - origin.m_123341_());
                    int sx1 = Math.min(x1, ((cellX + 1) << 4) - origin.m_123341_());
                    int sy0 = Math.max(y0, (cellY << 4) - origin.m_123342_());
                    int sy1 = Math.min(y1, ((cellY + 1) << 4) - origin.m_123342_());
                    int sz0 = Math.max(z0, (cellZ << 4) - origin.m_123343_());
                    int sz1 = Math.min(z1, ((cellZ + 1) << 4) - origin.m_123343_());
                    for (int y = sy0; y < sy1; y++)
                        for (int z = sz0; z < sz1; z++) {
                            // Section arrays use index y·256 + z·16 + x, so one x run is
                            // contiguous in both the section and the atlas and can be copied with
                            // a single bulk put.
                            int source = (((origin.m_123342_() + y) & 15) << 8)
                                    + (((origin.m_123343_() + z) & 15) << 4)
                                    + ((origin.m_123341_() + sx0) & 15);
                            CELLS.position(atlasIndex(sx0, y, z));
                            CELLS.put(section, source, sx1 - sx0);
                        }
                }
        // Bulk puts advance the position; resetting it lets later uploads read from the buffer
        // start.
        CELLS.position(0).limit(CELLS.capacity());
    }

    private static void zeroCells(int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int y = y0; y < y1; y++)
            for (int z = z0; z < z1; z++) {
                CELLS.position(atlasIndex(x0, y, z));
                // Clearing the previous contents matters because CELLS is shared by all slots and
                // AIR sections are not written.
                for (int x = x0; x < x1; x++) CELLS.put((short) 0);
            }
        CELLS.position(0).limit(CELLS.capacity());
    }

    private static void uploadCells(int slot, int x0, int y0, int z0, int x1, int y1, int z1) {
        RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE4);
        RVP_GlStateSync.bindTexture2D(cellsTexture);
        // With row length set to the tile width, each sub-rectangle upload reads rows of (x1 - x0)
        // cells spaced 512 apart inside CELLS.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, ATLAS_SIZE);
        try {
            // The full 64 cube fills the whole tile, so it goes up in one call with a tight row
            // length instead of 64 slice calls.
            if (x0 == 0 && y0 == 0 && z0 == 0 && x1 == SIZE && y1 == SIZE && z1 == SIZE) {
                CELLS.position(0).limit(CELLS.capacity());
                GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
                GL11.glTexSubImage2D(
                        GL11.GL_TEXTURE_2D,
                        0,
                        (slot & 3) * ATLAS_SIZE,
                        (slot >> 2) * ATLAS_SIZE,
                        ATLAS_SIZE,
                        ATLAS_SIZE,
                        GL30.GL_RED_INTEGER,
                        GL11.GL_UNSIGNED_SHORT,
                        CELLS
                );
                return;
            }
            // Each z slice lands in its tile cell at column z & 7 and row z >> 3; the source
            // position picks the same slice's first row within CELLS.
            for (int z = z0; z < z1; z++) {
                CELLS.position(atlasIndex(x0, y0, z));
                GL11.glTexSubImage2D(
                        GL11.GL_TEXTURE_2D,
                        0,
                        (slot & 3) * ATLAS_SIZE + (z & 7) * SIZE + x0,
                        (slot >> 2) * ATLAS_SIZE + (z >> 3) * SIZE + y0,
                        x1 - x0,
                        y1 - y0,
                        GL30.GL_RED_INTEGER,
                        GL11.GL_UNSIGNED_SHORT,
                        CELLS
                );
            }
        } finally {
            // Restored to 0 even if an upload throws, so uploadZeros and later GL users do not
            // inherit the 512 stride.
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        }
    }

    private static void uploadZeros(int slot, int[] bounds) {
        // Zeroed bounds, set after texture creation and by release, mean the slot never received
        // data, so there is nothing to clear.
        if (bounds[0] >= bounds[3] || bounds[1] >= bounds[4] || bounds[2] >= bounds[5]) return;
        RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE4);
        RVP_GlStateSync.bindTexture2D(cellsTexture);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        // Every slice reads from the start of ZEROS; a width and height of at most 64 stay within
        // its 4096 shorts.
        ZEROS.position(0);
        try {
            for (int z = bounds[2]; z < bounds[5]; z++) {
                GL11.glTexSubImage2D(
                        GL11.GL_TEXTURE_2D,
                        0,
                        (slot & 3) * ATLAS_SIZE + (z & 7) * SIZE + bounds[0],
                        (slot >> 2) * ATLAS_SIZE + (z >> 3) * SIZE + bounds[1],
                        bounds[3] - bounds[0],
                        bounds[4] - bounds[1],
                        GL30.GL_RED_INTEGER,
                        GL11.GL_UNSIGNED_SHORT,
                        ZEROS
                );
            }
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        }
    }

    // Each slot's 512x512 tile holds its 64 z-slices of 64x64 cells in an 8x8 grid.
    static int atlasIndex(int x, int y, int z) {
        // For example, x = 3, y = 5, z = 10 gives 3 + 2·64 = 131 plus (5 + 64)·512 = 35328, so
        // index 35459.
        return x + (z & 7) * SIZE + (y + (z >> 3) * SIZE) * ATLAS_SIZE;
    }

    private static short[] section(ClientLevel level, int x, int y, int z) {
        long key = SectionPos.m_123209_(x, y, z);
        var cached = SECTIONS.get(key);
        if (cached != null) return cached;
        // Passing false with the given status means a chunk that is not already available yields
        // null, and that area is treated as empty rather than guessed.
        LevelChunk chunk = level.m_7726_().m_7587_(x, z, ChunkStatus.f_62326_, false);
        // Converts the section y into an index of the chunk's section array, measured from the
        // level's value from m_141937_ shifted down by 4.
        int index = y - (level.m_141937_() >> 4);
        if (chunk == null || index < 0 || index >= chunk.m_7103_().length || chunk.m_7103_()[index].m_188008_()) {
            SECTIONS.put(key, AIR);
            return AIR;
        }
        LevelChunkSection section = chunk.m_7103_()[index];
        var data = new short[AIR.length];
        var position = new BlockPos.MutableBlockPos();
        for (int localY = 0; localY < 16; localY++)
            for (int localZ = 0; localZ < 16; localZ++)
                for (int localX = 0; localX < 16; localX++) {
                    var state = section.m_62982_(localX, localY, localZ);
                    // States for which m_60795_ is true keep index 0. Palette indices stay below
                    // MAX_SHAPES, so the short cast does not wrap.
                    if (!state.m_60795_())
                        data[(localY << 8) + (localZ << 4) + localX] = (short) shape(level, state, position.m_122178_(
                                (x << 4) + localX,
                                (y << 4) + localY,
                                (z << 4) + localZ
                        ));
                }
        SECTIONS.put(key, data);
        return data;
    }

    private static int shape(ClientLevel level, BlockState state, BlockPos position) {
        // For blocks where m_49967_ is true, the shape is rebuilt at each position and never
        // stored per state, because it may differ between positions.
        boolean dynamic = state.m_60734_().m_49967_();
        Integer cached = dynamic ? null : STATES.get(state);
        if (cached != null) return cached;
        // Copying the box list gives an immutable key, so the map entry stays valid.
        List<AABB> boxes = List.copyOf(state.m_60812_(level, position).m_83299_());
        Integer previous = SHAPES.get(boxes);
        int result;
        // An empty box list maps to 0 and is never stored in SHAPES, so it uses no palette space.
        if (boxes.isEmpty()) result = 0;
        else if (previous != null) result = previous;
        else {
            // A shape takes one palette entry per box, starting at result. Exceeding 64 boxes or
            // the palette size throws, and prepare's catch disables the pass.
            if (boxes.size() > 64 || nextShape + boxes.size() > MAX_SHAPES)
                throw new IllegalStateException("碰撞形状表超出预算");
            result = nextShape;
            for (AABB box : boxes) putShape(nextShape++, box, boxes.size());
            SHAPES.put(boxes, result);
            paletteDirty = true;
        }
        if (!dynamic) STATES.put(state, result);
        return result;
    }

    private static void putShape(int index, AABB box, int count) {
        // Entry i occupies four floats in row 0 at i·4 and four in row 1 at (4096 + i)·4; for
        // index 2 these are 8 and 16392.
        int a = index * 4, b = (MAX_SHAPES + index) * 4;
        PALETTE.put(a, (float) box.f_82288_).put(a + 1, (float) box.f_82289_).put(a + 2, (float) box.f_82290_).put(a + 3, count);
        PALETTE.put(b, (float) box.f_82291_).put(b + 1, (float) box.f_82292_).put(b + 2, (float) box.f_82293_).put(b + 3, 0f);
    }

    private static void collectBodies(ClientLevel level, List<RVP_ScreenLight> lights, Vec3 camera, float partialTicks) {
        Arrays.fill(BODIES, 0f);
        bodyCount = 0;
        List<Entity> entities = new ArrayList<>();
        // Entities are skipped when m_6084_ is false or m_5833_ is true, when they are projectiles
        // or bullets, or when m_20205_ is below 0.2.
        for (var entity : level.m_104735_()) {
            if (!entity.m_6084_() || entity.m_5833_()
                    || entity instanceof Projectile || entity instanceof RVP_BaseBullet
                    || entity.m_20205_() < 0.2f) continue;
            // Also skips the entity from m_91288_ when the option checked through m_92176_ reports
            // m_90612_ as true.
            if (entity == Minecraft.m_91087_().m_91288_() && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) continue;
            // Keeps only entities whose box, grown by a light's radius, contains that light's
            // position.
            if (lights.stream().anyMatch(light -> entity.m_20191_()
                    .m_82400_(light.radius()).m_82390_(light.position())))
                entities.add(entity);
        }
        // Sorted ascending by m_20238_ against the camera, so when the 48-body limit is hit the
        // entities first in that order are kept.
        entities.sort(Comparator.comparingDouble(entity -> entity.m_20238_(camera)));
        for (var entity : entities) {
            if (bodyCount >= MAX_BODIES) break;
            if (entity instanceof AbstractVehicle vehicle) {
                // Only the 16 largest cubes by OBB size are considered per vehicle, so a single
                // vehicle cannot take more than 16 of the 48 body slots.
                var orderedCubes = vehicle.getVehicleCubeOBBs().stream()
                        .sorted(Comparator.comparingDouble(
                                (VehicleCubeOBB cube) -> cube.obb().getSize()
                        ).reversed())
                        .limit(16)
                        .toList();
                for (var cube : orderedCubes) {
                    if (bodyCount >= MAX_BODIES) break;
                    if (cube.position == null || cube.rotation == null) continue;
                    // Interpolates between positionO and position by partialTicks when positionO
                    // is present; otherwise it uses position directly.
                    Vec3 center = cube.positionO == null
                            ? cube.position
                            : cube.positionO.m_165921_(cube.position, partialTicks);
                    Quaternionf rotation = interpolateBodyRotation(
                            cube.rotationO,
                            cube.rotation,
                            partialTicks
                    );
                    addBody(
                            center,
                            cube.obb().extents(),
                            rotation,
                            lights,
                            camera, vehicle.m_20148_()
                    );
                }
            } else {
                // Shifts the current box by the gap between m_20318_(partialTicks) and m_20182_,
                // so it follows the interpolated position.
                Vec3 offset = entity.m_20318_(partialTicks).m_82546_(entity.m_20182_());
                AABB box = entity.m_20191_().m_82383_(offset);
                addBody(
                        box.m_82399_(),
                        new Vector3f((float) box.m_82362_() / 2f, (float) box.m_82376_() / 2f, (float) box.m_82385_() / 2f),
                        new Quaternionf(), lights, camera, null
                );
            }
        }
    }

    static Quaternionf interpolateBodyRotation(
            Quaternionf previous,
            Quaternionf current,
            float partialTicks) {
        // Slerp runs only when the two rotations differ. Both branches build a new quaternion, so
        // neither input is changed by normalize.
        Quaternionf rotation = previous == null || previous.equals(current)
                ? new Quaternionf(current)
                : new Quaternionf(previous).slerp(current, partialTicks);
        return rotation.normalize();
    }

    static boolean sourceTouchesBody(
            Vec3 source,
            Vec3 center,
            Vector3f extents,
            Quaternionf rotation) {
        Vector3d pointer = new Vector3d(
                source.f_82479_ - center.f_82479_,
                source.f_82480_ - center.f_82480_,
                source.f_82481_ - center.f_82481_
        );
        // Rotates the offset into the box's local frame, where the test becomes a plain per-axis
        // extent check. For example, with extents (1, 0.5, 1), an offset of 1.001 on x passes
        // because it is at most 1.002.
        new Quaterniond(rotation).transformInverse(pointer);
        return Math.abs(pointer.x) <= extents.x + SOURCE_CONTACT_MARGIN
                && Math.abs(pointer.y) <= extents.y + SOURCE_CONTACT_MARGIN
                && Math.abs(pointer.z) <= extents.z + SOURCE_CONTACT_MARGIN;
    }

    private static void addBody(Vec3 center, Vector3f extents, Quaternionf rotation, List<RVP_ScreenLight> lights, Vec3 camera, UUID sourceVehicle) {
        // Bit i of the mask marks light i as shadowed by this body, so the light list must index
        // within an int's 32 bits.
        int mask = 0;
        boolean occludeOwn = RVP_LightingConfig.sourceVehicleOccludesOwnLight();
        for (int index = 0; index < lights.size(); index++) {
            var light = lights.get(index);
            // Unless the config says otherwise, a vehicle's own parts do not shadow lights whose
            // persistentKey equals the vehicle's UUID.
            if (!occludeOwn && sourceVehicle != null && sourceVehicle.equals(light.persistentKey())) continue;
            // Bounding-sphere rejection: the body cannot reach the light when its center is
            // farther away than the radius plus the length of the half-extent vector.
            if (center.m_82554_(light.position()) > light.radius() + extents.length()) continue;
            // A light inside or touching the box is not shadowed by it; otherwise every ray from
            // that light would start inside the occluder.
            if (sourceTouchesBody(light.position(), center, extents, rotation)) continue;
            mask |= 1 << index;
        }
        // Bodies that affect no light are not stored, which keeps the 48 slots for useful
        // occluders.
        if (mask == 0) return;
        int at = bodyCount++ * BODY_STRIDE;
        BODIES[at] = (float) (center.f_82479_ - camera.f_82479_);
        BODIES[at + 1] = (float) (center.f_82480_ - camera.f_82480_);
        BODIES[at + 2] = (float) (center.f_82481_ - camera.f_82481_);
        BODIES[at + 3] = extents.x;
        BODIES[at + 4] = extents.y;
        BODIES[at + 5] = extents.z;
        BODIES[at + 6] = rotation.x;
        BODIES[at + 7] = rotation.y;
        BODIES[at + 8] = rotation.z;
        BODIES[at + 9] = rotation.w;
        BODIES[at + 10] = mask;
    }

    private static void ensureTextures() {
        // A nonzero handle means both textures already exist; release resets it to 0 so they are
        // recreated.
        if (cellsTexture != 0) return;
        try (UnpackState ignored = new UnpackState()) {
            // Fresh textures hold no cells, so every slot's tick is invalidated and its bounds
            // emptied, forcing a full upload without a zeroing pass.
            Arrays.fill(UPLOADED_TICKS, Long.MIN_VALUE);
            for (var bounds : UPLOADED_BOUNDS) Arrays.fill(bounds, 0);

            cellsTexture = GL11.glGenTextures();
            RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE4);
            RVP_GlStateSync.bindTexture2D(cellsTexture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // The 2048 × 1024 R16UI atlas holds eight 512 tiles: slot & 3 picks the column and
            // slot >> 2 the row.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R16UI, ATLAS_SIZE * 4, ATLAS_SIZE * 2, 0, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_SHORT, (ByteBuffer) null);
            paletteTexture = GL11.glGenTextures();
            RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE5);
            RVP_GlStateSync.bindTexture2D(paletteTexture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, MAX_SHAPES, 2, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
            // Index 1 is preset as the full unit cube, so states with exactly that box list reuse
            // it through SHAPES.
            putShape(1, new AABB(0, 0, 0, 1, 1, 1), 1);
            SHAPES.put(List.of(new AABB(0, 0, 0, 1, 1, 1)), 1);
            paletteDirty = true;
        }
    }

    /**
     * Saves every pixel-unpack parameter and the unpack buffer binding, sets known values for the
     * uploads here, and puts the saved values back on close.
     */
    private static final class UnpackState implements AutoCloseable {
        private static final int[] PARAMETERS = {
                GL11.GL_UNPACK_ALIGNMENT,
                GL11.GL_UNPACK_ROW_LENGTH,
                GL11.GL_UNPACK_SKIP_PIXELS,
                GL11.GL_UNPACK_SKIP_ROWS,
                GL12.GL_UNPACK_IMAGE_HEIGHT,
                GL12.GL_UNPACK_SKIP_IMAGES,
                GL11.GL_UNPACK_SWAP_BYTES,
                GL11.GL_UNPACK_LSB_FIRST
        };

        private final int[] values = new int[PARAMETERS.length];
        /**
         * Field initializers run before the constructor body, so the previous binding is read
         * before the constructor unbinds it.
         */
        private final int buffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);

        private UnpackState() {
            for (int index = 0; index < PARAMETERS.length; index++) {
                values[index] = GL11.glGetInteger(PARAMETERS[index]);
                // Alignment 1 lets rows of 16-bit texels pack tightly: a width of 17 is 34 bytes,
                // which alignment 4 would pad to 36. Every other parameter is set to 0.
                GL11.glPixelStorei(PARAMETERS[index], index == 0 ? 1 : 0);
            }
            // A bound unpack buffer would turn the upload pointers into buffer offsets.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        }

        @Override
        public void close() {
            for (int index = 0; index < PARAMETERS.length; index++) {
                GL11.glPixelStorei(PARAMETERS[index], values[index]);
            }
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, buffer);
        }
    }

    static void release() {
        ready = false;
        // Setting available to true here is the only way to re-enable the pass after prepare has
        // disabled it.
        available = true;
        world = null;
        tick = Long.MIN_VALUE;
        bodyCount = 0;
        SECTIONS.clear();
        STATES.clear();
        SHAPES.clear();
        // Shape indices restart after the reserved 0 and 1; ensureTextures writes entry 1 again
        // when it recreates the palette.
        nextShape = 2;
        Arrays.fill(ORIGINS, 0f);
        Arrays.fill(BODIES, 0f);
        Arrays.fill(UPLOADED_ORIGINS, null);
        for (var bounds : UPLOADED_BOUNDS) Arrays.fill(bounds, 0);
        if (cellsTexture != 0) {
            GL11.glDeleteTextures(cellsTexture);
            cellsTexture = 0;
        }
        if (paletteTexture != 0) {
            RenderSystem.deleteTexture(paletteTexture);
            paletteTexture = 0;
        }
        description = "三维遮挡尚未准备";
    }
}
