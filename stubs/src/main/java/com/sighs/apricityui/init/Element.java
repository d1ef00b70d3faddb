// Stand-in for ApricityUI's Element: a DOM-like node holding its tag, attributes, inline style, text and children.
package com.sighs.apricityui.init;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Element {
    protected final Document document;
    public final String tagName;
    public boolean isHover;
    public boolean isFocus;
    private Element parent;
    private final List<Element> children = new ArrayList<>();
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, String> inlineStyle = new LinkedHashMap<>();
    private final Map<String, List<Consumer<Event>>> listeners = new HashMap<>();
    private String text = "";
    private String value = "";
    private double scrollTop;

    public Element(Document document, String tagName) {
        this.document = document;
        this.tagName = tagName;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getClassName() {
        return attributes.getOrDefault("class", "");
    }

    public void setClassName(String className) {
        attributes.put("class", className);
    }

    public void setInlineStyleProperty(String property, String value) {
        inlineStyle.put(property, value);
    }

    /** "" when the property is not set, as in the DOM. */
    public String getInlineStylePropertyValue(String property) {
        return inlineStyle.getOrDefault(property, "");
    }

    /** This node's own text followed by its descendants' text. */
    public String getTextContent() {
        if (children.isEmpty()) return text;
        StringBuilder out = new StringBuilder(text);
        for (Element child : children) out.append(child.getTextContent());
        return out.toString();
    }

    /** Drops all children and keeps only this text. */
    public void setTextContent(String text) {
        replaceChildren();
        this.text = text == null ? "" : text;
    }

    /** Adds parsed template text to this node's own text. */
    void appendText(String more) {
        text = text + more;
    }

    /** Moves the child here (out of any former parent) and returns it. */
    public Element appendChild(Element child) {
        if (child.parent != null) child.parent.children.remove(child);
        child.parent = this;
        children.add(child);
        return child;
    }

    public List<Element> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** Empties this node: children and text. */
    public void replaceChildren() {
        for (Element child : children) child.parent = null;
        children.clear();
        text = "";
    }

    public void remove() {
        if (parent != null) parent.children.remove(this);
        parent = null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public double getScrollTop() {
        return scrollTop;
    }

    public void setScrollTop(double scrollTop) {
        this.scrollTop = scrollTop;
    }

    /** No layout is computed here, so every box is empty at the origin. */
    public DOMRect getBoundingClientRect() {
        return new DOMRect(0.0, 0.0, 0.0, 0.0);
    }

    public void addEventListener(String type, Consumer<Event> listener) {
        listeners.computeIfAbsent(type, key -> new ArrayList<>()).add(listener);
    }

    /** Host side: raises an event on this element, as the library does for input over it (the stand-in has
     * no layout to hit-test a pointer against); false when nothing listens. */
    public boolean dispatchEvent(String type) {
        List<Consumer<Event>> targets = List.copyOf(listeners.getOrDefault(type, List.of()));
        targets.forEach(listener -> listener.accept(new Event(type, this)));
        return !targets.isEmpty();
    }

    public static class DOMRect {
        public final double x;
        public final double y;
        public final double width;
        public final double height;

        public DOMRect(double x, double y, double width, double height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /** An event given to listeners (type name guessed). */
    public record Event(String type, Element target) {
    }
}
