// Stand-in for Minecraft's GameRenderer (host): holds the main camera and the built-in shader programs.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.f_85817_);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.f_85819_);

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** renderLevel: drawing stays plain (the mod's mixin injects at its head). */
    public void m_109089_(float partialTick, long finishTimeNano, PoseStack pose) {
    }

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    /** getPositionTexShader */
    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }

    /** getPositionTexColorShader */
    public static ShaderInstance m_172820_() {
        return POSITION_TEX_COLOR;
    }
}
