// Stand-in for ApricityUI's Select: a drop-down element holding its value and whether its popup is open.
package com.sighs.apricityui.element;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

public class Select extends Element {
    private boolean popupOpen;

    public Select(Document document) {
        super(document, "select");
    }

    public boolean isPopupOpen() {
        return popupOpen;
    }

    public void closePopup() {
        popupOpen = false;
    }
}
