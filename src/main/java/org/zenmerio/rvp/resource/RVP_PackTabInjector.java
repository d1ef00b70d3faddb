package org.zenmerio.rvp.resource;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

import org.apache.logging.log4j.LogManager;
import org.zenmerio.vehicle.all.AllItems;
import org.zenmerio.vehicle.all.AllTabs;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplayPojo;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.item.PlainTextureItem;
import org.zenmerio.vehicle.item.VehicleSpawnItem;
import org.zenmerio.vehicle.resource.VehiclePackLoader;

/**
 * <p>Registers creative tabs for the vehicles provided by each vehicle pack.
 *
 * <p>Injection rules:
 * <ul>
 *   <li>For each vehicle pack namespace (excluding {@code ywzj_vehicle}), register a default tab
 *       labeled with the pack title. It holds the pack's vehicles that belong to no named group.</li>
 *   <li>The pack's vehicle display definitions are grouped by {@code tabName}. Each group becomes its
 *       own tab. Its icon uses the group's first {@code tabIcon} (in definition id order) or falls back
 *       to the pack icon {@code <namespace>:textures/tab.png}.</li>
 *   <li>Items in each tab are sorted by {@code tabIndex} (lower values appear first). Experimental
 *       vehicles without a {@code tabName} use {@code tabIndex + 1000000}.</li>
 * </ul>
 */
public final class RVP_PackTabInjector {

    private RVP_PackTabInjector() {
    }

    /**
     * Injects the tabs of every pack whose default tab is not registered yet. Repeated calls
     * check the registry for registered IDs and only inject missing tabs.
     */
    public static void injectIfNeeded() {
        for (VehiclePackLoader.VehiclePack vehiclePack : VehiclePackLoader.INSTANCE.getVehiclePacks()) {
            String namespace = vehiclePack.meta().getNamespace();
            if (namespace == null || namespace.equals("ywzj_vehicle")) {
                continue;
            }
            // The default tab id also marks the whole pack as injected. Group tabs are not checked
            // on their own, so a pack whose default tab exists is skipped entirely.
            ResourceLocation expectedTabId = new ResourceLocation("ywzj_vehicle", "tab_" + namespace);
            boolean alreadyRegistered = AllTabs.TABS.getEntries().stream()
                    .anyMatch(entry -> entry.getKey().equals(expectedTabId));
            if (alreadyRegistered) {
                continue;
            }
            registerTabsForPack(namespace, vehiclePack);
        }
    }

    private static void registerTabsForPack(String namespace, VehiclePackLoader.VehiclePack vehiclePack) {
        ResourceLocation defaultIcon = new ResourceLocation(namespace + ":textures/tab.png");
        // TreeMap registers group tabs in the natural order of tabName, whatever order the
        // definitions are scanned in.
        Map<String, ResourceLocation> allTabs = new TreeMap<>();
        VehiclePackLoader.INSTANCE.scanVehicleDisplayDefinitions().entrySet().stream()
                .filter(entry -> entry.getKey().m_135827_().equals(namespace))
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    BaseDisplayPojo display = entry.getValue();
                    if (display != null && display.tabName != null && !display.tabName.isBlank()) {
                        // putIfAbsent also replaces a key that is mapped to null. A group whose
                        // first definition has no tabIcon therefore takes the next non-null icon,
                        // and falls back to the pack icon only if none has one.
                        allTabs.putIfAbsent(display.tabName, display.tabIcon);
                    }
                });
        // tabName(id) returns "" when there is no display or no name, and blank names never become
        // keys. So unnamed and blank-named vehicles both land in the default tab.
        registerVehicleTab("tab_" + namespace, Component.m_237115_(vehiclePack.meta().getTitle()), defaultIcon,
                namespace, id -> !allTabs.containsKey(tabName(id)));

        allTabs.forEach((tabName, icon) -> {
            // A name-based UUID turns any tab name, including spaces or non-ASCII text, into a
            // fixed 36-character path segment. The same name yields the same id on every launch.
            String safeName = UUID.nameUUIDFromBytes(tabName.getBytes(StandardCharsets.UTF_8)).toString();
            registerVehicleTab("tab_" + namespace + "/" + safeName,
                    Component.m_237115_(tabName), icon != null ? icon : defaultIcon,
                    namespace, id -> tabName.equals(tabName(id)));
        });
    }

    private static void registerVehicleTab(String name, Component title, ResourceLocation icon,
                                           String namespace, java.util.function.Predicate<ResourceLocation> filter) {
        // The icon stack is built only when the tab asks for it, not while the tab is registered.
        Supplier<ItemStack> iconSupplier = () -> ((PlainTextureItem) AllItems.PLAIN_TEXTURE_ITEM.get()).createInstance(icon);
        RegistryObject<CreativeModeTab> registered = AllTabs.TABS.register(name,
                () -> CreativeModeTab.builder().m_257941_(title).m_257737_(iconSupplier)
                        .m_257501_((displayParameters, output) -> {
                            // Tab contents are recomputed each time the tab's items are built, so
                            // they reflect the vehicle data present at that moment.
                            CommonAssetsManager.vehicleDataManager().getVehicleData().values().stream()
                                    .filter(data -> data.getVehicleId().m_135827_().equals(namespace))
                                    .filter(data -> filter.test(data.getVehicleId()))
                                    .sorted(Comparator.comparingInt(data -> ClientAssetsManager.INSTANCE
                                            .getVehicleDisplay(data.getVehicleId())
                                            .map(display -> display.getTabIndex()
                                                    + (data.isExperimental() && (display.getTabName() == null
                                                    || display.getTabName().isBlank()) ? 1_000_000 : 0))
                                            .orElse(0)))
                                    .forEach(data -> output.m_246342_(
                                            ((VehicleSpawnItem) AllItems.VEHICLE_SPAWN_ITEM.get()).createInstance(data.getVehicleId())));
                        })
                        .m_257652_());
        LogManager.getLogger("ywzj_rvp").info("Injected first-launch creative tab {} for pack namespace {}",
                registered.getId(), namespace);
    }

    /**
     * Never returns null: an absent display or a null tab name both give "".
     */
    private static String tabName(ResourceLocation id) {
        return ClientAssetsManager.INSTANCE.getVehicleDisplay(id).map(BaseDisplay::getTabName).orElse("");
    }
}
