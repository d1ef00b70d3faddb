// Stand-in for Minecraft's Camera (host): sits at its entity's eyes with its angles; the rotation is built from them (JOML).
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;

    /** Host side: the camera follows this entity (first person, at its eyes). */
    public void setup(Entity entity) {
        this.entity = entity;
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return entity == null ? Vec3.f_82478_ : entity.m_146892_();
    }

    /** getXRot */
    public float m_90589_() {
        return entity == null ? 0.0F : entity.m_146909_();
    }

    /** getYRot */
    public float m_90590_() {
        return entity == null ? 0.0F : entity.m_146908_();
    }

    /** getEntity */
    public Entity m_90592_() {
        return entity;
    }

    /** rotation: yaw about -Y, then pitch about X */
    public Quaternionf m_253121_() {
        return new Quaternionf().rotationYXZ(-m_90590_() * ((float) Math.PI / 180.0F), m_90589_() * ((float) Math.PI / 180.0F), 0.0F);
    }

    /** getLookVector */
    public Vector3f m_253058_() {
        return new Vector3f(0.0F, 0.0F, 1.0F).rotate(m_253121_());
    }

    /** getUpVector */
    public Vector3f m_253028_() {
        return new Vector3f(0.0F, 1.0F, 0.0F).rotate(m_253121_());
    }
}
