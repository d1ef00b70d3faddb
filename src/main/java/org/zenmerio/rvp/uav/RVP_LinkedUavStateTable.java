/*
 * Records the link between a parent vehicle and the UAV it deployed as NBT in each vehicle's
 * persistent data. link writes both halves in one call. Each query reads only one side: the
 * child's compound or the parent's stored UUID. Because of that, a query works whether or not the
 * other vehicle is loaded. Every child-side query except getSignalRange first checks
 * isDeployableUavInstance, so an unlinked vehicle answers false or null.
 */
package org.zenmerio.rvp.uav;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.config.RVP_DeployableUavConfig;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * The link between a parent vehicle and the UAV it deployed, kept in both entities' persistent
 * data so it survives saving: the parent holds its child's UUID, the child holds its parent, the
 * option it came from and the parts of that option's config it still needs.
 */
public final class RVP_LinkedUavStateTable {
    /**
     * Key of the child's compound. Only when this compound holds a parent UUID does the vehicle
     * count as a deployed instance.
     */
    private static final String CHILD_TAG = "rvpDeployableUav";
    private static final String LINKED_CHILD_TAG = "rvpLinkedUavChild";

    private RVP_LinkedUavStateTable() {
    }

    /**
     * Overwrites any earlier link on either side. A parent holds a single child UUID, so linking a
     * second child replaces the first. The config values are copied in at link time. A null
     * optionId is stored as an empty string, since the tag holds no null.
     */
    public static void link(AbstractVehicle parent, AbstractVehicle child, String optionId, RVP_DeployableUavConfig config) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("parent", parent.m_20148_());
        tag.m_128359_("option", optionId == null ? "" : optionId);
        tag.m_128379_("allowSwitch", config.allowControlSwitch());
        tag.m_128379_("autoLoiter", config.autoLoiterOnSwitchBack());
        tag.m_128347_("signalRange", config.signalRange());
        child.getPersistentData().m_128365_(CHILD_TAG, tag);
        parent.getPersistentData().m_128362_(LINKED_CHILD_TAG, child.m_20148_());
    }

    /** Drops the parent's record of its child. */
    public static void unlinkParent(AbstractVehicle parent) {
        // Clears only the parent side. The child keeps its compound, so isDeployableUavInstance
        // still holds for it.
        parent.getPersistentData().m_128473_(LINKED_CHILD_TAG);
    }

    /** A vehicle deployed by a parent (not one only configured to deploy). */
    public static boolean isDeployableUavInstance(AbstractVehicle vehicle) {
        // A compound under the child key is not enough on its own: it must also hold a parent
        // UUID.
        return vehicle != null && vehicle.getPersistentData().m_128425_(CHILD_TAG, 10)
                && vehicle.getPersistentData().m_128469_(CHILD_TAG).m_128403_("parent");
    }

    /** Control may be switched into this deployed UAV (its option's allow_control_switch). */
    public static boolean isDeployableUavControlSwitchAllowed(AbstractVehicle child) {
        return isDeployableUavInstance(child) && child.getPersistentData().m_128469_(CHILD_TAG).m_128471_("allowSwitch");
    }

    public static boolean isAutoLoiterOnSwitchBack(AbstractVehicle child) {
        return isDeployableUavInstance(child) && child.getPersistentData().m_128469_(CHILD_TAG).m_128471_("autoLoiter");
    }

    public static double getSignalRange(AbstractVehicle child) {
        // Reads the range copied at link time, without the isDeployableUavInstance check that the
        // other child queries make.
        return child.getPersistentData().m_128469_(CHILD_TAG).m_128459_("signalRange");
    }

    @Nullable
    public static UUID getParentVehicleUuid(AbstractVehicle child) {
        return isDeployableUavInstance(child) ? child.getPersistentData().m_128469_(CHILD_TAG).m_128342_("parent") : null;
    }

    @Nullable
    public static UUID getLinkedChildVehicleUuid(AbstractVehicle parent) {
        // Null for a null parent or one with no recorded child. In this class only unlinkParent
        // clears the stored UUID.
        return parent != null && parent.getPersistentData().m_128403_(LINKED_CHILD_TAG)
                ? parent.getPersistentData().m_128342_(LINKED_CHILD_TAG) : null;
    }
}
