/*
 * Lets the remote view run its terrain preparation just before LevelRenderer.setupRender, with
 * this renderer and the camera. It also gets read access to the view area and the int
 * view-distance field, plus rvp$positionTerrain for moving terrain positions. Because the hook
 * sits at the head, anything set through it is in place before vanilla setup goes on.
 */
package org.zenmerio.rvp.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.zenmerio.rvp.client.hitl.RVP_ClientHitlRemoteView;
import org.zenmerio.rvp.client.hitl.RVP_HitlTerrainAccess;

/** 在地形渲染准备前交给远程视图处理，并暴露视野区域与地形定位。 */
@Mixin(LevelRenderer.class)
public abstract class HitlRemoteLevelRendererMixin implements RVP_HitlTerrainAccess {
    @Shadow private ViewArea f_109469_;
    @Shadow private int f_109438_;
    @Shadow private int f_109422_;
    @Shadow private int f_109423_;
    @Shadow private int f_109424_;
    @Shadow private double f_109419_;
    @Shadow private double f_109420_;
    @Shadow private double f_109421_;
    @Shadow private boolean f_194300_;

    @Inject(method = "setupRender", at = @At("HEAD"))
    private void rvp$prepareRemoteTerrain(Camera camera, Frustum frustum, boolean captured,
            boolean spectator, CallbackInfo ci) { RVP_ClientHitlRemoteView.prepareTerrain((LevelRenderer) (Object) this, camera); }

    @Override
    public ViewArea rvp$viewArea() { return f_109469_; }

    @Override
    public int rvp$viewDistance() { return f_109438_; }

    @Override
    public void rvp$positionTerrain(Vec3 lens, Vec3 body, boolean reposition) {
        // The three int fields always follow body, one component each, through
        // SectionPos.m_175552_.
        f_109422_ = SectionPos.m_175552_(body.f_82479_);
        f_109423_ = SectionPos.m_175552_(body.f_82480_);
        f_109424_ = SectionPos.m_175552_(body.f_82481_);
        // The three double fields and the view area move to lens, and f_194300_ is set true, only
        // when reposition is true; otherwise they keep their previous values.
        if (reposition) {
            f_109419_ = lens.f_82479_;
            f_109420_ = lens.f_82480_;
            f_109421_ = lens.f_82481_;
            f_109469_.m_110850_(lens.f_82479_, lens.f_82481_);
            f_194300_ = true;
        }
    }
}
