/*
 * Enumerates three video mode constants, COLOR, BW and THERMAL, which carry no data or behaviour.
 */
package org.zenmerio.rvp.client.state;

public enum RVP_EnumVideoMode
{
	COLOR,
	BW,
	THERMAL
}
