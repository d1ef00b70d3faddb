// Stand-in for Minecraft's GameRenderer (host): holds the main camera and the built-in shader programs, and sets up
// a frame of the level (projection and camera pose) for the level renderer.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.f_85817_);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.f_85819_);

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LevelRenderer levelRenderer = new LevelRenderer();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** renderLevel (the mod's mixin injects at its head): as Minecraft's, the projection from the field of view
     * (near 0.05, far four times the render distance), the pose turned by the camera's pitch and yaw, then the level
     * renderer draws the level with them. */
    public void m_109089_(float partialTick, long finishTimeNano, PoseStack pose) {
        if (minecraft.f_91073_ == null) {
            return;
        }
        com.mojang.blaze3d.platform.Window window = minecraft.m_91268_();
        Matrix4f projection = new Matrix4f().perspective(minecraft.f_91066_.m_231837_().m_231551_() * ((float) Math.PI / 180.0F),
                (float) window.m_85441_() / (float) window.m_85442_(), 0.05F, minecraft.f_91066_.m_193772_() * 16 * 4.0F);
        // The camera is not set up from the player here, while Minecraft's renderLevel first runs
        // camera setup, view bobbing and the hurt tilt before turning the pose.
        pose.m_252781_(Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180.0F));
        levelRenderer.m_109599_(pose, partialTick, finishTimeNano, false, mainCamera, this, null, projection);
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
