/*
 * Outcomes reported by gunner action calls; the guidance actions here return only EXECUTED or
 * INVALID.
 */
package org.zenmerio.rvp.entity.gunner.behavior.action;

public enum RVP_GunnerActionResult {
	EXECUTED,
	DISPATCHED,
	GATED,
	UNSUPPORTED,
	INVALID,
	NOT_DRIVER,
	OCCUPIED
}
