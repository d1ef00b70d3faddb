/*
 * Draws the vehicle preview behind the workshop GUI in three layers: a soft backdrop texture
 * stretched to cover the area, the vehicle rendered through its entity renderer under this
 * object's orbit, zoom and pan state, and a blended mist-and-scanline strip on top.
 * prepareBackdrop builds the blurred, colour-graded backdrop image from the rain texture, and
 * installBackdrop registers it together with a fresh atmosphere texture. The constructor registers
 * plain fallbacks when those locations are empty. For auxiliary previews it also measures a tight
 * bounding frame from the model geometry once, at the starting angle, which drawModel then uses
 * for fitting and centring.
 */
package org.zenmerio.rvp.client.screen;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunk;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.zenmerio.vehicle.client.render.entity.vehicle.VehicleRender;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

final class RVP_WorkshopPreview
{
    private static final ResourceLocation RAIN = new ResourceLocation("ywzj_rvp", "textures/gui/workshop_rain.png");
    private static final ResourceLocation ATMOSPHERE = new ResourceLocation("ywzj_rvp", "dynamic/workshop_atmosphere");
    private static final double ASPECT = 16D / 9D;
    private static final Vector3f KEY_LIGHT = new Vector3f(-.53F, .8F, .45F).normalize();
    private static final Vector3f FILL_LIGHT = new Vector3f(.66F, .43F, .62F).normalize();
    static final float FRONT_YAW = -34F, FRONT_PITCH = 4F;
    /**
     * View state that reset, zoom and drag change and drawModel reads each frame.
     */
    private float yaw, pitch, zoom, panX, panY;
    private final boolean fixedWing, auxiliary;
    /**
     * Bounds measured once at the starting yaw and pitch, and only for auxiliary previews. It is
     * null otherwise or when measuring fails, and drawModel then falls back to the structure
     * length and height.
     */
    private final Frame frame;

    RVP_WorkshopPreview(AbstractVehicle vehicle, boolean auxiliary)
    {
        // instanceof is false for a null vehicle, so a null vehicle simply counts as not
        // fixed-wing.
        this.fixedWing = vehicle instanceof FixedWingVehicle;
        this.auxiliary = auxiliary;
        // Must run before measureFrame, which reads the yaw and pitch that reset assigns.
        reset();
        frame = auxiliary && vehicle != null ? measureFrame(vehicle, yaw, pitch) : null;
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        // Registers the raw rain image only when nothing is registered yet, so an installed graded
        // backdrop is not overwritten.
        if(textures.m_174786_(RAIN, null) == null) textures.m_118495_(RAIN, new SimpleTexture(RAIN));
        // Anything at this location that is not an Atmosphere is replaced.
        if(!(textures.m_174786_(ATMOSPHERE, null) instanceof Atmosphere)) textures.m_118495_(ATMOSPHERE, new Atmosphere());
    }

    static NativeImage prepareBackdrop(ResourceManager resources) throws IOException
    {
        // Both the stream and the full-size source image are closed on exit. Only the returned
        // image outlives this method and belongs to the caller.
        try(InputStream input = resources.m_215595_(RAIN); NativeImage image = NativeImage.m_85058_(input))
        {
            int width = image.m_84982_(), height = image.m_85084_();
            // Shrink, grade and scale back up, which leaves a soft, blurred backdrop
            try(NativeImage reduced = new NativeImage(image.m_85102_(), Math.max(1, width / 11), Math.max(1, height / 11), false))
            {
                // Resampling to an eleventh of the size (1920x1080 becomes 174x98) throws away
                // detail, and grading this small copy is cheap. The Math.max guards keep images
                // under 11 pixels at least 1 pixel wide.
                image.m_85034_(0, 0, width, height, reduced); gradeBackdrop(reduced);
                // Scaling the graded copy back up to the source size gives the blur, since the
                // lost detail cannot return.
                NativeImage soft = new NativeImage(image.m_85102_(), width, height, false);
                reduced.m_85034_(0, 0, reduced.m_84982_(), reduced.m_85084_(), soft);
                return soft;
            }
        }
    }

    static void installBackdrop(NativeImage image)
    {
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        // A null image keeps whatever backdrop is already registered, but the atmosphere strip is
        // still rebuilt below.
        if(image != null)
        {
            DynamicTexture texture = new DynamicTexture(image);
            // The texture must be bound before the glTexParameteri calls, because they act on the
            // bound texture. Clamping stops the filtered edges from sampling pixels from the
            // opposite side.
            texture.m_117960_(true, false); texture.m_117966_(); GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE); GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            textures.m_118495_(RAIN, texture);
        }
        textures.m_118495_(ATMOSPHERE, new Atmosphere());
    }

    /**
     * Each pixel is pulled 28% toward its luma, then mixed toward a dark tint by bottom and toward
     * a light tint by sky. Both weights depend on radius, an ellipse centred at u .51, v .31. At
     * that centre radius is 0, so sky is .22 x .69 = .152 and bottom is .13 + .14 x .31 = .173. At
     * the bottom-right corner radius is about .998, so sky is 0 and bottom is about .73, which
     * darkens the edges.
     */
    private static void gradeBackdrop(NativeImage image)
    {
        int width = image.m_84982_(), height = image.m_85084_();
        for(int y = 0; y < height; y++) for(int x = 0; x < width; x++)
        {
            float u = (x + .5F) / width, v = (y + .5F) / height;
            float rx = (u - .51F) * 1.65F, ry = (v - .31F) * .85F, radius = Mth.m_14036_(rx * rx + ry * ry, 0F, 1F);
            float sky = .22F * Math.max(0F, 1F - 3.1F * radius) * (1F - v), bottom = .13F + .46F * radius + .14F * v;
            int pixel = image.m_84985_(x, y);
            // The colour is rebuilt with the same ABGR32 helpers, so each channel's lerp result
            // goes back into its own channel.
            int r = FastColor.ABGR32.m_266313_(pixel), g = FastColor.ABGR32.m_266446_(pixel), b = FastColor.ABGR32.m_266247_(pixel);
            float luma = .24F * r + .61F * g + .15F * b;
            image.m_84988_(x, y, FastColor.ABGR32.m_266248_(255, (int) Mth.m_14179_(sky, Mth.m_14179_(bottom, Mth.m_14179_(.28F, b, luma), 55F), 239F),
                    (int) Mth.m_14179_(sky, Mth.m_14179_(bottom, Mth.m_14179_(.28F, g, luma), 43F), 221F), (int) Mth.m_14179_(sky, Mth.m_14179_(bottom, Mth.m_14179_(.28F, r, luma), 48F), 199F)));
        }
    }

    private static final class Atmosphere extends SimpleTexture
    {
        private Atmosphere() { super(ATMOSPHERE); }
        // A one pixel wide strip of faint scanlines over a mist band near the bottom
        @Override protected TextureImage m_6335_(ResourceManager resources)
        {
            // A 1x768 strip that render stretches over the whole preview. The blur and clamp flags
            // in the returned metadata smooth the stretched rows.
            NativeImage image = new NativeImage(1, 768, false);
            for(int y = 0; y < image.m_85084_(); y++)
            {
                float v = (y + .5F) / image.m_85084_(), lobe = Math.max(0F, 1F - Math.abs(v - .81F) / .26F);
                // alpha composites the scanline over the fog. A row outside the lobe with y
                // divisible by 3 gets alpha .048 and pure scanline colour. Rows between scanlines
                // get fog only, which peaks at .23 where v is .81.
                float fog = .23F * lobe * lobe * (3F - 2F * lobe), line = y % 3 == 0 ? .048F : 0F, alpha = line + (1F - line) * fog;
                // scene is the fog's share of the blended colour. The zero check avoids 0/0 on
                // rows with neither fog nor a scanline.
                float scene = alpha == 0F ? 0F : (1F - line) * fog / alpha;
                image.m_84988_(0, y, FastColor.ABGR32.m_266248_((int) (255F * alpha), (int) Mth.m_14179_(scene, 34F, 117F), (int) Mth.m_14179_(scene, 22F, 100F), (int) Mth.m_14179_(scene, 24F, 103F)));
            }
            return new TextureImage(new TextureMetadataSection(true, true), image);
        }
    }

    /**
     * Fixed-wing vehicles start from a steeper three-quarter angle. Only the main, non-auxiliary
     * fixed-wing view starts zoomed in.
     */
    void reset() { yaw = fixedWing ? -48F : FRONT_YAW; pitch = fixedWing ? -14F : FRONT_PITCH; zoom = fixedWing && !auxiliary ? 1.12F : 1F; panX = panY = 0F; }
    /**
     * Each scroll step multiplies zoom by 1.12, clamped to .35..3; from 1, a delta of 2 gives
     * 1.2544.
     */
    void zoom(double scrollDelta) { zoom = Mth.m_14036_(zoom * (float) Math.pow(1.12, scrollDelta), .35F, 3F); }
    void drag(int button, double dx, double dy, int width, int height)
    {
        // Yaw wraps freely while pitch stops at ±75 degrees.
        if(button == 0) { yaw += (float) dx * .75F; pitch = Mth.m_14036_(pitch + (float) dy * .6F, -75F, 75F); }
        else { panX = Mth.m_14036_(panX + (float) dx / width, -.45F, .45F); panY = Mth.m_14036_(panY + (float) dy / height, -.45F, .45F); }
    }

    void render(GuiGraphics gui, AbstractVehicle vehicle, int width, int height)
    {
        // Cover fit: at 800x600 the draw size is 1067x600, centred at x -133, so the sides are
        // cropped instead of letters being boxed.
        int drawWidth = Math.max(width, (int) Math.ceil(height * ASPECT)), drawHeight = Math.max(height, (int) Math.ceil(width / ASPECT));
        gui.m_280163_(RAIN, (width - drawWidth) / 2, (height - drawHeight) / 2, 0F, 0F, drawWidth, drawHeight, drawWidth, drawHeight);
        // Flushing here commits the backdrop before drawModel clears depth and draws the model
        // over it.
        gui.m_280024_(0, 0, width, height, 0x08191B2B, 0x3A241C2A); gui.m_280262_();
        if(vehicle != null) drawModel(gui, vehicle, width, height);
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); gui.m_280163_(ATMOSPHERE, 0, 0, 0F, 0F, width, height, width, height); RenderSystem.disableBlend();
    }

    /**
     * center is in unrotated model space; width and height are extents along the view's screen
     * axes.
     */
    private record Frame(Vec3 center, double width, double height) {}

    /**
     * Poses the model at partial tick 1 and puts every vertex of every visible chunk through the
     * view rotation and its bone's global transform. It keeps an axis-aligned box in view space
     * and returns its size plus its centre rotated back to model space. With no vertices, min
     * stays at +infinity, so width is negative and the check at the end returns null.
     */
    private static Frame measureFrame(AbstractVehicle vehicle, float yaw, float pitch)
    {
        BakedModelInstance instance = vehicle.getVehicleModelInstance();
        if(instance == null) return null;
        VehicleRender.applyAnimationPose(vehicle, 1F, instance, false);
        // Pitch then yaw, the same order drawModel applies to the pose, so the measured extents
        // match what appears on screen.
        Quaternionf view = Axis.f_252529_.m_252977_(pitch).mul(Axis.f_252436_.m_252977_(yaw));
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY), max = new Vector3f(Float.NEGATIVE_INFINITY), point = new Vector3f();
        for(BakedGeometryChunk chunk : instance.baseModel().chunks())
        {
            // A new matrix for each chunk, because mul below changes it in place.
            Matrix4f transform = new Matrix4f().rotation(view);
            if(!chunk.isRootAttached())
            {
                // Skip chunks hanging from a hidden bone anywhere up the chain
                BoneState bone = instance.getBone(chunk.attachBoneIndex());
                while(bone.visible && bone.parentIndex() >= 0) bone = instance.getBone(bone.parentIndex());
                if(!bone.visible) continue;
                // The bone transform is multiplied after the view rotation, so vertices go from
                // bone to model to view space.
                transform.mul(instance.getGlobalTransform(chunk.attachBoneIndex()));
            }
            // Both arrays hold flat x, y, z triples.
            for(float[] vertices : new float[][] { chunk.quads().positions(), chunk.vertices().positions() })
                for(int i = 0; i < vertices.length; i += 3)
                {
                    transform.transformPosition(vertices[i], vertices[i + 1], vertices[i + 2], point);
                    min.min(point); max.max(point);
                }
        }
        double width = max.x - min.x, height = max.y - min.y;
        // Written as a negated test so NaN extents are also rejected.
        if(!(width > 0D && height > 0D)) return null;
        Vector3f center = min.lerp(max, .5F).rotate(view.conjugate());
        return new Frame(new Vec3(center.x, center.y, center.z), width, height);
    }

    private void drawModel(GuiGraphics gui, AbstractVehicle vehicle, int width, int height)
    {
        VehicleCubeOBB body = vehicle.getMainCubeOBB();
        double length = Math.max(1.5D, vehicle.getStructureLength()), high = body == null ? vehicle.m_20206_() : body.getHeight();
        // The fallback height adds 23% of the length and is never below 1.
        double previewWidth = frame == null ? length : frame.width(), previewHeight = frame == null ? Math.max(high + length * .23D, 1D) : frame.height();
        // Uses the tighter of the two fits. For example, an auxiliary 400x300 view with a 4x2
        // frame gives min(128/4, 81/2) = 32.
        double scale = Math.min(width * (auxiliary ? .32D : .85D) / previewWidth, height * (auxiliary ? .27D : .75D) / previewHeight);
        float s = (float) scale * zoom;
        Vec3 pivot = vehicle.centerOffset, center = body == null ? pivot : body.offset();
        // Centre priority is the measured frame, then the main body box, then the vehicle's centre
        // offset. The pivot stays at the centre offset.
        if(frame != null) center = frame.center();
        PoseStack pose = gui.m_280168_(); EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        pose.m_85836_();
        try
        {
            // Unlike the auxiliary view, which is centred, the main view anchors the model right
            // of and below centre.
            double screenX = auxiliary ? .5D : .607D, screenY = auxiliary ? .5D : fixedWing ? .59D : .633D;
            pose.m_85837_(width * (screenX + panX), height * (screenY + panY), 400D);
            // Negative Y scale turns model up into screen up, since GUI y grows downward.
            pose.m_252931_(new Matrix4f().scaling(s, -s, s));
            pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
            pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
            // Moves the chosen centre onto the anchor so the yaw and pitch rotations orbit around
            // it.
            pose.m_85837_(-center.f_82479_, -center.f_82480_, -center.f_82481_);
            // Undoes the vehicle's own world rotation about its pivot, so only yaw and pitch set
            // the preview angle.
            pose.m_272245_(vehicle.rotYXZ(1F).conjugate(new Quaternionf()), (float) pivot.f_82479_, (float) pivot.f_82480_, (float) pivot.f_82481_);
            RenderSystem.setShaderLights(KEY_LIGHT, FILL_LIGHT);
            // Clearing depth first keeps earlier GUI depth from hiding the model. The renderer
            // gets entity yaw 0, partial tick 1 and full-bright light.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_); RenderSystem.runAsFancy(() -> dispatcher.m_114382_(vehicle).m_7392_(vehicle, 0F, 1F, pose, gui.m_280091_(), 0xF000F0));
            // Flushes the model while the pose and lights are still set.
            gui.m_280262_();
        }
        finally { pose.m_85849_(); Lighting.m_84931_(); RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_); }
    }
}
