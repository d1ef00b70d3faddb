// Stand-in for Minecraft's ClientLevel (host): the client's copy of a level; entities and blocks are held by Level.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    /**
     * The sky kind is fixed to NORMAL for every dimension here, while Minecraft's level picks its
     * effects from the dimension type.
     */
    private final DimensionSpecialEffects effects = new DimensionSpecialEffects(DimensionSpecialEffects.SkyType.NORMAL);
    private final Deque<Runnable> lightUpdateQueue = new ArrayDeque<>();
    private int skyFlashTime;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public Entity getEntity(int id) {
        return m_6815_(id);
    }

    /** getChunkSource */
    @Override
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    /** effects */
    public DimensionSpecialEffects m_104583_() {
        return effects;
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return allEntities();
    }

    /** getSkyDarken: daylight from the time of day (no rain or thunder here) */
    public float m_104805_(float partialTick) {
        float angle = m_46942_(partialTick);
        float dark = 1.0F - (Mth.m_14089_(angle * ((float) Math.PI * 2.0F)) * 2.0F + 0.2F);
        dark = Mth.m_14036_(dark, 0.0F, 1.0F);
        return (1.0F - dark) * 0.8F + 0.2F;
    }

    /** getSkyFlashTime */
    public int m_104819_() {
        return skyFlashTime;
    }

    /** onChunkLoaded */
    public void m_171649_(ChunkPos pos) {
    }

    /** queueLightUpdate: held until the light engine would run (there is none here) */
    public void m_194171_(Runnable task) {
        lightUpdateQueue.add(task);
    }

    /** As playSeededSound after Forge's event: the client plays the sound only for its own player (the server
     * sends it to the others). */
    @Override
    protected void playSoundAt(net.minecraft.world.entity.player.Player except, double x, double y, double z,
                               net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        if (except != null && except == minecraft.f_91074_) {
            minecraft.m_91106_().m_120367_(new net.minecraft.client.resources.sounds.SimpleSoundInstance(sound, source, volume, pitch,
                    f_46441_, x, y, z));
        }
    }

    /** playLocalSound: the client plays it (the delay by distance is left out). */
    @Override
    public void m_7785_(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                        float volume, float pitch, boolean delayed) {
        net.minecraft.client.Minecraft.m_91087_().m_91106_().m_120367_(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                sound, source, volume, pitch, f_46441_, x, y, z));
    }

    /** unload */
    public void m_104665_(LevelChunk chunk) {
    }
}
