/*
 * Describes a fixed rounded-rectangle window at the screen center, scaled from the framebuffer
 * size, and tests screen rectangles against it.
 */
package org.zenmerio.rvp.client.shader;

public record RVP_EodasViewport(float centerX, float centerY, float halfWidth,
                                float halfHeight, float radius, float feather) {
    /**
     * The width is 51% of the screen, capped at 90% of its height, and the height is 0.76 of that
     * width.
     */
    public static RVP_EodasViewport forSize(int width, int height) {
        float halfWidth = Math.min(width * 0.255f, height * 0.45f);
        float halfHeight = halfWidth * 0.76f;
        return new RVP_EodasViewport(width * 0.5f, height * 0.5f, halfWidth, halfHeight,
                halfHeight * 0.22f, halfHeight * 0.17f);
    }

    /**
     * It is true when the rectangle's nearest point lies strictly inside the rounded window, so a
     * rectangle that only touches the edge does not count.
     */
    public boolean intersects(float left, float top, float right, float bottom) {
        float x = Math.max(0f, Math.max(left - centerX, centerX - right));
        float y = Math.max(0f, Math.max(top - centerY, centerY - bottom));
        float cornerX = Math.max(0f, x - halfWidth + radius);
        float cornerY = Math.max(0f, y - halfHeight + radius);
        return cornerX * cornerX + cornerY * cornerY < radius * radius;
    }
}
