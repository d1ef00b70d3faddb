// Stand-in for ApricityUI's Canvas: an element whose surface is a Java2D image that callers draw into.
package com.sighs.apricityui.element;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

public class Canvas extends Element {
    /** HTML's default canvas size, 300 x 150. */
    private BufferedImage surface = new BufferedImage(300, 150, BufferedImage.TYPE_INT_ARGB);

    public Canvas(Document document) {
        super(document, "canvas");
    }

    public BufferedImage getSurface() {
        return surface;
    }

    /** Resizing clears the surface, as in HTML. */
    public void setWidth(int width) {
        surface = new BufferedImage(Math.max(1, width), surface.getHeight(), BufferedImage.TYPE_INT_ARGB);
    }

    public void setHeight(int height) {
        surface = new BufferedImage(surface.getWidth(), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }

    public void renderOperation(Consumer<Graphics2D> operation) {
        Graphics2D graphics = surface.createGraphics();
        try {
            operation.accept(graphics);
        } finally {
            graphics.dispose();
        }
    }
}
