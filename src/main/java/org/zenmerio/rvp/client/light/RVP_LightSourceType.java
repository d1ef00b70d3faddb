/*
 * Lists the five kinds of screen-space light source; the constants carry no data.
 */
package org.zenmerio.rvp.client.light;

/** 屏幕空间光源类型。 */
public enum RVP_LightSourceType {
    MUZZLE, EXPLOSION, ROCKET_ENGINE, EO_JAMMER, LASER
}
