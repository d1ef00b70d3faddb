/*
 * The owning effect builds an UpdateContext each timeline step and calls update on every cloud,
 * which saves the old position, ages the cloud and adds a type-specific push to its drag-damped
 * motion. Rendering then asks each cloud, through the Appearance view of the effect, for an
 * interpolated position, a size, an opacity and a colour, so clouds hold no reference to their
 * owner. Dead clouds stop moving and report zero alpha, but stay in whatever list holds them.
 */
package org.zenmerio.rvp.client.visual.shockwave;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The cloud puffs of a shockwave effect. Clouds are simulated one timeline step at a time in a
 * frame sized for a 24-block blast around the effect's centre, and drawn scaled by the effect's
 * cloudScale; SHOCK clouds are the exception: they are placed in world blocks along the ground
 * profile and drawn as they are.
 */
public final class RVP_ShockwaveCloudField {
    /** Drag on cloud motion per step. */
    static final double DRAG = 0.9D;

    private RVP_ShockwaveCloudField() {
    }

    /** What the clouds need of the effect that owns them. */
    public interface Appearance {
        Vec3 center();

        /** World blocks per simulation block. */
        float cloudScale();

        /** Current timeline step. */
        int age();

        /**
         * Length of the timeline; colour treats 0 as 1.
         */
        int maxAge();

        /** How strongly clouds darken towards the end of the timeline; 0 keeps them white. */
        double greying();
    }

    /**
     * STANDARD: fireball and column clouds rolled by the vortex ring. SHOCK: ground dust pushed out
     * along the surface. RING: the expanding skirt at the ring's height. CONDENSATION: the thin
     * Wilson veil that spreads and fades fastest.
     */
    public enum CloudType {
        /**
         * Each type's peak opacity, reached only after the fade-in.
         */
        STANDARD(0.9F),
        SHOCK(0.8F),
        RING(0.7F),
        CONDENSATION(0.5F);

        final float alpha;

        CloudType(float alpha) {
            this.alpha = alpha;
        }
    }

    /**
     * One simulation step: the vortex ring core sits ringDistance out from the origin at
     * ringHeight above it with ringThickness as its radius; outerDistance is where the skirt heads.
     * strength (1 to 0 over the timeline) scales every push; falloff (blocks) is how far from the
     * core the vortex reaches.
     */
    public record UpdateContext(double originX, double originY, double originZ, double ringDistance,
                                double ringHeight, double ringThickness, double outerDistance,
                                double strength, double falloff, int age) {
    }

    public static final class Cloud {
        /**
         * Simulation-frame coordinates, or world coordinates for SHOCK.
         */
        private double x;
        private double y;
        private double z;
        /**
         * Position before the latest update, used to interpolate between steps.
         */
        private double previousX;
        private double previousY;
        private double previousZ;
        /**
         * Velocity per step; each update adds the push and then multiplies by DRAG.
         */
        private double motionX;
        private double motionY;
        private double motionZ;
        /** Scales how far the cloud moves each step; the fireball core barely drifts. */
        public double motionMult = 1.0D;
        /** Set once the cloud has lived its span; it is then neither updated nor drawn. */
        public boolean dead;
        private final float heading;
        private final int maxLife;
        private final CloudType type;
        private final float size;
        private final float maxSize;
        /** Per-cloud brightness, 0.9 to 1. */
        private final float shade;
        /**
         * Number of updates lived; reaching maxLife marks the cloud dead.
         */
        private int life;

        /**
         * heading is the angle (radians, negated) the cloud was placed at around the origin;
         * maxLife is the number of steps it lives; size grows to maxSize over its life.
         */
        public Cloud(double x, double y, double z, float heading, int maxLife, CloudType type,
                     float size, float maxSize, Random random) {
            // Previous equals current so the first frames interpolate with no jump.
            this.x = this.previousX = x;
            this.y = this.previousY = y;
            this.z = this.previousZ = z;
            this.heading = heading;
            // At least 1, so the life fraction never divides by zero.
            this.maxLife = Math.max(1, maxLife);
            this.type = type;
            this.size = size;
            this.maxSize = maxSize;
            this.shade = 0.9F + random.nextFloat() * 0.1F;
        }

        public void update(UpdateContext context) {
            // Previous is copied before the dead check, so a dead cloud's interpolated position
            // settles on its last spot.
            previousX = x;
            previousY = y;
            previousZ = z;
            if (dead) {
                return;
            }
            // A cloud moves on updates 1 to maxLife - 1: with maxLife 3 it moves twice and dies on
            // the third.
            if (++life >= maxLife) {
                dead = true;
                return;
            }
            double dx = x - context.originX();
            double dz = z - context.originZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Outward direction; a cloud on the axis uses the direction it was placed in.
            double outX = distance > 1.0E-6D ? dx / distance : Math.cos(-heading);
            double outZ = distance > 1.0E-6D ? dz / distance : Math.sin(-heading);
            double height = y - context.originY();
            double strength = context.strength();
            double radial;
            double vertical;
            switch (type) {
                case STANDARD -> {
                    // Position relative to the vortex core in the (outward, up) plane. The flow
                    // turns about the core: up on the inside, out over the top, down outside.
                    double coreR = distance - context.ringDistance();
                    double coreH = height - context.ringHeight();
                    double coreDistance = Math.sqrt(coreR * coreR + coreH * coreH);
                    // Swirl is 0.15 times strength at the core and falls off exponentially, to
                    // about 0.37 of that one falloff away.
                    double swirl = 0.15D * strength * Math.exp(-coreDistance / context.falloff());
                    // pull acts along the line from the core: positive inside ringThickness, so it
                    // pushes out, negative beyond it, so it draws in, holding clouds near a shell
                    // of that radius. With thickness 4, a cloud 6 out gets -0.04 times strength.
                    double pull = (context.ringThickness() - coreDistance) * 0.02D * strength;
                    double toCoreR = coreDistance > 1.0E-6D ? coreR / coreDistance : 0.0D;
                    double toCoreH = coreDistance > 1.0E-6D ? coreH / coreDistance : 1.0D;
                    // Exactly at the core both directions are undefined, so the cloud is pushed
                    // straight up by swirl plus pull.
                    radial = (coreDistance > 1.0E-6D ? coreH / coreDistance : 0.0D) * swirl + toCoreR * pull;
                    vertical = (coreDistance > 1.0E-6D ? -coreR / coreDistance : 1.0D) * swirl + toCoreH * pull;
                }
                case RING -> {
                    // The skirt closes 5 percent of its gap to outerDistance and 2 percent of its
                    // gap to the top of the ring per step: 8 short of outerDistance at strength 1
                    // gives 0.4.
                    radial = (context.outerDistance() - distance) * 0.05D * strength;
                    vertical = (context.ringHeight() + context.ringThickness() - height) * 0.02D * strength;
                }
                case CONDENSATION -> {
                    // The veil aims past the skirt, at outerDistance plus ringThickness, and lifts
                    // at a constant small rate.
                    radial = (context.outerDistance() + context.ringThickness() - distance) * 0.03D * strength;
                    vertical = 0.01D * strength;
                }
                // Reached by SHOCK, the one type not listed above.
                default -> {
                    // Ground dust is thrown outward and lifts only a little.
                    radial = 0.05D * strength;
                    vertical = 0.004D * strength;
                }
            }
            // The push is added before drag, so a steady push p settles at 9p per step: SHOCK dust
            // at strength 1 tops out at 0.45.
            motionX = (motionX + outX * radial) * DRAG;
            motionY = (motionY + vertical) * DRAG;
            motionZ = (motionZ + outZ * radial) * DRAG;
            // motionMult scales only the displacement, so a slow cloud still carries its full
            // stored motion.
            x += motionX * motionMult;
            y += motionY * motionMult;
            z += motionZ * motionMult;
        }

        /** Grey that darkens over the effect's timeline; dust is brown, the veil stays white. */
        public void writeColor(Appearance appearance, float partialTick, float[] color) {
            // partialTick smooths the greying between steps.
            float progress = Mth.m_14036_((appearance.age() + partialTick) / Math.max(1, appearance.maxAge()), 0.0F, 1.0F);
            float grey = type == CloudType.CONDENSATION ? 1.0F
                    : 1.0F - Math.min(0.45F, (float) (progress * appearance.greying() * 0.2D));
            // SHOCK takes brown multipliers on top of grey and shade.
            color[0] = grey * shade * (type == CloudType.SHOCK ? 0.62F : 1.0F);
            color[1] = grey * shade * (type == CloudType.SHOCK ? 0.55F : 1.0F);
            color[2] = grey * shade * (type == CloudType.SHOCK ? 0.45F : 1.0F);
        }

        /** Fades in over 6 steps and out over its life; the veil fades faster. */
        public float alpha(Appearance appearance) {
            if (dead) {
                return 0.0F;
            }
            // Alpha uses whole steps only, with no partial tick.
            float progress = life / (float) maxLife;
            float fadeOut = 1.0F - progress;
            if (type == CloudType.CONDENSATION) {
                // Squaring makes the veil fade faster: at half its life it is at 0.25 instead of
                // 0.5.
                fadeOut *= fadeOut;
            }
            // With maxLife 60 and life 3: fade-in 0.5 times fade-out 0.95 times the type's alpha.
            return Math.min(1.0F, life / 6.0F) * fadeOut * type.alpha;
        }

        public double renderX(Appearance appearance, float partialTick) {
            // Interpolates between the last two steps, then maps from simulation frame to world.
            return place(appearance.center().f_82479_, Mth.m_14139_(partialTick, previousX, x), appearance);
        }

        public double renderY(Appearance appearance, float partialTick) {
            return place(appearance.center().f_82480_, Mth.m_14139_(partialTick, previousY, y), appearance);
        }

        public double renderZ(Appearance appearance, float partialTick) {
            return place(appearance.center().f_82481_, Mth.m_14139_(partialTick, previousZ, z), appearance);
        }

        /** Half-size of the billboard in world blocks. */
        public float scale(Appearance appearance) {
            // The square root makes clouds grow fastest early: a quarter of the way through life
            // they are half way from size to maxSize.
            float grown = size + (maxSize - size) * (float) Math.sqrt(life / (float) maxLife);
            return type == CloudType.SHOCK ? grown : grown * appearance.cloudScale();
        }

        private double place(double centre, double simulated, Appearance appearance) {
            // Non-SHOCK clouds are scaled about the centre: centre 100, simulated 110 and
            // cloudScale 0.5 give 105. SHOCK positions are already in world blocks and pass
            // through.
            return type == CloudType.SHOCK ? simulated : centre + (simulated - centre) * appearance.cloudScale();
        }
    }
}
