/*
 * Checks what client setup leaves in place once the host is running. The entity render dispatcher
 * must return the mod's renderers for its bullet, gunner and vehicle entities, and the particle
 * engine must hold providers for the impact spark and tracer ghost types. The client reload must
 * have read the RVP_EoJammerGlowManager rules from the test tank's display file. Shader
 * registration must declare every program, each with the uniforms and samplers its pass sets.
 */
package org.zenmerio.rvp.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.all.RVP_Particles;
import org.zenmerio.rvp.client.particle.RVP_ImpactSparkParticle;
import org.zenmerio.rvp.client.particle.RVP_TracerGhostParticle;
import org.zenmerio.rvp.client.resource.RVP_EoJammerGlowManager;

import standin.StandInHost;
import standin.StandInVehicle;

class RVP_ClientRenderSetupTest {
    /**
     * The tank id that the test data pack's display file is stored under.
     */
    private static final ResourceLocation TANK = ResourceLocation.fromNamespaceAndPath("rvptest", "jammer_tank");

    @Test
    void clientSetupRegistersTheRenderersAndParticleProviders() {
        StandInHost.get();
        Minecraft minecraft = Minecraft.m_91087_();
        var dispatcher = minecraft.m_91290_();
        // A fresh entity of each registered type is passed to the dispatcher to see which renderer
        // it resolves to.
        assertInstanceOf(RVP_BulletEntityRenderer.class, dispatcher.m_114382_(RVP_Entities.RVP_BULLET.get().m_20615_(minecraft.f_91073_)));
        assertInstanceOf(GunnerRenderer.class, dispatcher.m_114382_(RVP_Entities.GUNNER.get().m_20615_(minecraft.f_91073_)));
        assertInstanceOf(RVP_VehicleRender.class, dispatcher.m_114382_(new StandInVehicle(StandInVehicle.TYPE, minecraft.f_91073_)));
        assertInstanceOf(RVP_ImpactSparkParticle.Provider.class, minecraft.f_91061_.provider(RVP_Particles.IMPACT_SPARK.get()));
        assertInstanceOf(RVP_TracerGhostParticle.Provider.class, minecraft.f_91061_.provider(RVP_Particles.TRACER_GHOST.get()));
    }

    /** The tank's display/vehicle file is in the test data pack's assets/, read as the client's resources. */
    @Test
    void theClientReloadReadsTheDisplayRulesOfEveryNamespace() {
        StandInHost.get();
        // The tank's file must yield exactly one rule, built from jammer_lens and jammer.
        assertEquals(List.of(new RVP_EoJammerGlowManager.Rule("jammer_lens", "jammer")), RVP_EoJammerGlowManager.INSTANCE.rulesFor(TANK));
    }

    @Test
    void everyShaderProgramShipsWithTheUniformsItsPassSets() throws Exception {
        List<ShaderInstance> loaded = new ArrayList<>();
        // The anonymous event records each shader before passing it on, so the test sees every
        // program that registration loads.
        RegisterShadersEvent event = new RegisterShadersEvent(Minecraft.m_91087_().m_91098_()) {
            @Override
            public void registerShader(ShaderInstance shader, java.util.function.Consumer<ShaderInstance> onLoaded) {
                loaded.add(shader);
                super.registerShader(shader, onLoaded);
            }
        };
        RVP_ClientRenderSetup.onRegisterShaders(event);
        // onRegisterShaders must register eleven programs in total.
        assertEquals(11, loaded.size());
        // The light composite and the passes sharing its scene upload read the same uniforms.
        List<ShaderInstance> lit = loaded.stream().filter(shader -> shader.declaredUniforms().contains("LightCount")).toList();
        assertEquals(5, lit.size());
        // Every lit program must declare these uniforms and samplers, so the shared scene upload
        // can set them on any of the five.
        assertTrue(lit.stream().allMatch(shader -> shader.declaredUniforms().containsAll(List.of("LightSkySpread7", "SmokeView", "DistantToView"))
                && shader.declaredSamplers().containsAll(List.of("SceneColor", "SceneDepth", "DistantDepth"))));
        // A program name with no files behind it throws FileNotFoundException when loaded, so the
        // eleven successful loads above show that each program's files exist.
        assertThrows(FileNotFoundException.class, () -> new ShaderInstance(Minecraft.m_91087_().m_91098_(),
                RVP_MOD.modLocation("no_such_program"), DefaultVertexFormat.f_85814_));
    }
}
