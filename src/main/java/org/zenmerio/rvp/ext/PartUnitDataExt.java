package org.zenmerio.rvp.ext;

/**
 * RVP keys of any vehicle part's data (the vehicle mod's PartUnitData).
 */
public interface PartUnitDataExt {
    /** True when a seat on this part may not use the cockpit view. */
    boolean ywzj_rvp$isNoCockpitView();
}
