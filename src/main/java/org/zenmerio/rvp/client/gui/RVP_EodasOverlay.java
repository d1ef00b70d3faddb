/*
 * Draws flight readouts inside the EODAS window while an active aircraft exists, the window has
 * been drawn and the option flag tested first is false. It shows a heading tape, a fixed cross,
 * speed, G, angle of attack and ground clearance. Every element is placed relative to the viewport
 * centre, inside a pose scale worked out from the framebuffer and GUI sizes, so the layout follows
 * the viewport's pixel size.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.joml.Vector3f;
import org.zenmerio.rvp.client.shader.RVP_EodasRenderer;
import org.zenmerio.rvp.client.shader.RVP_EodasViewport;
import org.zenmerio.rvp.client.state.RVP_EodasState;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

/** Flight readouts drawn inside the EODAS window. */
public final class RVP_EodasOverlay implements IGuiOverlay {
    private static final int WHITE = 0xFFF3FFF3;
    private static final float HEADING_SCALE = 4.6f;

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        var aircraft = RVP_EodasState.activeAircraft();
        var mc = Minecraft.m_91087_();
        if (aircraft == null || !RVP_EodasRenderer.windowDrawn() || mc.f_91066_.f_92062_) {
            return;
        }
        var target = mc.m_91385_();
        var viewport = RVP_EodasViewport.forSize(target.f_83915_, target.f_83916_);
        // GUI units per framebuffer pixel; a 1920x1080 target with a 960x540 GUI gives 0.5 for
        // both.
        float xScale = width / (float) target.f_83915_;
        float yScale = height / (float) target.f_83916_;
        // When the two ratios match, one scaled unit is one framebuffer pixel up to a height of
        // 1080, and grows in proportion above it. For example, 1080 high at ratio 0.5 gives 0.5,
        // and 2160 high at ratio 0.5 gives 1.0.
        float scale = Math.max(1f, target.f_83916_ / 1080f) * Math.min(xScale, yScale);
        // Dividing by scale gives radii in the scaled pose's units. With halfWidth 400, xScale 0.5
        // and scale 0.5, the columns sit 192 units either side of centre.
        int valueRadius = Math.round(viewport.halfWidth() * xScale * 0.48f / scale);
        int verticalRadius = Math.round(viewport.halfHeight() * yScale * 0.22f / scale);
        // The heading tape sits above centre at 27 percent of the half-height; readouts sit below
        // it at 22 percent.
        int headingY = -Math.round(viewport.halfHeight() * yScale * 0.27f / scale);
        float heading = Mth.m_14091_(mc.f_91063_.m_109153_().m_90590_() + 180f, 360f);

        var velocity = aircraft.m_20184_();
        double speed = velocity.m_82553_();
        var up = aircraft.rotYXZ(partialTick).transform(new Vector3f(0f, 1f, 0f));
        // The ratio is minus the velocity's share along the aircraft's up axis, kept within asin's
        // domain. Speed 10 with a component of -1 gives asin(0.1), about 5.7 degrees; near-zero
        // speed returns 0 to avoid dividing by it.
        double angleOfAttack = speed < 1.0E-4
                ? 0.0
                : Math.toDegrees(Math.asin(Mth.m_14008_(-velocity.m_82526_(new Vec3(up)) / speed, -1.0, 1.0)));
        // Without this, values such as -0.03 would print as "-0.0".
        if (Math.abs(angleOfAttack) < 0.05) {
            angleOfAttack = 0.0;
        }

        var pose = graphics.m_280168_();
        pose.m_85836_();
        // The finally block pops the pose even if a draw call throws, keeping the stack balanced.
        try {
            pose.m_252880_(viewport.centerX() * xScale, viewport.centerY() * yScale, 0f);
            pose.m_85841_(scale, scale, 1f);
            drawHeading(graphics, mc.f_91062_, heading, headingY);

            // Fixed bore cross at the window centre.
            graphics.m_280509_(-4, 0, 5, 1, WHITE);
            graphics.m_280509_(0, -4, 1, 5, WHITE);

            // Speed is multiplied by 72 and truncated, so 2.5 shows as 180; G and alpha follow 12
            // and 23 units below it in the left column.
            drawValue(graphics, mc.f_91062_, Long.toString((long) (speed * 72.0)), -valueRadius, verticalRadius, false);
            graphics.m_280056_(mc.f_91062_, String.format(Locale.ROOT, "G %.1f",
                    LocalVehiclePlayer.instance.displayG), -valueRadius, verticalRadius + 12, WHITE, true);
            graphics.m_280056_(mc.f_91062_, String.format(Locale.ROOT, "\u03b1 %.1f",
                    angleOfAttack), -valueRadius, verticalRadius + 23, WHITE, true);
            // The altitude goes in the right column and is centred on valueRadius.
            drawValue(graphics, mc.f_91062_, altitude(aircraft, partialTick), valueRadius, verticalRadius, true);
        } finally {
            pose.m_85849_();
        }
    }

    /** Draws a readout at 1.2x scale, centred on x when {@code right} is set. */
    private static void drawValue(GuiGraphics graphics, Font font, String value, int x, int y, boolean right) {
        var pose = graphics.m_280168_();
        pose.m_85836_();
        try {
            pose.m_252880_(x, y, 0f);
            pose.m_85841_(1.2f, 1.2f, 1f);
            // Without right, the value is left-aligned at x; the 1.2 scale follows the
            // translation, so it never moves the anchor.
            graphics.m_280056_(font, value, right ? -font.m_92895_(value) / 2 : 0, 0, WHITE, true);
        } finally {
            pose.m_85849_();
        }
    }

    private static void drawHeading(GuiGraphics graphics, Font font, float heading, int y) {
        // Draws three ticks: the nearest multiple of 10 and its neighbours, 4.6 units per degree
        // from the heading. At heading 357 the centre is 360, so 350, 360 and 370 land at x = -32,
        // 14 and 60 with labels "35", "00" and "01".
        int centre = Math.round(heading / 10f) * 10;
        for (int degrees = centre - 10; degrees <= centre + 10; degrees += 10) {
            int x = Math.round((degrees - heading) * HEADING_SCALE);
            String label = String.format(Locale.ROOT, "%02d", Math.floorMod(degrees, 360) / 10);
            graphics.m_280137_(font, label, x, y, WHITE);
            graphics.m_280509_(x, y + 11, x + 1, y + 15, WHITE);
        }
        // A fixed caret under x = 0 marks the exact heading against the moving ticks.
        graphics.m_280509_(0, y + 18, 1, y + 19, WHITE);
        graphics.m_280509_(-1, y + 19, 0, y + 21, WHITE);
        graphics.m_280509_(1, y + 19, 2, y + 21, WHITE);
    }

    /** Height above the motion-blocking ground below the aircraft, or a dash if that chunk isn't loaded. */
    private static String altitude(FixedWingVehicle aircraft, float partialTick) {
        int x = aircraft.m_146903_();
        int z = aircraft.m_146907_();
        var level = aircraft.m_9236_();
        // Shifting by 4 gives the chunk coordinate, and it stays correct for negatives: block -1
        // maps to chunk -1.
        if (!level.m_7726_().m_5563_(x >> 4, z >> 4)) {
            return "\u2014";
        }
        int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        double y = Mth.m_14139_(partialTick, aircraft.f_19855_, aircraft.m_20186_());
        // The result is rounded and never drops below 0, so y 120.6 above ground 64 shows "57".
        return Long.toString(Math.max(0L, Math.round(y - ground)));
    }
}
