// Stand-in for Minecraft's LevelTimeAccess (host): the time of day.
package net.minecraft.world.level;

public interface LevelTimeAccess {
    /** dayTime */
    long m_46468_();

    /** getTimeOfDay: 0 at noon, 0.5 at midnight, eased as the host eases it. */
    default float m_46942_(float partialTick) {
        // This ignores any fixed time the dimension type sets, unlike Minecraft, which goes
        // through the dimension type.
        double d = (m_46468_() / 24000.0D - 0.25D) % 1.0D;
        if (d < 0.0D) {
            d += 1.0D;
        }
        double eased = 0.5D - Math.cos(d * Math.PI) / 2.0D;
        return (float) (d * 2.0D + eased) / 3.0F;
    }
}
