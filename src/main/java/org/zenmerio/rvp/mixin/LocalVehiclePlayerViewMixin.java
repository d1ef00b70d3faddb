/*
 * Injects at the head of two LocalVehiclePlayer methods. A mouse turn goes to
 * RVP_ClientActionsAccess first, wrapped by the optical sight debug hooks that record who handled
 * it; if the bridge consumes it, the original method is cancelled with a true result. Before a
 * view switch, the bridge is told whether the new view is SCOPE or OPERATOR.
 */
package org.zenmerio.rvp.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.client.debug.RVP_OpticalSightDebug;
import org.zenmerio.rvp.client.state.RVP_ClientScopeTransition;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

/**
 * Hands the vehicle player's mouse turn and view change to the mod's client bridge first: a turn
 * the bridge consumes (HITL steering, the optical sight, the focus lock, the scope transition)
 * goes no further. The scope diagnostic log (/rvpopticaldiag) records each turn and its route.
 */
@Mixin(value = LocalVehiclePlayer.class, remap = false)
public class LocalVehiclePlayerViewMixin {

    @Inject(method = "handlePlayerTurn", at = @At("HEAD"), cancellable = true, remap = false)
    private void ywzj_rvp$handleTurn(double yawInput, double pitchInput, CallbackInfoReturnable<Boolean> cir) {
        // The scope transition hands its summed turn on through handlePlayerTurn; that call goes to
        // the vehicle mod, not back into the bridge.
        if (RVP_ClientScopeTransition.isForwardingMouse()) return;
        // beforeInput returns a value that afterInput takes back, pairing the logged input with
        // the route it took.
        long input = RVP_OpticalSightDebug.beforeInput(yawInput, pitchInput);
        boolean consumed = RVP_ClientActionsAccess.handleVehiclePlayerTurn(yawInput, pitchInput);
        RVP_OpticalSightDebug.afterInput(input, consumed ? "rvp" : "vehicle");
        // setReturnValue on a cancellable HEAD injection ends handlePlayerTurn before its own body
        // runs; an unconsumed turn falls through to it.
        if (consumed) cir.setReturnValue(true);
    }

    @Inject(method = "switchViewType", at = @At("HEAD"), remap = false)
    private void ywzj_rvp$beforeViewChange(LocalVehiclePlayer.ViewType viewType, CallbackInfo ci) {
        RVP_ClientActionsAccess.beforeVehicleViewChange(viewType == LocalVehiclePlayer.ViewType.SCOPE,
                viewType == LocalVehiclePlayer.ViewType.OPERATOR);
    }
}
