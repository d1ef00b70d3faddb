// Stand-in for blaze3d's RenderSystem (host): GL state calls do nothing; shader, textures, colour and matrices are held.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final PoseStack modelViewStack = new PoseStack();
    private static final Vector3f[] shaderLights = {new Vector3f(), new Vector3f()};
    private static ShaderInstance shader;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276450_;
    private static VertexSorting savedVertexSorting = VertexSorting.f_276450_;

    private RenderSystem() {
    }

    /** The stand-in has one thread that does everything, so it is always the render thread. */
    public static boolean isOnRenderThread() {
        return true;
    }

    /**
     * Never throws here; Minecraft's throws IllegalStateException when called off the render
     * thread.
     */
    public static void assertOnRenderThread() {
    }

    /** Runs the call at once (there is no queued render thread here). */
    public static void recordRenderCall(Runnable call) {
        call.run();
    }

    public static void runAsFancy(Runnable call) {
        call.run();
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int slot, ResourceLocation texture) {
        if (slot >= 0 && slot < shaderTextures.length) {
            shaderTextures[slot] = net.minecraft.client.Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117963_();
        }
    }

    public static void setShaderTexture(int slot, int texture) {
        if (slot >= 0 && slot < shaderTextures.length) {
            shaderTextures[slot] = texture;
        }
    }

    public static int getShaderTexture(int slot) {
        return slot >= 0 && slot < shaderTextures.length ? shaderTextures[slot] : 0;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShaderLights(Vector3f first, Vector3f second) {
        shaderLights[0] = first;
        shaderLights[1] = second;
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    /**
     * Does nothing here; Minecraft's copies the top of the model-view stack into the model-view
     * matrix that shaders read.
     */
    public static void applyModelViewMatrix() {
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void blendFuncSeparate(int sourceRgb, int destRgb, int sourceAlpha, int destAlpha) {
    }

    public static void blendEquation(int mode) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void depthFunc(int func) {
    }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void clear(int mask, boolean onOsx) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void activeTexture(int unit) {
    }

    public static void bindTexture(int texture) {
    }

    public static void deleteTexture(int texture) {
    }
}
