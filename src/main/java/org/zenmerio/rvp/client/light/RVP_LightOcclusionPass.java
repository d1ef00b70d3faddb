/*
 * Builds a hierarchical depth-range texture, a mip chain of RG32F levels, so the light shader can
 * test light paths for occlusion, and reports diagnostics about those tests. Each frame calls
 * beginFrame, then prepare (or upload alone), and optionally captureReport. prepare fills level 0
 * from scene depth, then reduces each finer level into a scratch target and copies it into the
 * next mip level. All GL handles and flags are static and shared, so these calls must run on the
 * render thread. A build failure sets available to false, and the shader then gets the plain depth
 * texture instead.
 */
package org.zenmerio.rvp.client.light;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;

/** 构建分层深度范围纹理（mip 链），供光路遮挡查询使用。 */
final class RVP_LightOcclusionPass {
    /**
     * Sent to the shader as OcclusionMaxSteps, and used as the denominator of the maximum query
     * count in the report.
     */
    static final int MAX_QUERIES = 512;
    /**
     * Texture id of the mip chain; 0 when not allocated, which also forces ensureSize to
     * reallocate.
     */
    private static int ranges;
    /**
     * Single-level texture sized like mip level 1, so it can hold any reduced level before that
     * level is copied into ranges.
     */
    private static int scratch;
    private static int rangeTarget;
    private static int scratchTarget;
    private static int paddedWidth;
    private static int paddedHeight;
    private static int maxLevel;
    /**
     * True only after every mip level of the current frame has been written; upload switches its
     * bindings on this flag.
     */
    private static boolean ready;
    /**
     * Cleared after a failed build, so later prepare calls skip building until release sets it
     * back to true.
     */
    private static boolean available = true;
    private static boolean reportRequested;
    private static String lastReport = "尚未采样；/rvplight occlusion 采样下一帧表面光路";
    private RVP_LightOcclusionPass() {}

    /** 新帧只失效 CPU 可用标记，保留已分配纹理供本帧重写。 */
    static void beginFrame() { ready = false; }
    static boolean isReady() { return ready; }

    /**
     * Level 0 is drawn in mode 5 from scene depth into rangeTarget at the padded size, and each
     * level L is drawn in mode 6 reading level L-1. Drawing into scratch and copying avoids
     * rendering into the texture being sampled. OcclusionReady is 0 during the build, so the draws
     * do not use the half-built chain.
     */
    static void prepare(RVP_ScreenFrameResources frame, ShaderInstance shader) {
        ready = false;
        // After an earlier failure, only the fallback bindings are uploaded.
        if (!available) { upload(shader, frame.depth()); return; }
        try {
            ensureSize(frame.width(), frame.height());
            shader.m_173356_("OcclusionReady").m_142617_(0);
            shader.m_173350_("OcclusionDepth", frame.depth());
            shader.m_173356_("OutputMode").m_142617_(5);
            frame.bind(rangeTarget, paddedWidth, paddedHeight);
            frame.draw(shader);
            for (int level = 1; level <= maxLevel; level++) {
                // This is the size of the destination level, not of its source. For example,
                // 2048×1024 at level 11 gives 1×1, because the height's 0 is clamped to 1.
                int srcWidth = Math.max(1, paddedWidth >> level);
                int srcHeight = Math.max(1, paddedHeight >> level);
                shader.m_173350_("OcclusionDepth", ranges);
                shader.m_173356_("OcclusionReduceLevel").m_142617_(level - 1);
                shader.m_173356_("OutputMode").m_142617_(6);
                frame.bind(scratchTarget, srcWidth, srcHeight);
                frame.draw(shader);
                RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scratchTarget);
                GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
                RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE3);
                RVP_GlStateSync.bindTexture2D(ranges);
                // Copies the reduced result from scratch's read framebuffer into mip level `level`
                // of ranges, which is bound on unit 3.
                GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, level, 0, 0, 0, 0, srcWidth, srcHeight);
            }
            ready = true;
        } catch (RuntimeException exception) {
            // release also resets available and lastReport, so both must be assigned after it, or
            // the failure would be forgotten.
            release();
            available = false;
            lastReport = "分层深度不可用，使用逐像素有界检查：" + exception.getClass().getSimpleName();
        }
        upload(shader, frame.depth());
    }

    /**
     * When the chain is not ready, the shader gets the fallback depth texture, with OcclusionReady
     * 0 and max level 0.
     */
    static void upload(ShaderInstance shader, int fallback) {
        shader.m_173350_("OcclusionDepth", ready ? ranges : fallback);
        shader.m_173356_("OcclusionReady").m_142617_(ready ? 1 : 0);
        shader.m_173356_("OcclusionMaxLevel").m_142617_(ready ? maxLevel : 0);
        shader.m_173356_("OcclusionMaxSteps").m_142617_(MAX_QUERIES);
    }

    /**
     * Only sets a flag; captureReport does the work on the next frame that calls it.
     */
    static void requestReport() {
        reportRequested = true;
        lastReport = "等待下一帧有环境光的表面采样；该诊断会执行一次额外绘制和像素回读";
    }

    /** 按请求额外绘制一次诊断输出，并回读像素统计光路结果。 */
    static void captureReport(RVP_ScreenFrameResources frame, ShaderInstance shader) {
        if (!reportRequested) { return; }
        reportRequested = false;
        // Mode 4 writes per-pixel counts: R is light-path hits, G is offscreen or out-of-range
        // samples, B is exhausted budgets, and A is the number of queries.
        shader.m_173356_("OutputMode").m_142617_(4);
        frame.bind(frame.lightTarget(), frame.width(), frame.height());
        frame.draw(shader);
        RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, frame.lightTarget());
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        // Allocates one float per channel for the whole frame; 1920×1080 needs 8,294,400 floats.
        float[] pixels = new float[frame.width() * frame.height() * 4];
        GL11.glReadPixels(0, 0, frame.width(), frame.height(), GL11.GL_RGBA, GL11.GL_FLOAT, pixels);
        long hits = 0, offscreen = 0, exhausted = 0; int queries = 0;
        for (int i = 0; i < pixels.length; i += 4) {
            // Each channel is truncated to a whole number per pixel before it is summed into a
            // long, and alpha keeps only the maximum.
            hits += (long) pixels[i]; offscreen += (long) pixels[i + 1];
            exhausted += (long) pixels[i + 2]; queries = Math.max(queries, (int) pixels[i + 3]);
        }
        lastReport = "最近单帧表面采样 " + frame.width() + "×" + frame.height() + "：命中光路=" + hits
            + "，离屏或几何范围外=" + offscreen + "，预算耗尽=" + exhausted + "，最大查询=" + queries + "/" + MAX_QUERIES;
    }

    static String status() { return "光路诊断；范围外保留照亮；" + lastReport; }

    private static void ensureSize(int width, int height) {
        // Rounds up to the next power of two. For 1920, highestOneBit(1919) is 1024, shifted to
        // 2048; for 1024 it stays 1024; for 1, highestOneBit(0) is 0 and is clamped to 1.
        int paddedTargetWidth = Math.max(1, Integer.highestOneBit(width - 1) << 1);
        int paddedTargetHeight = Math.max(1, Integer.highestOneBit(height - 1) << 1);
        // The textures are reused when the padded size is unchanged, so resizing within the same
        // power of two costs nothing.
        if (ranges != 0 && paddedTargetWidth == paddedWidth && paddedTargetHeight == paddedHeight) return;
        boolean pendingReport = reportRequested;
        release();
        reportRequested = pendingReport; // 视口变化只顺延诊断采样，不丢失 /rvplight occlusion 请求
        paddedWidth = paddedTargetWidth;
        paddedHeight = paddedTargetHeight;
        // floor(log2) of the larger side, so the smallest level is 1 pixel on that axis; 2048
        // gives 11.
        maxLevel = 31 - Integer.numberOfLeadingZeros(Math.max(paddedWidth, paddedHeight));
        ranges = texture(paddedWidth, paddedHeight, maxLevel);
        scratch = texture(Math.max(1, paddedWidth / 2), Math.max(1, paddedHeight / 2), 0);
        rangeTarget = framebuffer(ranges); scratchTarget = framebuffer(scratch);
    }

    /**
     * Allocates every level from 0 to maxLevel with no data, using nearest filtering and
     * clamp-to-edge, so that reads return exact stored ranges.
     */
    private static int texture(int width, int height, int maxLevel) {
        int id = GL11.glGenTextures();
        RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE3);
        RVP_GlStateSync.bindTexture2D(id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, maxLevel);
        for (int level = 0; level <= maxLevel; level++) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, GL30.GL_RG32F,
                Math.max(1, width >> level), Math.max(1, height >> level),
                0, GL30.GL_RG, GL11.GL_FLOAT, (ByteBuffer) null);
        }
        return id;
    }

    /**
     * Attaches level 0 of the texture. On an incomplete status it deletes the framebuffer and
     * throws, and prepare's catch block turns that into the fallback path.
     */
    private static int framebuffer(int texture) {
        int target = GL30.glGenFramebuffers();
        RVP_GlStateSync.bindFramebuffer(GL30.GL_FRAMEBUFFER, target);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            GL30.glDeleteFramebuffers(target); throw new IllegalStateException("RVP occlusion range framebuffer incomplete");
        }
        return target;
    }

    /**
     * Deletes all GL objects, zeroes the handles and sizes, and also re-enables building and drops
     * any pending report request.
     */
    static void release() {
        ready = false;
        if (ranges != 0) { RenderSystem.deleteTexture(ranges); ranges = 0; }
        if (scratch != 0) { RenderSystem.deleteTexture(scratch); scratch = 0; }
        if (rangeTarget != 0) { GL30.glDeleteFramebuffers(rangeTarget); rangeTarget = 0; }
        if (scratchTarget != 0) { GL30.glDeleteFramebuffers(scratchTarget); scratchTarget = 0; }
        paddedWidth = paddedHeight = maxLevel = 0;
        available = true; reportRequested = false;
        lastReport = "尚未采样；/rvplight occlusion 采样下一帧表面光路";
    }
}
