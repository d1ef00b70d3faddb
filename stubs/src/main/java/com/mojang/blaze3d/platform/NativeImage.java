// Stand-in for blaze3d's NativeImage (host): an ABGR pixel array in memory; PNG in and out through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        this(Format.RGBA, width, height, calloc);
    }

    public NativeImage(Format format, int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        // calloc is ignored: a Java array starts zeroed, so every pixel is 0 even when Minecraft
        // would leave the native memory uninitialised.
        this.pixels = new int[width * height];
    }

    /** read: decodes a PNG */
    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage source = ImageIO.read(input);
        if (source == null) {
            throw new IOException("Could not load image: not a readable PNG");
        }
        NativeImage image = new NativeImage(Format.RGBA, source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.m_84988_(x, y, argbToAbgr(source.getRGB(x, y)));
            }
        }
        return image;
    }

    private static int argbToAbgr(int c) {
        return (c & 0xFF00FF00) | (c >> 16 & 0xFF) | (c & 0xFF) << 16;
    }

    private void check(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
    }

    /** format */
    public Format m_85102_() {
        return format;
    }

    /** getWidth */
    public int m_84982_() {
        return width;
    }

    /** getHeight */
    public int m_85084_() {
        return height;
    }

    /** getPixelRGBA (ABGR packed) */
    public int m_84985_(int x, int y) {
        // The format is not checked here, so any format reads and writes, while Minecraft's pixel
        // getter and setter throw IllegalArgumentException on an image that is not RGBA.
        check(x, y);
        return pixels[x + y * width];
    }

    /** setPixelRGBA (ABGR packed) */
    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[x + y * width] = abgr;
    }

    /** resizeSubRectTo: samples the sub-rectangle into the whole target (nearest pixel) */
    public void m_85034_(int x, int y, int w, int h, NativeImage target) {
        for (int ty = 0; ty < target.height; ty++) {
            for (int tx = 0; tx < target.width; tx++) {
                // Minecraft resamples with a filtering resize; here each target pixel copies one
                // source pixel, e.g. w 4 into a target 2 wide reads columns x+1 and x+3.
                int sx = x + Math.min(w - 1, (int) ((tx + 0.5D) * w / target.width));
                int sy = y + Math.min(h - 1, (int) ((ty + 0.5D) * h / target.height));
                target.m_84988_(tx, ty, m_84985_(sx, sy));
            }
        }
    }

    /** downloadTexture: no GL here, the pixels stay as they are */
    public void m_85045_(int level, boolean opaque) {
    }

    /** writeToFile: writes a PNG */
    public void m_85056_(File file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int yy = 0; yy < height; yy++) {
            for (int xx = 0; xx < width; xx++) {
                out.setRGB(xx, yy, argbToAbgr(pixels[xx + yy * width]));
            }
        }
        ImageIO.write(out, "png", file);
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE
    }
}
