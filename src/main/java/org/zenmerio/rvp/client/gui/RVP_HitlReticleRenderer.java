/*
 * Draws HUD reticles as size-independent shapes. The shapes are a screen-centred reference ring
 * with long cross arms, an aim diamond with a small cross, and, for the TV view, corner brackets,
 * a gapped cross and an X mark. Each draw method gets scale() against a 1920x1080 layout and stops
 * if it is not positive or the position is non-finite. It then brackets its pose changes, moves
 * the origin, scales, and draws in layout units. Diagonal strokes go through line().
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;

import org.zenmerio.vehicle.client.render.util.GuiHelper;

public final class RVP_HitlReticleRenderer {
	public static final int HUD_COLOR = 0xFFFFFFFF;
	private static final int REFERENCE_COLOR = 0xD9FFFFFF;
	private static final float REFERENCE_WIDTH = 1920.0F;
	private static final float REFERENCE_HEIGHT = 1080.0F;

	private static final float RING_RADIUS = 125.0F;
	private static final int HORIZONTAL_ARM = 342;
	private static final int VERTICAL_ARM = 151;
	private static final int CENTER_GAP = 32;
	private static final int STROKE = 2;

	private static final int DIAMOND_RADIUS = 30;
	/**
	 * Works out to 13, so each diamond stroke moves 13 units along both axes from a tip.
	 */
	private static final int DIAMOND_CORNER = STROKE + 11;
	private static final int AIM_CROSS_HALF = CENTER_GAP - 18;

	// TV camera reticle: corner brackets plus four short cross arms.
	private static final int TARGET_RADIUS = 18;
	private static final int TARGET_GAP = 5;
	/**
	 * TV_HALF is 50 and TV_CROSS is 42, so the TV aim arms span 10 to 42 units from centre.
	 */
	private static final int TV_HALF = DIAMOND_RADIUS + 20;
	private static final float TV_ELEMENT_SCALE = 1.3F;
	private static final int TV_CORNER = 27;
	private static final int TV_CROSS = AIM_CROSS_HALF + 28;
	private static final int TV_GAP = 10;

	private RVP_HitlReticleRenderer() {
	}

	public static void drawTvReference(final GuiGraphics graphics) {
		final float scale = scale(graphics);
		if (scale <= 0) return;

		final PoseStack pose = graphics.m_280168_();
		pose.m_85836_();
		pose.m_85837_(graphics.m_280182_() * 0.5D, graphics.m_280206_() * 0.5D, 0.0D);
		pose.m_85841_(scale * TV_ELEMENT_SCALE, scale * TV_ELEMENT_SCALE, 1.0F);

		// Side -1 draws the top and left edges and side 1 the bottom and right. There the TV_HALF
		// - STROKE offset keeps the 2-unit stroke inside the 50-unit box. Each pass puts a 27-unit
		// bar at both ends of two edges, giving four L-shaped corners.
		for (int side = -1; side <= 1; side += 2) {
			final int y = side < 0 ? -TV_HALF : TV_HALF - STROKE;
			graphics.m_280509_(-TV_HALF, y, -TV_HALF + TV_CORNER, y + STROKE, HUD_COLOR);
			graphics.m_280509_(TV_HALF - TV_CORNER, y, TV_HALF, y + STROKE, HUD_COLOR);
			final int x = side < 0 ? -TV_HALF : TV_HALF - STROKE;
			graphics.m_280509_(x, -TV_HALF, x + STROKE, -TV_HALF + TV_CORNER, HUD_COLOR);
			graphics.m_280509_(x, TV_HALF - TV_CORNER, x + STROKE, TV_HALF, HUD_COLOR);
		}
		pose.m_85849_();
	}

	public static void drawTvAim(final GuiGraphics graphics, final double x, final double y) {
		final float scale = scale(graphics);
		if (scale <= 0 || !Double.isFinite(x) || !Double.isFinite(y)) return;

		final PoseStack pose = graphics.m_280168_();
		pose.m_85836_();
		pose.m_85837_(x, y, 0.0D);
		pose.m_85841_(scale * TV_ELEMENT_SCALE, scale * TV_ELEMENT_SCALE, 1.0F);
		// For STROKE 2, -STROKE / 2 and (STROKE + 1) / 2 are -1 and 1, a 2-unit bar centred on the
		// axis; a stroke of 3 would give -1 to 2. Arms start TV_GAP out, leaving the centre open.
		graphics.m_280509_(-TV_CROSS, -STROKE / 2, -TV_GAP, (STROKE + 1) / 2, HUD_COLOR);
		graphics.m_280509_(TV_GAP, -STROKE / 2, TV_CROSS, (STROKE + 1) / 2, HUD_COLOR);
		graphics.m_280509_(-STROKE / 2, -TV_CROSS, (STROKE + 1) / 2, -TV_GAP, HUD_COLOR);
		graphics.m_280509_(-STROKE / 2, TV_GAP, (STROKE + 1) / 2, TV_CROSS, HUD_COLOR);
		pose.m_85849_();
	}

	public static float scale(final GuiGraphics graphics) {
		// Takes the smaller ratio so the layout fits without stretching. A 960x540 GUI gives 0.5
		// and 854x480 about 0.444. A zero-sized GUI gives 0, which the callers treat as nothing to
		// draw.
		return Math.min(graphics.m_280182_() / REFERENCE_WIDTH, graphics.m_280206_() / REFERENCE_HEIGHT);
	}

	public static void drawReference(final GuiGraphics graphics) {
		final float scale = scale(graphics);
		if (scale <= 0) return;

		graphics.m_280262_();
		final PoseStack pose = graphics.m_280168_();
		pose.m_85836_();
		pose.m_252880_(graphics.m_280182_() * 0.5F, graphics.m_280206_() * 0.5F, 0.0F);
		pose.m_85841_(scale, scale, 1.0F);

		// Reference ring drawn with the shared anti-aliased circle stroke.
		GuiHelper.drawCircle(pose, 0.0F, 0.0F, RING_RADIUS, REFERENCE_COLOR, 0.016F, 0F, 1F);

		// Arms run from 32 to 342 units horizontally and 32 to 151 vertically around the
		// radius-125 ring.
		graphics.m_280509_(-HORIZONTAL_ARM, -STROKE / 2, -CENTER_GAP, (STROKE + 1) / 2, REFERENCE_COLOR);
		graphics.m_280509_(CENTER_GAP, -STROKE / 2, HORIZONTAL_ARM, (STROKE + 1) / 2, REFERENCE_COLOR);
		graphics.m_280509_(-STROKE / 2, -VERTICAL_ARM, (STROKE + 1) / 2, -CENTER_GAP, REFERENCE_COLOR);
		graphics.m_280509_(-STROKE / 2, CENTER_GAP, (STROKE + 1) / 2, VERTICAL_ARM, REFERENCE_COLOR);
		pose.m_85849_();
	}

	public static void drawAim(final GuiGraphics graphics, final double x, final double y) {
		final float scale = scale(graphics);
		if (scale <= 0 || !Double.isFinite(x) || !Double.isFinite(y)) return;

		final PoseStack pose = graphics.m_280168_();
		pose.m_85836_();
		pose.m_85837_(x, y, 0.0D);
		pose.m_85841_(scale, scale, 1.0F);
		// On each side, strokes leave the top, bottom, left and right tips and run 13 units
		// diagonally inward. Only the tips of a 30-unit diamond are outlined, each by two strokes.
		for (int side = -1; side <= 1; side += 2) {
			line(graphics, 0, -DIAMOND_RADIUS, side * DIAMOND_CORNER, -DIAMOND_RADIUS + DIAMOND_CORNER);
			line(graphics, 0, DIAMOND_RADIUS, side * DIAMOND_CORNER, DIAMOND_RADIUS - DIAMOND_CORNER);
			line(graphics, -DIAMOND_RADIUS, 0, -DIAMOND_RADIUS + DIAMOND_CORNER, side * DIAMOND_CORNER);
			line(graphics, DIAMOND_RADIUS, 0, DIAMOND_RADIUS - DIAMOND_CORNER, side * DIAMOND_CORNER);
		}
		graphics.m_280509_(-AIM_CROSS_HALF, -STROKE / 2, AIM_CROSS_HALF, (STROKE + 1) / 2, HUD_COLOR);
		graphics.m_280509_(-STROKE / 2, -AIM_CROSS_HALF, (STROKE + 1) / 2, AIM_CROSS_HALF, HUD_COLOR);
		pose.m_85849_();
	}

	public static void drawDesignation(final GuiGraphics graphics, final double x, final double y) {
		final float scale = scale(graphics);
		if (scale <= 0 || !Double.isFinite(x) || !Double.isFinite(y)) return;

		final PoseStack pose = graphics.m_280168_();
		pose.m_85836_();
		pose.m_85837_(x, y, 0.0D);
		pose.m_85841_(scale * TV_ELEMENT_SCALE, scale * TV_ELEMENT_SCALE, 1.0F);
		// Four strokes from (±5, ±5) to (±18, ±18) form an open-centred X. Each is round(hypot(13,
		// 13)) = 18 units before the 1.3x scale.
		for (int dx = -1; dx <= 1; dx += 2)
			for (int dy = -1; dy <= 1; dy += 2)
				line(graphics, dx * TARGET_GAP, dy * TARGET_GAP, dx * TARGET_RADIUS, dy * TARGET_RADIUS);
		pose.m_85849_();
	}

	public static int distanceLabelOffset(final GuiGraphics graphics) {
		// Ring radius plus 28 layout units, in GUI units; at scale 0.5 this is round(76.5) = 77.
		return Math.round((RING_RADIUS + 28) * scale(graphics));
	}

	private static void line(final GuiGraphics graphics, final float x0, final float y0, final float x1, final float y1) {
		final PoseStack pose = graphics.m_280168_();
		pose.m_85836_();
		// Moves to the start and rotates by the segment's atan2 angle, so a bar from 0 to the
		// rounded length lies on the segment. The nested pose keeps each rotation from carrying
		// into the next stroke.
		pose.m_252880_(x0, y0, 0);
		pose.m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(y1 - y0, x1 - x0)));
		graphics.m_280509_(0, -STROKE / 2, Math.round((float) Math.hypot(x1 - x0, y1 - y0)), (STROKE + 1) / 2, HUD_COLOR);
		pose.m_85849_();
	}
}
