// Stand-in for blaze3d's AbstractUniform (host): a shader uniform that keeps the last value set.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class AbstractUniform {
    /**
     * Minecraft's AbstractUniform setters all do nothing; this one keeps the last value so it can
     * be read back.
     */
    protected Object value;

    protected void hold(Object value) {
        this.value = value;
    }

    /** set(float) */
    public void m_5985_(float x) {
        hold(x);
    }

    /** set(float, float) */
    public void m_7971_(float x, float y) {
        hold(new float[] {x, y});
    }

    /** set(float, float, float) */
    public void m_5889_(float x, float y, float z) {
        hold(new float[] {x, y, z});
    }

    /** set(float, float, float, float) */
    public void m_5805_(float x, float y, float z, float w) {
        hold(new float[] {x, y, z, w});
    }

    /** set(Vector3f) */
    public void m_142276_(Vector3f vector) {
        hold(new Vector3f(vector));
    }

    /** set(int) */
    public void m_142617_(int x) {
        hold(x);
    }

    /** set(float[]) */
    public void m_5941_(float[] values) {
        hold(values.clone());
    }

    /** set(Matrix4f) */
    public void m_5679_(Matrix4f matrix) {
        hold(new Matrix4f(matrix));
    }

    /** set(Matrix3f) */
    public void m_200759_(Matrix3f matrix) {
        hold(new Matrix3f(matrix));
    }
}
