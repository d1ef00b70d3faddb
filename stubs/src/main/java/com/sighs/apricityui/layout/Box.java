// Stand-in for ApricityUI's Box: an element's layout box (empty here: no layout is computed).
package com.sighs.apricityui.layout;

import com.sighs.apricityui.init.Element;

public class Box {
    private final Element element;

    private Box(Element element) {
        this.element = element;
    }

    public static Box of(Element element) {
        return new Box(element);
    }

    public Size innerSize() {
        return new Size(0.0, 0.0);
    }

    /** A width and height (type name guessed). */
    public record Size(double width, double height) {
    }
}
