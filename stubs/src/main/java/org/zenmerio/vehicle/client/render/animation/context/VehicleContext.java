// Stand-in for the vehicle mod's VehicleContext (ywzj_vehicle): the animation context of a shown vehicle.
package org.zenmerio.vehicle.client.render.animation.context;

/** T is the vehicle class the context reads. */
public class VehicleContext<T> {
}
