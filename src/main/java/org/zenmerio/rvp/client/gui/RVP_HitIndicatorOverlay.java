/*
 * Draws the hit panel each frame from the hit events held in RVP_ClientHitIndicatorState. render
 * turns the live events into text rows, sizes the panel from the row count and draws the frosted
 * frame. It then draws the replay proxy of the newest playing clip, and finally the rows over it.
 * prepareGlassBuffers uses the same panelBox geometry at MAX_ROWS to allocate the blur buffers
 * ahead of time, and releaseGlassBuffers frees them.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.zenmerio.rvp.client.render.RVP_HitPanelMesh;
import org.zenmerio.rvp.client.state.RVP_ClientHitIndicatorState;
import org.zenmerio.rvp.client.state.RVP_ClientHitReplay;

/**
 * The hit panel: the local player's latest hits (newest on top) on a frosted panel right of the
 * crosshair, each with its target, the part struck and the damage, or "destroyed", over the replay of
 * the newest hit whose clip is playing.
 */
public final class RVP_HitIndicatorOverlay implements IGuiOverlay {
    /** Rows shown at most; older hits wait until newer ones expire. */
    static final int MAX_ROWS = 4;
    /**
     * Panel width and per-row height are in GUI pixels; PAD is the inner margin on each side.
     */
    static final int PANEL_WIDTH = 150;
    static final int ROW_HEIGHT = 12;
    static final int PAD = 6;
    private static final double FONT_SIZE = 9.0;
    private static final int COLOR_HIT = 0xFFF2F2F2;
    private static final int COLOR_DESTROYED = 0xFFFF5A4A;
    private static final int COLOR_FRAME = 0x8CD8E2E8;

    /** One drawn row: its text and whether it reports a kill. */
    record Row(String text, boolean destroyed) {
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while the options flag f_92062_ is set, or when there is no level to
        // look targets up in.
        if (mc.f_91066_.f_92062_ || mc.f_91073_ == null) {
            return;
        }
        List<RVP_ClientHitIndicatorState.HitEvent> events = RVP_ClientHitIndicatorState.events();
        // Rows are built first, so an empty list skips the frame and the replay as well.
        List<Row> rows = rows(events, mc.f_91073_);
        if (rows.isEmpty()) {
            return;
        }
        int[] box = panelBox(width, height, rows.size());
        int border = drawPanelFrame(graphics, box[0], box[1], box[2], box[3], mc.m_91268_().m_85449_());
        // The replay goes after the glass and before the text, so the labels stay readable over
        // the model.
        drawReplay(graphics, events, box, partialTick);
        // Text starts inside the outline plus the padding, and each row's text sits FONT_SIZE
        // below that row's top.
        int y = box[1] + border + PAD;
        for (Row row : rows) {
            RVP_HitPanelGlass.label(graphics, RVP_HitPanelGlass.text(row.text(), FONT_SIZE,
                    row.destroyed() ? COLOR_DESTROYED : COLOR_HIT, row.destroyed()), box[0] + border + PAD, y + FONT_SIZE);
            y += ROW_HEIGHT;
        }
    }

    /**
     * The newest hits first, at most MAX_ROWS: "name [part] -damage" or "name destroyed". A row ages
     * by the replay's clock while its clip plays, else from its arrival.
     */
    static List<Row> rows(List<RVP_ClientHitIndicatorState.HitEvent> events, Level level) {
        List<Row> rows = new ArrayList<>();
        // Walks from the end of the list toward its start, and stops once MAX_ROWS rows are built.
        for (int i = events.size() - 1; i >= 0 && rows.size() < MAX_ROWS; i--) {
            RVP_ClientHitIndicatorState.HitEvent event = events.get(i);
            // An expired event is skipped rather than ending the loop, because each event ages by
            // its own clock and an older one may still be live.
            if (RVP_ClientHitReplay.elapsed(event) > RVP_ClientHitIndicatorState.LIFETIME_MS) {
                continue;
            }
            Entity target = level.m_6815_(event.targetId);
            // A target that is no longer in the client level shows as "#" plus its entity id.
            String name = target != null ? target.m_5446_().getString() : "#" + event.targetId;
            if (event.destroyed) {
                rows.add(new Row(name + " " + Component.m_237115_("overlay.ywzj_rvp.hit.destroyed").getString(), true));
                continue;
            }
            String part = event.bone == null || event.bone.isBlank() ? "" : " [" + event.bone + "]";
            // Damage is rounded, so a 12.6 hit on the turret reads "NAME [turret] -13"; a blank
            // bone drops the brackets.
            rows.add(new Row(name + part + " -" + Math.round(event.damage), false));
        }
        return rows;
    }

    /**
     * The newest hit whose replay is playing: its target's replay proxy, drawn by the entity renderer
     * into the panel's mesh scope, standing at the panel's bottom middle, its larger side the panel's height.
     */
    static void drawReplay(GuiGraphics graphics, List<RVP_ClientHitIndicatorState.HitEvent> events, int[] box, float partialTick) {
        int i = events.size() - 1;
        // Scans from newest to oldest for the event whose replay RVP_ClientHitReplay matches. If
        // none matches, or there is no proxy entity, nothing is drawn.
        while (i >= 0 && !RVP_ClientHitReplay.matches(events.get(i).replay)) {
            i--;
        }
        Entity proxy = i < 0 ? null : RVP_ClientHitReplay.entity(events.get(i).targetId);
        if (proxy == null) {
            return;
        }
        RVP_ClientHitReplay.beginRender(proxy);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // Moves the origin to the panel's horizontal middle, PAD above its bottom edge, and 50
        // units forward in z.
        pose.m_85837_((box[0] + box[2]) / 2.0D, box[3] - PAD, 50.0D);
        // With four rows the panel is 62 px tall, so a proxy 2.5 blocks high gets a scale of 24.8.
        // Anything under one block is treated as one block, which gives a scale of 62.
        float scale = (box[3] - box[1]) / Math.max(1.0F, Math.max(proxy.m_20205_(), proxy.m_20206_()));
        // The negative z scale and the half turn carry the world-space model into GUI space, where
        // y grows downward.
        pose.m_85841_(scale, scale, -scale);
        pose.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        MultiBufferSource.BufferSource buffers = graphics.m_280091_();
        // The mesh scope closes after the render call, and the pose is popped in finally, so a
        // render that throws still leaves the pose stack balanced.
        try (RVP_HitPanelMesh.Scope ignored = RVP_HitPanelMesh.open(buffers)) {
            Minecraft.m_91087_().m_91290_().m_114384_(proxy, 0.0D, 0.0D, 0.0D, 0.0F, partialTick, pose, buffers, 0xF000F0);
        } finally {
            pose.m_85849_();
        }
    }

    /** left, top, right, bottom: PANEL_WIDTH wide, 24 px right of the centre, starting at the centre line. */
    static int[] panelBox(int width, int height, int rows) {
        int left = width / 2 + 24;
        int top = height / 2;
        // For a 480x270 GUI with 2 rows: left 264, top 135, right 414, bottom 135 + 24 + 12 + 2 =
        // 173.
        return new int[] {left, top, left + PANEL_WIDTH, top + rows * ROW_HEIGHT + PAD * 2 + 2};
    }

    /**
     * Draws the frosted panel with its outline, the outline one GUI pixel or two framebuffer
     * pixels thick, whichever is more. Returns that thickness, so content can sit inside it.
     */
    static int drawPanelFrame(GuiGraphics graphics, int x0, int y0, int x1, int y1, double guiScale) {
        RVP_HitPanelGlass.draw(graphics, x0, y0, x1, y1);
        // At GUI scale 1 the outline is 2 px, at scale 2 it is round(1.0) = 1, and at scale 3 it
        // is round(0.67) = 1. It is never under 1.
        int border = Math.max(1, (int) Math.round(2.0 / guiScale));
        // The top and bottom strips span the full width while the sides run only between them, so
        // the translucent corners are not painted twice.
        graphics.m_280509_(x0, y0, x1, y0 + border, COLOR_FRAME);
        graphics.m_280509_(x0, y1 - border, x1, y1, COLOR_FRAME);
        graphics.m_280509_(x0, y0 + border, x0 + border, y1 - border, COLOR_FRAME);
        graphics.m_280509_(x1 - border, y0 + border, x1, y1 - border, COLOR_FRAME);
        return border;
    }

    /**
     * Allocates at most one blur level a call for a full panel, as the panel will ask for it;
     * true once all are ready.
     */
    public static boolean prepareGlassBuffers() {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        double scale = mc.m_91268_().m_85449_();
        // Sized for MAX_ROWS, the tallest the panel can get, so the buffers suit any row count.
        int[] box = panelBox(mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), MAX_ROWS);
        // Converts to framebuffer pixels: the right edge is rounded up and clamped to the
        // framebuffer width, and the left edge is rounded down.
        int width = Math.min(main.f_83917_, (int) Math.ceil(box[2] * scale)) - (int) Math.floor(box[0] * scale);
        int height = (int) Math.ceil((box[3] - box[1]) * scale);
        // A panel with no area, such as one starting past the framebuffer's right edge, reports
        // ready without allocating anything.
        return width <= 0 || height <= 0 || RVP_HitPanelGlass.prepareOne(width, height);
    }

    /** Frees the blur levels (logout and resource reload). */
    public static void releaseGlassBuffers() {
        RVP_HitPanelGlass.release();
    }
}
