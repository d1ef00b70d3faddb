/*
 * Keeps each player's chosen pod fire-support entry per weapon path in the player's persistent NBT
 * data and mirrors every choice to that player's client with S2CPodFireSupportSelection. The
 * registry reads and backfills selections through getSelection and save. Forge events resend
 * stored selections on login and on datapack sync. The datapack-sync handler is also what triggers
 * RVP_PodFireSupportRegistry.rebuild. isSelectionValid checks an entry id directly against the
 * loaded weapon data, without using the registry's maps.
 */
package org.zenmerio.rvp.firesupport.server;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.firesupport.S2CPodFireSupportSelection;
import org.zenmerio.rvp.weapon.data.RVP_PodFireSupportEntryData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.weapon.VehicleWeaponIndex;

@Mod.EventBusSubscriber(modid = "ywzj_rvp")
public final class RVP_PodFireSupportSelectionStore {
    private static final String NBT_KEY = "rvp_pod_fire_support";

    private RVP_PodFireSupportSelectionStore() {
    }

    public static void save(ServerPlayer player, String weaponPath, String entryId) {
        CompoundTag root = player.getPersistentData().m_128469_(NBT_KEY);
        // A null or blank id removes the weapon's key, which getSelection then reports as null,
        // meaning "use the default".
        if (entryId == null || entryId.isBlank()) {
            root.m_128473_(weaponPath);
        } else {
            root.m_128359_(weaponPath, entryId);
        }
        player.getPersistentData().m_128365_(NBT_KEY, root);
        // The client is told about clears too: null is sent as "", while a blank id is sent
        // unchanged.
        sendSelection(player, weaponPath, entryId == null ? "" : entryId);
    }

    public static String getSelection(ServerPlayer player, String weaponPath) {
        CompoundTag root = player.getPersistentData().m_128469_(NBT_KEY);
        String value = root.m_128461_(weaponPath);
        return value == null || value.isBlank() ? null : value;
    }

    private static void sendSelection(ServerPlayer player, String weaponPath, String entryId) {
        RVP_Network.CHANNEL.sendTo(new S2CPodFireSupportSelection(weaponPath, entryId), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Returns early unless the entity is a ServerPlayer and the m_5776_ check on its level is
        // false.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }
        CompoundTag root = player.getPersistentData().m_128469_(NBT_KEY);
        for (String weaponPath : root.m_128431_()) {
            String entryId = root.m_128461_(weaponPath);
            if (entryId != null && !entryId.isBlank()) {
                sendSelection(player, weaponPath, entryId);
            }
        }
    }

    /** 重建吊舱火力注册表，并把已保存的选择重新同步给玩家。 */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // The rebuild runs before the selections are resent, so the registry holds the reloaded
        // weapon data by the time any pod trigger arrives.
        RVP_PodFireSupportRegistry.rebuild();
        // A non-null player means a single player is being synced; otherwise every player on the
        // list is resynced.
        if (event.getPlayer() != null) {
            syncAll(event.getPlayer());
        } else {
            event.getPlayerList().m_11314_().forEach(RVP_PodFireSupportSelectionStore::syncAll);
        }
    }

    private static void syncAll(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().m_128469_(NBT_KEY);
        for (String weaponPath : root.m_128431_()) {
            String entryId = root.m_128461_(weaponPath);
            if (entryId != null && !entryId.isBlank()) {
                sendSelection(player, weaponPath, entryId);
            }
        }
    }

    public static boolean isSelectionValid(String weaponPath, String entryId) {
        if (entryId == null || entryId.isBlank()) {
            // An empty selection means "first valid entry", which tryTrigger resolves at fire
            // time, so it is accepted here.
            return true; // 系统默认总是合法
        }
        ResourceLocation weaponId
                = ResourceLocation.m_135820_("rvp:" + weaponPath);
        // A path that does not form a valid resource location is treated as an invalid selection.
        if (weaponId == null) {
            return false;
        }
        Optional<VehicleWeaponIndex<?, ?>> index
                = CommonAssetsManager.vehicleWeaponManager().getIndex(weaponId);
        // Unknown weapons, non-RVP weapon data, and weapons without a targeting pod all reject any
        // non-empty entry id.
        if (index.isEmpty() || !(index.get().data() instanceof RVP_WeaponData data) || data.getTargetingPodData() == null) {
            return false;
        }
        RVP_PodFireSupportEntryData entry = data.getTargetingPodData().findFireSupportEntry(entryId);
        return entry != null && entry.isValid();
    }
}
