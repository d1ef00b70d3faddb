/*
 * Paints a speed-versus-distance chart of a trajectory curve with Java2D onto a canvas bitmap. The
 * public draw sizes the canvas surface to the pixel size and scales the graphics, so the private
 * draw works in logical width and height. That draw lays out nice y ticks and a fixed 0..1500 m x
 * axis, then draws the grid, axes and curve, with second-pulse stretches in amber, followed by the
 * axis labels and tagged marks. A shared list of tag rectangles keeps tags from overlapping.
 */
package org.zenmerio.rvp.client.screen;

import com.sighs.apricityui.element.Canvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

import org.zenmerio.rvp.entity.projectile.RVP_WorkshopTrajectory;

final class RVP_WorkshopSpeedPlot
{
    /**
     * Prefix of the translation keys for mark labels.
     */
    private static final String KEY = "gui.ywzj_rvp.workshop.field.speed.";
    private static final Color INK = new Color(0xDEE5EC), AMBER = new Color(0xEEC17C);
    private static final Font LABEL_FONT = new Font("Dialog", Font.PLAIN, 14);

    static void draw(Canvas canvas, RVP_WorkshopTrajectory.Curve curve, boolean missile, int width, int height, int pixelWidth, int pixelHeight)
    {
        BufferedImage bitmap = canvas.getSurface();
        // When the surface is not the wanted pixel size, the logical size is set first. The pixel
        // size is applied only if that produced a surface of exactly the logical size.
        if(bitmap.getWidth() != pixelWidth || bitmap.getHeight() != pixelHeight)
        {
            canvas.setWidth(width); canvas.setHeight(height); bitmap = canvas.getSurface();
            if(bitmap.getWidth() == width && bitmap.getHeight() == height)
            {
                if(width != pixelWidth) canvas.setWidth(pixelWidth);
                if(height != pixelHeight) canvas.setHeight(pixelHeight);
            }
        }
        // Whatever surface results, the scale maps width x height onto it; a width of 300 on a
        // 600-pixel raster gives scale 2.
        int rasterWidth = canvas.getSurface().getWidth(), rasterHeight = canvas.getSurface().getHeight();
        canvas.renderOperation(g -> { g.scale((double) rasterWidth / width, (double) rasterHeight / height); draw(g, curve, missile, width, height); });
    }

    private static void draw(Graphics2D g, RVP_WorkshopTrajectory.Curve curve, boolean missile, int width, int height)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0x1E212B)); g.fillRect(0, 0, width, height); g.setFont(LABEL_FONT);
        FontMetrics metrics = g.getFontMetrics();
        // unitScale converts curve speeds into the unit shown on the y-axis label. Distances are
        // plotted unscaled as metres.
        double unitScale = missile ? 72D : 20D; List<RVP_WorkshopTrajectory.Point> points = curve.points();
        // Aims at about four y divisions. The floor of 1 keeps niceStep's log away from zero: a
        // scaled peak of 137 gives raw 34.25, step 25 and a maximum of 150.
        double step = niceStep(Math.max(1D, curve.peak() * unitScale) / 4D);
        double maximum = Math.max(step, Math.ceil(curve.peak() * unitScale / step) * step);
        // The left margin fits the widest y label, which is the top one.
        int left = Math.max(32, metrics.stringWidth(tickText(maximum)) + 8);
        // rangeWidth is the width of the last x label. right leaves half of it, because labels are
        // centred on their ticks.
        int rangeWidth = metrics.stringWidth(Integer.toString(1500));
        int right = width - rangeWidth / 2 - 3, top = 12, bottom = height - metrics.getHeight() - 8;
        double xScale = (right - left) / 1500D, yScale = (bottom - top) / maximum;
        // 250 m ticks when each sixth of the axis fits a label plus 8 px, otherwise 500 m ticks.
        int step2 = (right - left) / 6 >= rangeWidth + 8 ? 250 : 500;
        for(int distance = 0; distance <= 1500; distance += step2)
        {
            int x = left + (int) Math.round(distance * xScale); grid(g, x, top, x, bottom);
            String label = Integer.toString(distance); g.drawString(label, x - metrics.stringWidth(label) / 2, bottom + metrics.getAscent() + 5);
        }
        // The small tolerance keeps accumulated floating-point error from dropping the top tick.
        for(double value = 0D; value <= maximum + step * 1.0E-6D; value += step)
        {
            int y = bottom - (int) Math.round(value * yScale); grid(g, left, y, right, y);
            String label = tickText(value); g.drawString(label, left - metrics.stringWidth(label) - 4, y + (metrics.getAscent() - metrics.getDescent()) / 2);
        }
        g.setColor(new Color(0x89929F)); g.drawLine(left, top, left, bottom); g.drawLine(left, bottom, right, bottom);
        g.setStroke(new BasicStroke(2.2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Start a new path segment whenever the curve enters or leaves the second pulse, so it is drawn in amber
        Path2D.Double line = new Path2D.Double();
        // At i == 1 the first segment is opened; drawing the still-empty path there paints
        // nothing.
        for(int i = 1; i < points.size(); i++)
        {
            RVP_WorkshopTrajectory.Point previous = points.get(i - 1), current = points.get(i);
            // Each new segment starts at the previous point, so the two colours meet without a
            // gap.
            if(i == 1 || (previous.pulse() == 2) != (current.pulse() == 2)) { g.draw(line); g.setColor(current.pulse() == 2 ? AMBER : INK); line.reset(); line.moveTo(left + previous.distance() * xScale, bottom - previous.speed() * unitScale * yScale); }
            line.lineTo(left + current.distance() * xScale, bottom - current.speed() * unitScale * yScale);
        }
        // Draws the last open segment.
        g.draw(line);
        // Axis labels are registered in used first, so mark tags avoid them.
        ArrayList<Rectangle> used = new ArrayList<>(); String yLabel = I18n.m_118938_("gui.ywzj_rvp.workshop.field.speed.axis") + (missile ? " (KPH)" : " (m/s)"), xLabel = I18n.m_118938_("gui.ywzj_rvp.workshop.field.speed.distance") + " (m)"; int labelHeight = metrics.getHeight() + 2;
        tag(g, yLabel, left + 5, top + 3, INK, used); tag(g, xLabel, right - metrics.stringWidth(xLabel) - 8, bottom - labelHeight - 3, INK, used); g.setStroke(new BasicStroke(1F));
        for(RVP_WorkshopTrajectory.Mark mark : curve.marks())
        {
            // mark.sample() indexes into points, so it must be a valid sample index.
            RVP_WorkshopTrajectory.Point point = points.get(mark.sample()); int px = left + (int) Math.round(point.distance() * xScale), py = bottom - (int) Math.round(point.speed() * unitScale * yScale);
            // Marks whose key ends in 2 are drawn in amber. x is clamped so the tag stays within
            // the plot horizontally.
            boolean drawing = mark.key().endsWith("2"); Color colour = drawing ? AMBER : INK; String label = I18n.m_118938_(KEY + mark.key()); int width2 = metrics.stringWidth(label) + 6, x = Math.max(left + 2, Math.min(right - width2, px - width2 / 2));
            // Try slots alternately below and above the point until one fits inside the plot without overlapping another tag
            for(int i = 0; i < 26; i++) { int lift = i / 2 * labelHeight, y = i % 2 == 0 ? py + 6 + lift : py - labelHeight - 6 - lift; Rectangle bounds = new Rectangle(x, y, width2, labelHeight); if(y >= top + 1 && y + labelHeight <= bottom && used.stream().noneMatch(bounds::intersects)) { g.setColor(colour.darker()); g.drawLine(px, py, Math.max(x, Math.min(x + width2, px)), y > py ? y : y + labelHeight); tag(g, label, x, y, colour, used); break; } }
            // The dot is drawn even when none of the 26 slots fit and the tag is dropped.
            g.setColor(colour); g.fillOval(px - 2, py - 2, 5, 5);
        }
    }

    /**
     * Resets the colour to INK so labels drawn next use it.
     */
    private static void grid(Graphics2D g, int x0, int y0, int x1, int y1) { g.setColor(new Color(0x444A56)); g.drawLine(x0, y0, x1, y1); g.setColor(INK); }
    /**
     * Tag bounds match the width2 and labelHeight used in placement, so the overlap test and the
     * stored rectangle agree.
     */
    private static void tag(Graphics2D g, String text, int x, int y, Color colour, List<Rectangle> used)
    {
        FontMetrics metrics = g.getFontMetrics(); Rectangle bounds = new Rectangle(x, y, metrics.stringWidth(text) + 6, metrics.getHeight() + 2); used.add(bounds);
        g.setColor(new Color(30, 33, 43, 225)); g.fillRect(x, y, bounds.width, bounds.height); g.setColor(colour); g.drawString(text, x + 3, y + metrics.getAscent() + 1);
    }
    /**
     * Rounds a positive raw step to 1, 2, 2.5, 5 or 10 times a power of ten; 34.25 has n 3.425 and
     * becomes 25.
     */
    private static double niceStep(double raw) { double power = Math.pow(10D, Math.floor(Math.log10(raw))), n = raw / power; return (n < 1.5D ? 1D : n < 2.25D ? 2D : n < 3.75D ? 2.5D : n < 7.5D ? 5D : 10D) * power; }
    /**
     * Whole values print without decimals, so 150.0 becomes "150". Others keep one decimal, so 2.5
     * stays "2.5".
     */
    private static String tickText(double value) { return value == Math.rint(value) ? Long.toString(Math.round(value)) : Double.toString(Math.rint(value * 10D) / 10D); }
}
