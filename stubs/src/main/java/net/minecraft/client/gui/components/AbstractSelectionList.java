// Stand-in for Minecraft's AbstractSelectionList (host, with Forge's bounds getters): a scrolling list of rows laid out and hit-tested for real.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerEventHandler
        implements Renderable, NarratableEntry {
    private final Minecraft minecraft;
    private final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private int width;
    private int height;
    private int y0;
    private int y1;
    private int x0;
    private int x1;
    private double scrollAmount;
    private boolean renderSelection = true;
    private boolean renderBackground = true;
    private boolean renderTopAndBottom = true;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        this.y0 = y0;
        this.y1 = y1;
        this.itemHeight = itemHeight;
        this.x0 = 0;
        this.x1 = width;
    }

    /** setRenderSelection */
    public void m_93471_(boolean render) {
        renderSelection = render;
    }

    /** setRenderBackground */
    public void m_93488_(boolean render) {
        renderBackground = render;
    }

    /** setRenderTopAndBottom */
    public void m_93496_(boolean render) {
        renderTopAndBottom = render;
    }

    /** updateSize */
    public void m_93437_(int width, int height, int y0, int y1) {
        this.width = width;
        this.height = height;
        this.y0 = y0;
        this.y1 = y1;
        this.x0 = 0;
        this.x1 = width;
    }

    /** setLeftPos */
    public void m_93507_(int left) {
        this.x0 = left;
        this.x1 = left + width;
    }

    public int getWidth() {
        return width;
    }

    public int getTop() {
        return y0;
    }

    public int getBottom() {
        return y1;
    }

    public int getLeft() {
        return x0;
    }

    public int getRight() {
        return x1;
    }

    /** getRowWidth */
    public int m_5759_() {
        return 220;
    }

    /** getRowLeft */
    public int m_5747_() {
        return x0 + width / 2 - m_5759_() / 2 + 2;
    }

    /** getScrollbarPosition */
    protected int m_5756_() {
        return width / 2 + 124;
    }

    /**
     * Omits the header height that Minecraft's list adds to each row's top, so rows here always
     * start 4 px below the top edge, less the scroll.
     */
    private int rowTop(int index) {
        return y0 + 4 - (int) scrollAmount + index * itemHeight;
    }

    /** children */
    @Override
    public final List<E> m_6702_() {
        return children;
    }

    /** clearEntries */
    protected void m_93516_() {
        children.clear();
    }

    /** addEntry: returns the new row's index */
    protected int m_7085_(E entry) {
        children.add(entry);
        entry.list = this;
        return children.size() - 1;
    }

    /** getMaxPosition: the height of all rows */
    protected int m_5775_() {
        return children.size() * itemHeight;
    }

    /** getMaxScroll */
    public int m_93518_() {
        return Math.max(0, m_5775_() - (y1 - y0 - 4));
    }

    /** getScrollAmount */
    public double m_93517_() {
        return scrollAmount;
    }

    /** setScrollAmount: kept between 0 and the max scroll */
    public void m_93410_(double amount) {
        scrollAmount = Math.max(0.0D, Math.min(m_93518_(), amount));
    }

    final E entryAt(double mouseX, double mouseY) {
        int left = m_5747_();
        if (mouseX < left || mouseX >= left + m_5759_() || mouseY < y0 || mouseY >= y1) {
            return null;
        }
        int offset = (int) Math.floor(mouseY - y0 + scrollAmount - 4);
        int index = offset < 0 ? -1 : offset / itemHeight;
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E m_7222_() {
        return (E) super.m_7222_();
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= y0 && mouseY <= y1 && mouseX >= x0 && mouseX <= x1;
    }

    /** mouseClicked: the row under the mouse takes the click and focus */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click on the scrollbar is not handled, and a click on no row returns false here;
        // Minecraft's list also starts scrollbar dragging and, for button 0 off any row, reports a
        // header click.
        if (!m_5953_(mouseX, mouseY)) {
            return false;
        }
        E entry = entryAt(mouseX, mouseY);
        if (entry != null && entry.m_6375_(mouseX, mouseY, button)) {
            E old = m_7222_();
            if (old != entry && old instanceof ContainerEventHandler container) {
                container.m_7522_(null);
            }
            m_7522_(entry);
            m_7897_(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        E focused = m_7222_();
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_93410_(scrollAmount - delta * itemHeight / 2.0D);
        return true;
    }

    /** render: each row within the list area is drawn at its place */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws only the rows. Minecraft's list also draws the background, selection outline,
        // scrollbar and top and bottom bands, which the three render flags switch, so those flags
        // have no effect here.
        int left = m_5747_();
        int rowWidth = m_5759_();
        int rowHeight = itemHeight - 4;
        E hovered = m_5953_(mouseX, mouseY) ? entryAt(mouseX, mouseY) : null;
        for (int index = 0; index < children.size(); index++) {
            int top = rowTop(index);
            if (top + rowHeight >= y0 && top <= y1) {
                E entry = children.get(index);
                entry.m_6311_(graphics, index, top, left, rowWidth, rowHeight, mouseX, mouseY, entry == hovered, partialTick);
            }
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        /** render */
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick);

        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            return list != null && list.entryAt(mouseX, mouseY) == this;
        }

        @Override
        public void m_93692_(boolean focused) {
        }

        @Override
        public boolean m_93696_() {
            return list != null && list.m_7222_() == this;
        }
    }
}
