// Stand-in for the vehicle mod's AuiTextHelper (ywzj_vehicle): writes description text into an ApricityUI element.
package org.zenmerio.vehicle.util;

import com.sighs.apricityui.init.Element;

public class AuiTextHelper {
    /** Plain: the mod lays the text out into the element; nothing is written here. */
    public static void setDescription(Element element, String description) { }
}
