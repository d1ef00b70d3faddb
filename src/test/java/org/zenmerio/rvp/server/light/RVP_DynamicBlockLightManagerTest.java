/*
 * Checks crash recovery for dynamic light blocks. The test writes a saved record file that names
 * three positions where a light was placed over air, then posts server ticks so the manager acts
 * on those records. A position goes back to air only if it still holds the placed light. A record
 * whose chunk is not loaded is kept and finished on a tick after that chunk loads.
 */
package org.zenmerio.rvp.server.light;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

import org.junit.jupiter.api.Test;

import standin.StandInHost;

class RVP_DynamicBlockLightManagerTest {
    /**
     * Level-15 light state. Each record names it as its placed state, and the test leaves it at
     * two positions. The checks compare states by equality, so both must be this exact state.
     */
    private static final BlockState LIGHT = Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15);
    private static final BlockState AIR = Blocks.AIR.m_49966_();

    /**
     * Builds one saved record. It holds the position under "position" and the block states under
     * "original" and "placed". Every record says that air was replaced by LIGHT.
     */
    private static CompoundTag entry(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("position", pos.m_121878_());
        tag.m_128365_("original", NbtUtils.m_129202_(AIR));
        tag.m_128365_("placed", NbtUtils.m_129202_(LIGHT));
        return tag;
    }

    /**
     * Posts a server-side, end-phase level tick on the Forge event bus. Each call gives the
     * manager one more chance to process pending records.
     */
    private static void tick(ServerLevel level) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
    }

    @Test
    void lightsLeftByACrashAreRolledBackOnlyWhereTheyStillStand() throws Exception {
        StandInHost host = StandInHost.get();
        // A level read fresh from disk, as after a crash; its saved records name three light blocks.
        ServerLevel level = new ServerLevel(host.server(),
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("rvp_test", "crashed")));
        level.loadChunks(0, 0, 1);
        BlockPos restored = new BlockPos(3, -50, 3);
        BlockPos replaced = new BlockPos(5, -50, 3);
        // x = 200 is in chunk x 12 (200 / 16 = 12.5, floored) and z = 3 is in chunk z 0. The later
        // loadChunks(12, 0, 0) call is what loads that chunk.
        BlockPos unloaded = new BlockPos(200, -50, 3);
        level.m_7731_(restored, LIGHT, 3);
        level.m_7731_(replaced, Blocks.STONE.m_49966_(), 3);
        level.m_7731_(unloaded, LIGHT, 3);
        // The records go under "entries" inside a "data" compound, the nesting a saved-data file
        // has on disk.
        ListTag entries = new ListTag();
        entries.add(entry(restored));
        entries.add(entry(replaced));
        entries.add(entry(unloaded));
        CompoundTag data = new CompoundTag();
        data.m_128365_("entries", entries);
        CompoundTag file = new CompoundTag();
        file.m_128365_("data", data);
        // The file is written before the first tick, so the level looks freshly loaded after a
        // crash.
        File saved = new File(host.server().worldDirectory(), "data/rvp_dynamic_block_lights.dat");
        saved.getParentFile().mkdirs();
        NbtIo.writeCompressed(file, saved);
        try {
            tick(level);
            assertEquals(AIR, level.m_8055_(restored));
            assertEquals(Blocks.STONE.m_49966_(), level.m_8055_(replaced), "someone else's block is left alone");
            assertEquals(LIGHT, level.m_8055_(unloaded), "kept until its chunk loads");
            // After the chunk holding x = 200 loads, the next tick finishes the rollback that the
            // first tick held back.
            level.loadChunks(12, 0, 0);
            tick(level);
            assertEquals(AIR, level.m_8055_(unloaded));
        } finally {
            // Deleted in finally, so a failed assertion does not leave records for a later test's
            // level to pick up.
            saved.delete();
        }
    }
}
