// Stand-in for ApricityUI's Document: the element tree parsed from a screen template, with lookups by id.
package com.sighs.apricityui.init;

import com.sighs.apricityui.element.Canvas;
import com.sighs.apricityui.element.Select;
import com.sighs.apricityui.parser.HTML;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Document {
    private static final Set<String> VOID_TAGS = Set.of("area", "base", "br", "col", "embed", "hr", "img",
            "input", "link", "meta", "source", "track", "wbr");
    private final String path;
    private final Element root;
    private final Viewport viewport = new Viewport(1.0, 1.0);
    private boolean manuallyRendered;
    private boolean removed;

    private Document(String path) {
        this.path = path;
        this.root = new Element(this, "#document");
    }

    /** Parses the template at path (see HTML.getTemple); a missing template gives an empty document. */
    public static Document create(String path) {
        Document document = new Document(path);
        String html = HTML.getTemple(path);
        if (html != null) document.parse(html);
        return document;
    }

    /** Depth-first search of the tree for the first element whose id attribute matches; null if none. */
    public Element getElementById(String id) {
        Deque<Element> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            Element element = pending.pop();
            if (id.equals(element.getAttribute("id"))) return element;
            var children = element.getChildren();
            for (int i = children.size() - 1; i >= 0; i--) pending.push(children.get(i));
        }
        return null;
    }

    /** Host side: the texts of the document's elements without children, in document order (what it shows as
     * text); blank ones left out. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Deque<Element> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            Element element = pending.pop();
            var children = element.getChildren();
            if (children.isEmpty() && !element.getTextContent().isBlank() && !List.of("style", "script").contains(element.tagName)) {
                texts.add(element.getTextContent().trim());
            }
            for (int i = children.size() - 1; i >= 0; i--) pending.push(children.get(i));
        }
        return texts;
    }

    public Element createElement(String tagName) {
        return switch (tagName.toLowerCase(Locale.ROOT)) {
            case "canvas" -> new Canvas(this);
            case "select" -> new Select(this);
            default -> new Element(this, tagName);
        };
    }

    public Viewport getViewport() {
        return viewport;
    }

    public void setManuallyRendered(boolean manuallyRendered) {
        this.manuallyRendered = manuallyRendered;
    }

    public void commitRenderState() {
    }

    public void remove() {
        removed = true;
    }

    /** Scales from document units to GUI and to framebuffer pixels (record name guessed); 1 here. */
    public record Viewport(double renderScale, double scissorScale) {
    }

    // A small tolerant HTML reader: elements, attributes, text; comments, doctype and stray closers skipped.
    private void parse(String html) {
        Deque<Element> open = new ArrayDeque<>();
        open.push(root);
        int i = 0;
        int n = html.length();
        while (i < n) {
            int lt = html.indexOf('<', i);
            if (lt < 0) lt = n;
            if (lt > i) addText(open.peek(), html.substring(i, lt));
            if (lt >= n) break;
            if (html.startsWith("<!--", lt)) {
                int end = html.indexOf("-->", lt + 4);
                i = end < 0 ? n : end + 3;
            } else if (html.startsWith("</", lt)) {
                int end = html.indexOf('>', lt);
                String tag = html.substring(lt + 2, end < 0 ? n : end).trim().toLowerCase(Locale.ROOT);
                for (Element e : open) {
                    if (e != root && e.tagName.equalsIgnoreCase(tag)) {
                        while (open.pop() != e) { }
                        break;
                    }
                }
                i = end < 0 ? n : end + 1;
            } else if (html.startsWith("<!", lt) || html.startsWith("<?", lt)) {
                int end = html.indexOf('>', lt);
                i = end < 0 ? n : end + 1;
            } else {
                i = openTag(html, lt + 1, open);
            }
        }
    }

    private int openTag(String html, int i, Deque<Element> open) {
        int n = html.length();
        int start = i;
        while (i < n && !Character.isWhitespace(html.charAt(i)) && html.charAt(i) != '>' && html.charAt(i) != '/') i++;
        Element element = createElement(html.substring(start, i).toLowerCase(Locale.ROOT));
        boolean selfClosing = false;
        while (i < n && html.charAt(i) != '>') {
            char c = html.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '/') { selfClosing = true; i++; continue; }
            int nameStart = i;
            while (i < n && !Character.isWhitespace(html.charAt(i)) && "=>/".indexOf(html.charAt(i)) < 0) i++;
            String name = html.substring(nameStart, i).toLowerCase(Locale.ROOT);
            String value = "";
            while (i < n && Character.isWhitespace(html.charAt(i))) i++;
            if (i < n && html.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(html.charAt(i))) i++;
                if (i < n && (html.charAt(i) == '"' || html.charAt(i) == '\'')) {
                    char quote = html.charAt(i);
                    int end = html.indexOf(quote, i + 1);
                    if (end < 0) end = n;
                    value = html.substring(i + 1, end);
                    i = Math.min(n, end + 1);
                } else {
                    int valueStart = i;
                    while (i < n && !Character.isWhitespace(html.charAt(i)) && html.charAt(i) != '>') i++;
                    value = html.substring(valueStart, i);
                }
            }
            element.setAttribute(name, decode(value));
        }
        i = Math.min(n, i + 1);
        open.peek().appendChild(element);
        if (element.tagName.equals("style") || element.tagName.equals("script")) {
            int end = html.toLowerCase(Locale.ROOT).indexOf("</" + element.tagName, i);
            if (end < 0) end = n;
            element.setTextContent(html.substring(i, end));
            int close = html.indexOf('>', end);
            return close < 0 ? n : close + 1;
        }
        if (!selfClosing && !VOID_TAGS.contains(element.tagName)) open.push(element);
        return i;
    }

    private static void addText(Element parent, String raw) {
        if (raw.isBlank()) return;
        String text = decode(raw);
        parent.appendText(text);
    }

    private static String decode(String s) {
        if (s.indexOf('&') < 0) return s;
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", "\u00A0").replace("&amp;", "&");
    }
}
