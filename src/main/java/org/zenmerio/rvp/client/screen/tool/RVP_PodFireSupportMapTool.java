/*
 * Draws a scrollable list of pod fire-support entries for one weapon path in the tactical map's
 * side column, with a save button below it. The constructor seeds a draft id from the client's
 * saved selection. Clicking a row toggles the draft and the save strip sends it to the server.
 * Rendering shows both the draft, as the highlighted row, and the saved selection read from client
 * state on each frame. Row layout, clamping and hit tests go through a ListArea rebuilt from the
 * host's map bounds on every call, so the list follows resizing.
 */
package org.zenmerio.rvp.client.screen.tool;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.zenmerio.rvp.client.firesupport.RVP_ClientPodFireSupportState;
import org.zenmerio.rvp.client.screen.RVP_MapChrome;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.firesupport.C2SSavePodFireSupportSelection;
import org.zenmerio.rvp.weapon.data.RVP_PodFireSupportEntryData;

/**
 * Lists the pod fire-support entries of one weapon. Clicking a row toggles a local draft
 * choice; the save button sends the draft to the server.
 */
public class RVP_PodFireSupportMapTool implements RVP_TacticalMapTool {
    /**
     * Height of one entry row in pixels, used both for ListArea spacing and for the strips drawn
     * in renderOverlay.
     */
    private static final int ROW_HEIGHT = 18;

    private final String weaponPath;
    private final List<RVP_PodFireSupportEntryData> entries;
    /**
     * Draft choice, where an empty string means no entry; it changes only locally until the save
     * strip is clicked.
     */
    private String draftEntryId;
    /**
     * Index of the topmost visible entry. It is re-clamped before each use because the visible row
     * count depends on the host's current bounds.
     */
    private int firstRow;

    public RVP_PodFireSupportMapTool(String weaponPath,
                                     List<RVP_PodFireSupportEntryData> entries) {
        this.weaponPath = weaponPath;
        // The copy keeps later changes to the caller's list from shifting rows.
        this.entries = List.copyOf(entries);
        String selected = RVP_ClientPodFireSupportState.INSTANCE.getSelection(weaponPath);
        // A null saved selection becomes the empty string, so the equals checks on the draft never
        // see null.
        draftEntryId = selected == null ? "" : selected;
    }

    @Override
    public ResourceLocation id() {
        return new ResourceLocation("rvp", "pod_fire_support");
    }

    /**
     * No setup or per-tick work is needed; state changes only through input and is re-clamped
     * while rendering.
     */
    @Override
    public void initialize(RVP_TacticalMapHost host) {
    }

    @Override
    public void tick(RVP_TacticalMapHost host) {
    }

    @Override
    public boolean mouseClicked(RVP_TacticalMapHost host,
                                double mouseX,
                                double mouseY,
                                int button) {
        // Only the primary button inside the inset column counts; the 7-pixel inset matches the
        // x0/x1 used to draw rows and the save strip.
        if (button != 0
                || mouseX < host.sideLeft() + 7
                || mouseX >= host.sideRight() - 7) {
            return false;
        }

        var rows = rows(host);
        // Clamping first keeps firstRow valid if the map was resized since the last frame; rowAt
        // then maps the y position to an entry index, or a negative value when no row is hit.
        firstRow = rows.clamp(firstRow, entries.size());
        int clickedRow = rows.rowAt(mouseY, firstRow, entries.size());
        if (clickedRow >= 0) {
            String id = entries.get(clickedRow).getId();
            // Clicking the row already drafted clears the draft to an empty string, and a later
            // save then sends that empty id.
            draftEntryId = id.equals(draftEntryId) ? "" : id;
            return true;
        }
        // The save strip spans 19 pixels from saveY, matching the strip drawn in renderOverlay.
        if (mouseY >= saveY(host) && mouseY < saveY(host) + 19) {
            RVP_Network.CHANNEL.sendToServer(new C2SSavePodFireSupportSelection(
                    weaponPath,
                    draftEntryId));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(RVP_TacticalMapHost host,
                                 double mouseX,
                                 double mouseY,
                                 double wheelDelta) {
        var rows = rows(host);
        // The wheel acts only over the list area, not over the title or the save section.
        if (mouseX < host.sideLeft() || mouseX >= host.sideRight()
                || mouseY < rows.top() || mouseY >= rows.bottom()) {
            return false;
        }
        // Only the sign of the delta is used, so each event moves one row: a positive delta
        // decrements firstRow, scrolling up, and clamp keeps it in range.
        firstRow = rows.clamp(firstRow - (int) Math.signum(wheelDelta), entries.size());
        return true;
    }

    @Override
    public boolean mouseDragged(RVP_TacticalMapHost host,
                                double mouseX,
                                double mouseY,
                                int button,
                                double dragX,
                                double dragY) {
        return false;
    }

    @Override
    public boolean mouseReleased(RVP_TacticalMapHost host,
                                 double mouseX,
                                 double mouseY,
                                 int button) {
        return false;
    }

    @Override
    public void renderOverlay(RVP_TacticalMapHost host,
                              GuiGraphics graphics,
                              int mouseX,
                              int mouseY,
                              float partialTick) {
        // Content sits 7 pixels inside the side column, and the 20-pixel title starts 6 below the
        // map top; rows start at mapTop + 31 through rows().
        int x0 = host.sideLeft() + 7;
        int x1 = host.sideRight() - 7;
        int innerWidth = x1 - x0;
        int y0 = host.mapTop() + 6;
        RVP_MapChrome.title(graphics, host.font(),
                tr("gui.ywzj_rvp.pod_fire_support.title"),
                x0, y0, x1, y0 + 20);

        var rows = rows(host);
        firstRow = rows.clamp(firstRow, entries.size());
        // visible is an exclusive end index capped at the entry count; with 10 entries, firstRow 8
        // and room for 5 rows, indices 8 and 9 are drawn.
        int visible = Math.min(entries.size(), firstRow + rows.visible());
        for (int index = firstRow; index < visible; index++) {
            var entry = entries.get(index);
            int y = rows.y(index, firstRow);
            // Highlighting follows the draft, not the saved selection, so an unsaved choice shows
            // at once.
            boolean selected = entry.getId().equals(draftEntryId);
            boolean hovered = mouseX >= x0 && mouseX < x1
                    && mouseY >= y && mouseY < y + ROW_HEIGHT;
            RVP_MapChrome.strip(graphics, x0, y, x1, y + ROW_HEIGHT, selected, hovered);
            RVP_MapChrome.line(graphics, host.font(), entry.getDisplayCn(),
                    x0 + 5, y + 5, innerWidth - 10,
                    selected ? -1 : -788750);
        }

        int saveTop = saveY(host);
        // The saved line reads client state on each frame, so it shows whatever that state holds
        // now, separately from the draft.
        String selection = RVP_ClientPodFireSupportState.INSTANCE
                .getSelection(weaponPath);
        // Null or blank means nothing is saved; an id not among this tool's entries shows the
        // stale text through displayNameOf.
        String display = selection == null || selection.isBlank()
                ? tr("gui.ywzj_rvp.pod_fire_support.saved_none")
                : displayNameOf(selection);
        // The saved line sits 42 pixels above the save strip and the hint lines start 31 above it,
        // 10 pixels apart, in the band between the list bottom (mapBottom - 72) and the strip
        // (mapBottom - 25).
        RVP_MapChrome.line(graphics, host.font(),
                tr("gui.ywzj_rvp.pod_fire_support.saved") + display,
                x0, saveTop - 42, innerWidth, -788750);
        List<FormattedCharSequence> hintLines =
                host.font().m_92923_(
                        Component.m_237115_("gui.ywzj_rvp.pod_fire_support.hint"),
                        innerWidth);
        // Wrapped hint text is cut to three lines so it stays above the save strip.
        for (int i = 0; i < Math.min(3, hintLines.size()); i++) {
            graphics.m_280649_(host.font(), hintLines.get(i), x0,
                    saveTop - 31 + i * 10, -2366754, false);
        }
        RVP_MapChrome.strip(graphics, x0, saveTop, x1, saveTop + 19, true, false);
        String label = tr("gui.ywzj_rvp.pod_fire_support.save");
        RVP_MapChrome.buttonLabel(graphics, host.font(), Component.m_237113_(label),
                x0, saveTop, x1, saveTop + 19, -1);
    }

    @Override
    public void onClose() {
    }

    /**
     * The list runs from 31 below the map top to 72 above the map bottom and is rebuilt on each
     * call from the host's bounds.
     */
    private RVP_MapChrome.ListArea rows(RVP_TacticalMapHost host) {
        return new RVP_MapChrome.ListArea(host.mapTop() + 31,
                host.mapBottom() - 72, ROW_HEIGHT);
    }

    private int saveY(RVP_TacticalMapHost host) {
        return host.mapBottom() - 25;
    }

    /**
     * Linear search by id; the stale label is returned when the saved id is not among the entries.
     */
    private String displayNameOf(String id) {
        for (var entry : entries) {
            if (entry.getId().equals(id)) {
                return entry.getDisplayCn();
            }
        }
        return tr("gui.ywzj_rvp.pod_fire_support.saved_stale");
    }

    /**
     * Turns a translation key into a plain string by building a translatable component and reading
     * its text.
     */
    private static String tr(String key) {
        return Component.m_237115_(key).getString();
    }
}
