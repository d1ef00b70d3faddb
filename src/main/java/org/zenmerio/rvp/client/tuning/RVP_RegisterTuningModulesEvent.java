/*
 * Mod-bus event that carries the tuning registry to module subscribers. register forwards each
 * module straight to the registry, so modules never hold a registry reference themselves.
 */
package org.zenmerio.rvp.client.tuning;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** 供功能模块向调参注册表注册自身的事件。 */
public final class RVP_RegisterTuningModulesEvent extends Event implements IModBusEvent {

    private final RVP_TuningRegistry registry;

    public RVP_RegisterTuningModulesEvent(RVP_TuningRegistry registry) {
        this.registry = registry;
    }

    public void register(RVP_TuningModule module) {
        registry.register(module);
    }
}
