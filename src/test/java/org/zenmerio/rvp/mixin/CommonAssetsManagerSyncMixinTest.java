/*
 * Checks the client handler that unpacks the gzip asset sync. The payload is three maps in order
 * (structure models, weapons, vehicles), each a count followed by id and string pairs, compressed
 * as one gzip stream. A valid payload must fill the weapon and vehicle manager caches and the
 * workshop data, even with strings past the plain read limit. Bytes that are not gzip must leave
 * the caches unchanged. Each test restores the data packs because these caches are global.
 */
package org.zenmerio.rvp.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import org.zenmerio.rvp.config.RVP_WorkshopData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import standin.StandInHost;

/** The client end of the gzip asset sync, as the vehicle mod's sliced packet hands it the payload. */
class CommonAssetsManagerSyncMixinTest {
    /**
     * These ids are the keys of the single vehicle and weapon entries in the payload.
     */
    private static final ResourceLocation TANK = new ResourceLocation("rvp_sync", "tank");
    private static final ResourceLocation GUN = new ResourceLocation("rvp_sync", "gun");

    @AfterEach
    void restoreDataPacks() {
        // fromNetwork replaces the global manager caches, so the packs are reloaded to keep the
        // next test independent.
        StandInHost.get().reloadDataPacks();
    }

    /** Structure models, weapons, vehicles: each map a count, then id and string pairs. */
    private static FriendlyByteBuf payload(String vehicleJson, String weaponJson) throws IOException {
        FriendlyByteBuf raw = new FriendlyByteBuf(Unpooled.buffer());
        // A count of zero for the structure model map.
        raw.m_130130_(0);
        raw.m_130130_(1);
        raw.m_130085_(GUN);
        // Written with a bound of 65535, so the 40000-character note fits.
        raw.m_130072_(weaponJson, 65535);
        raw.m_130130_(1);
        raw.m_130085_(TANK);
        raw.m_130072_(vehicleJson, 65535);
        // getBytes copies without moving the reader index, taking every map written above.
        byte[] bytes = new byte[raw.readableBytes()];
        raw.getBytes(raw.readerIndex(), bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so toByteArray must come after this block.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(out.toByteArray()));
    }

    @Test
    void aGzipPayloadWithLongStringsReachesTheManagersAndTheWorkshop() throws IOException {
        // Longer than the 32767 characters of a plain string read.
        String weapon = "{\"type\":\"ywzj_rvp:missile\",\"note\":\"" + "x".repeat(40000) + "\"}";
        CommonAssetsManagerSyncMixin.fromNetwork(payload("{\"type\":\"ywzj_vehicle:land_vehicle\"}", weapon));
        assertEquals(weapon, CommonAssetsManager.vehicleWeaponManager().getCache().get(GUN));
        assertNotNull(CommonAssetsManager.vehicleDataManager().getCache().get(TANK));
        assertNotNull(RVP_WorkshopData.current().vehicle(TANK));
        // The workshop parses the weapon JSON itself, so the full 40000-character note has to
        // survive that step too.
        assertEquals(40000, RVP_WorkshopData.current().weapon(GUN).get("note").getAsString().length());
    }

    @Test
    void aPayloadThatIsNotGzipChangesNothing() {
        // A copy of the cache taken before the call, so the comparison is not made against a map
        // the call could change.
        Map<ResourceLocation, String> before = Map.copyOf(CommonAssetsManager.vehicleDataManager().getCache());
        FriendlyByteBuf plain = new FriendlyByteBuf(Unpooled.buffer());
        // A single zero count that is not gzip data.
        plain.m_130130_(0);
        CommonAssetsManagerSyncMixin.fromNetwork(plain);
        assertEquals(before, CommonAssetsManager.vehicleDataManager().getCache());
        // This makes the equality meaningful, since a TANK entry left by the other test would have
        // passed unnoticed.
        assertFalse(before.containsKey(TANK));
    }
}
