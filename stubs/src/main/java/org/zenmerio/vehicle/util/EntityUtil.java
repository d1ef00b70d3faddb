// Stand-in for the vehicle mod's EntityUtil (ywzj_vehicle): ground height lookup and chunk keeping.
package org.zenmerio.vehicle.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class EntityUtil {
    /** Height of the motion-blocking surface under the position. */
    public static double getGroundY(Level level, Vec3 position) {
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(position.f_82479_), (int) Math.floor(position.f_82481_));
    }

    /** Plain: the mod adds a chunk ticket so the entity keeps ticking; nothing is loaded here. */
    public static void keepChunkLoaded(Entity entity, Vec3 position) { }
}
