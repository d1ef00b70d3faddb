package org.zenmerio.rvp.weapon.visual;

import net.minecraft.world.phys.Vec3;

public final class RVP_ShockwaveReference {
    private static final double REFERENCE_POWER = 24.0D;
    private static final double REFERENCE_RADIUS = 60.0D;
    public static final float RING_TICKS = 15.0F;

    private RVP_ShockwaveReference() {
    }

    public static float sphereRadius(float explosionRadius, float meshSize) {
        // The radius grows with power to the 0.8 against 24 power and 60 blocks, floored at 2.
        // Power 24 with mesh 1 gives 60; power 48 gives about 104.5.
        return (float) Math.max(2.0D,
                REFERENCE_RADIUS * Math.pow(Math.max(0.0F, explosionRadius) / REFERENCE_POWER, 0.8D)
                        * Math.max(0.0F, meshSize));
    }

    public static float sphereTimeScale(float radius) {
        // Radius 60 gives 1; the scale stays within 0.45..2.
        return (float) Math.max(0.45D, Math.min(2.0D, radius / REFERENCE_RADIUS));
    }

    public static Vec3[][] buildUnitSphere(int segments) {
        int longitudes = Math.max(8, Math.min(64, segments));
        int latitudes = Math.max(4, longitudes / 2);
        // The extra row and column repeat the poles and the seam so the mesh closes.
        Vec3[][] sphere = new Vec3[latitudes + 1][longitudes + 1];

        for (int latitude = 0; latitude <= latitudes; latitude++) {
            // Start at -90 degrees, pass through the equator, and end at +90 degrees.
            double phi = -Math.PI / 2.0D + Math.PI * latitude / latitudes;
            double horizontal = Math.cos(phi);
            for (int longitude = 0; longitude <= longitudes; longitude++) {
                double theta = Math.PI * 2.0D * longitude / longitudes;
                sphere[latitude][longitude] = new Vec3(
                        horizontal * Math.cos(theta), Math.sin(phi), horizontal * Math.sin(theta));
            }
        }
        return sphere;
    }

    public static boolean isVisibleFace(Vec3 first, Vec3 opposite, Vec3 toCamera, double cameraDistance) {
        // This is the midpoint of the two points dotted with the camera offset. The face is
        // dropped only when it faces away by more than a quarter of the camera distance.
        double dot = ((first.f_82479_ + opposite.f_82479_) * toCamera.f_82479_
                + (first.f_82480_ + opposite.f_82480_) * toCamera.f_82480_
                + (first.f_82481_ + opposite.f_82481_) * toCamera.f_82481_) * 0.5D;
        return dot >= -0.25D * cameraDistance;
    }

    /**
     * Rim alpha for the sphere point at {@code radius} along {@code normal}. The band is
     * strongest where the view ray grazes the surface and fades out inside {@code width}.
     *
     * @param normal unit surface normal
     * @param radius sphere radius
     * @param toCamera offset from the sphere center to the camera
     * @param cameraDistanceSquared squared length of {@code toCamera}
     * @param width band width as a fraction of the rim
     */
    public static float bandAlpha(Vec3 normal, double radius, Vec3 toCamera,
            double cameraDistanceSquared, float lifeFade, float brightness, double width) {
        double along = normal.f_82479_ * toCamera.f_82479_
                + normal.f_82480_ * toCamera.f_82480_
                + normal.f_82481_ * toCamera.f_82481_;
        // This is the squared distance from the surface point radius*normal to the camera.
        double distanceSquared = cameraDistanceSquared - 2.0D * radius * along + radius * radius;
        if (distanceSquared < 1.0e-6D || !Double.isFinite(distanceSquared)) {
            return 0.0F;
        }

        // This is the cosine between the normal and the direction to the camera, and rim is 1 at
        // grazing. With width 0.2, inner is 0.8 and feather is 0.03, so rim 0.815 gives transition
        // 0.5.
        double cosine = (along - radius) / Math.sqrt(distanceSquared);
        double rim = 1.0D - Math.abs(Math.max(-1.0D, Math.min(1.0D, cosine)));
        double boundedWidth = Math.max(0.02D, Math.min(0.60D, width));
        double inner = 1.0D - boundedWidth;
        if (rim < inner) {
            return 0.0F;
        }
        double feather = Math.max(boundedWidth * 0.15D, 0.001D);
        double transition = Math.min(1.0D, (rim - inner) / feather);
        return (float) (Math.max(0.0F, brightness) * transition * Math.max(0.0F, lifeFade));
    }

    /** Estimates the blocks inside a hemisphere of the given radius, at least 200. */
    public static int estimateBlocks(float radius) {
        // 2.0943951023931953 is the hemisphere volume factor 2 * PI / 3.
        double volume = 2.0943951023931953D * Math.pow(Math.max(0.0F, radius), 3.0D);
        // The 200 floor keeps every estimate at or above ringSpeed's cutoff.
        return (int) Math.min(Integer.MAX_VALUE - 1, Math.max(200L, Math.round(volume)));
    }

    /** Ring expansion speed by block-count tier, scaled by speedScale; zero below 200 blocks. */
    public static float ringSpeed(int blocks, float speedScale) {
        if (blocks < 200) {
            return 0.0F;
        }
        // 1000 blocks gives 0.30 + 1000 * 0.0008 = 1.1 before speedScale.
        double base = blocks < 2000 ? 0.30D : blocks < 18000 ? 0.50D : 0.80D;
        double factor = blocks < 2000 ? 0.0008D : blocks < 18000 ? 0.00025D : 0.0002725D;
        return (float) ((base + blocks * factor) * speedScale);
    }

    /** Distance travelled when the speed is multiplied by damping each tick, interpolated within the current tick. */
    public static float ringDistance(float initialSpeed, float damping, float ticks) {
        double age = Math.max(0.0F, ticks);
        double whole = Math.floor(age);
        double decay = Math.pow(damping, whole);
        // This is the geometric sum of damping^k for k below whole; damping 1 is handled
        // separately to avoid dividing by zero. Speed 1, damping 0.5 and 2.5 ticks give 1.5 + 0.5
        // * 0.25 = 1.625.
        double sum = damping == 1.0F ? whole : (1.0D - decay) / (1.0F - damping);
        return (float) (initialSpeed * (sum + (age - whole) * decay));
    }
}
