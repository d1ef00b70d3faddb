// Stand-in for ApricityUI's Text: text content and font settings; no font is measured here.
package com.sighs.apricityui.style;

import com.sighs.apricityui.init.Element;
import com.sighs.apricityui.parser.Color;

public class Text {
    public String content = "";
    public String fontFamily;
    public double fontSize;
    public int fontWeight;
    public Color color;

    /** The element's text content; the font fields keep their defaults. */
    public static Text of(Element element) {
        Text text = new Text();
        text.content = element.getTextContent();
        return text;
    }

    /** Width of one line of text; 0 here, as no font is loaded. */
    public static double measureLine(Text text, String line) {
        return 0.0;
    }

    public static void warmUpFontFamily(String fontFamily) {
    }
}
