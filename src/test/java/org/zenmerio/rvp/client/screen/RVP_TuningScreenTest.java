/*
 * Tests the F8 tuning panel through real input: key presses, clicks just inside widget corners,
 * and typed characters. The Texts subclass of GuiGraphics captures every string the panel draws,
 * and each input step is followed by a redraw. Values typed into rows go into RVP_TuningClient's
 * registry and show at once in live overrides such as RVP_RenderPerformance.intervalOverride. A
 * menu action saves them to a JSON preset in the config directory. The registry is restored from
 * an empty map before and after each test, and afterwards the preset file is deleted and the
 * vehicle left, so no override or file reaches the next test.
 */
package org.zenmerio.rvp.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.tuning.RVP_TuningClient;
import org.zenmerio.rvp.client.tuning.RVP_TuningModule;
import org.zenmerio.rvp.client.tuning.RVP_TuningRegistry;

import standin.StandInHost;

/** The F8 tuning panel, driven through the GUI stand-in: keys, clicks and typing. */
class RVP_TuningScreenTest {
    private static final Minecraft MC = Minecraft.m_91087_();
    /**
     * The preset file under the FML config directory. clean() deletes it so a save from one test
     * cannot be loaded by another.
     */
    private static final Path PRESET = FMLPaths.CONFIGDIR.get().resolve(RVP_TuningClient.FILE_NAME);

    @BeforeEach
    void defaults() {
        // Calling StandInHost.get() first makes sure the host exists before the registry is
        // touched.
        StandInHost.get();
        RVP_TuningClient.registry().restore(Map.of());
    }

    @AfterEach
    void clean() throws IOException {
        MC.m_91152_(null);
        RVP_TuningClient.registry().restore(Map.of());
        Files.deleteIfExists(PRESET);
        StandInHost.get().leaveVehicle();
    }

    /** Draws nothing, keeping the strings written. */
    static final class Texts extends GuiGraphics {
        final List<String> seen = new ArrayList<>();

        Texts() {
            // A 256-byte BufferBuilder backs the buffer source the superclass needs. Only the
            // overridden text call below matters.
            super(MC, MultiBufferSource.m_109898_(new BufferBuilder(256)));
        }

        @Override
        public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
            seen.add(text);
            return 0;
        }
    }

    private static List<String> draw(RVP_TuningScreen screen) {
        Texts texts = new Texts();
        // One full render at mouse position 0,0 with partial tick 0. A fresh Texts is used each
        // time, so the list holds only this frame's strings.
        screen.m_88315_(texts, 0, 0, 0F);
        return texts.seen;
    }

    private static RVP_TuningScreen open() {
        StandInHost.get();
        MC.m_91152_(new RVP_TuningScreen(null));
        RVP_TuningScreen screen = (RVP_TuningScreen) MC.f_91080_;
        draw(screen);
        return screen;
    }

    private static void click(RVP_TuningScreen screen, AbstractWidget widget, int button) {
        // Two pixels inside the widget's top-left corner, so the point falls on the widget and not
        // on its border.
        double x = widget.m_252754_() + 2;
        double y = widget.m_252907_() + 2;
        screen.m_6375_(x, y, button);
        screen.m_6348_(x, y, button);
        // Redraws after every click, so the strings checked later come from the panel's current
        // state.
        draw(screen);
    }

    private static void retype(RVP_TuningScreen screen, EditBox box, String text) {
        // Clicking the box focuses it. End moves the cursor to the end, and then one backspace per
        // character clears it, so "12" takes two backspaces before the new text is typed character
        // by character.
        click(screen, box, 0);
        screen.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
        for (int i = box.m_94155_().length(); i > 0; i--) screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
        draw(screen);
    }

    /** Every widget of the parameter rows, in row order. */
    private static List<AbstractWidget> rowWidgets(RVP_TuningScreen screen) {
        List<AbstractWidget> widgets = new ArrayList<>();
        // Screen child 3 is taken as the row list, and each row is a container whose children are
        // its widgets. Reordering the screen's children would break this lookup.
        for (GuiEventListener row : ((ContainerEventHandler) screen.m_6702_().get(3)).m_6702_()) {
            for (GuiEventListener widget : ((ContainerEventHandler) row).m_6702_()) widgets.add((AbstractWidget) widget);
        }
        return widgets;
    }

    private static AbstractWidget button(RVP_TuningScreen screen, String label) {
        // Matches on the start of the button's message. It throws an AssertionError that names the
        // label when no button matches.
        return screen.m_6702_().stream().filter(child -> child instanceof Button b && b.m_6035_().getString().startsWith(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
    }

    private static void menu(RVP_TuningScreen screen, String action) {
        // Child 0 opens the menu. The action button is searched for only after that click, once it
        // is among the children.
        click(screen, (AbstractWidget) screen.m_6702_().get(0), 0);
        click(screen, button(screen, action), 0);
    }

    /** Searches for the render-performance interval and returns its number box. */
    private static EditBox intervalBox(RVP_TuningScreen screen) {
        // Child 1 is the search box. The query narrows the rows, so the first EditBox left is the
        // interval field.
        retype(screen, (EditBox) screen.m_6702_().get(1), "intervalSeconds");
        return (EditBox) rowWidgets(screen).stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
    }

    @Test
    void f8InASeatOpensThePanelWithTheSevenModulesAndF8ClosesIt() {
        StandInHost host = StandInHost.get();
        host.enterVehicle("rvp_test:repair_truck");
        // The key is held for exactly one tick and then released, so the panel opens once.
        RVP_Keys.OPEN_TUNING.setDown(true);
        host.tick(1);
        RVP_Keys.OPEN_TUNING.setDown(false);
        RVP_TuningScreen screen = assertInstanceOf(RVP_TuningScreen.class, MC.f_91080_);
        assertEquals(Set.of("render_performance", "rocket_plume", "vehicle_explosion", "wreck_cookoff", "wreck_smoke",
                        "muzzle_smoke", "screen_space"),
                RVP_TuningClient.registry().modules().stream().map(RVP_TuningModule::id).collect(Collectors.toSet()));
        // F8 pressed inside the open panel closes it, leaving no screen.
        screen.m_7933_(GLFW.GLFW_KEY_F8, 0, 0);
        assertNull(MC.f_91080_);
    }

    @Test
    void aValueOutOfRangeIsRefusedAndBlocksSavingAValidOneIsSavedAndLoadedBack() throws IOException {
        RVP_TuningScreen screen = open();
        EditBox box = intervalBox(screen);
        // 0.5 is below the 1..30 range. It is refused, so no override is set, saving writes no
        // file, and the red-value hint is drawn instead.
        retype(screen, box, "0.5");
        assertTrue(RVP_RenderPerformance.intervalOverride().isEmpty(), "1..30 s only");
        menu(screen, "保存本地");
        assertFalse(Files.exists(PRESET));
        assertTrue(draw(screen).contains("请先修正红色数值，或右键该行恢复默认。"));
        // 12 lies in range. It becomes the override at once and counts as unsaved until the menu
        // save.
        retype(screen, box, "12");
        assertEquals(OptionalDouble.of(12.0), RVP_RenderPerformance.intervalOverride());
        assertTrue(RVP_TuningClient.hasUnsavedChanges());
        menu(screen, "保存本地");
        // The preset stores each value under a key built from module, group and option joined by
        // slashes.
        assertEquals(12.0, JsonParser.parseString(Files.readString(PRESET)).getAsJsonObject()
                .get("render_performance/recording/intervalSeconds").getAsDouble());
        assertFalse(RVP_TuningClient.hasUnsavedChanges());
        // The registry is reset to defaults before load, so getting 12 back proves the value came
        // from the file.
        RVP_TuningClient.registry().restore(Map.of());
        RVP_TuningClient.load();
        assertEquals(OptionalDouble.of(12.0), RVP_RenderPerformance.intervalOverride(), "loaded from the preset");
    }

    @Test
    void undoRightClickResetAndAGroupActionWorkOnTheShownRows() {
        RVP_TuningScreen screen = open();
        EditBox box = intervalBox(screen);
        retype(screen, box, "7");
        menu(screen, "撤销本次");
        assertTrue(RVP_RenderPerformance.intervalOverride().isEmpty(), "back to the value at opening");
        retype(screen, box, "7");
        // The widget just before the box in its row gets a right click (button 1), which resets
        // that row's value.
        click(screen, rowWidgets(screen).get(rowWidgets(screen).indexOf(box) - 1), 1);
        assertTrue(RVP_RenderPerformance.intervalOverride().isEmpty(), "right click resets the row");
        // A right click on the first row widget is followed by a click on the record-status
        // button, whose drawn text is then checked.
        click(screen, rowWidgets(screen).get(0), 1);
        click(screen, button(screen, "查看记录状态与文件路径"), 0);
        assertTrue(draw(screen).stream().anyMatch(text -> text.startsWith("性能记录已关闭")));
    }

    @Test
    void aBlankSearchListsTheSelectedModuleAndAQueryEveryModulesMatches() {
        StandInHost.get();
        RVP_TuningRegistry registry = RVP_TuningClient.registry();
        // A blank query lists only the selected module's groups, and render_performance has just
        // recording.
        List<RVP_TuningRegistry.Section> own = registry.search("render_performance", " ");
        assertEquals(List.of("recording"), own.stream().map(section -> section.group().id()).toList());
        // The upper-case query still matches an option in screen_space, so the search ignores case
        // and covers modules other than the selected one. Each section it returns holds only the
        // matching option.
        List<RVP_TuningRegistry.Section> found = registry.search("render_performance", "HALODECAYCURVE");
        assertTrue(found.size() > 1 && found.stream().allMatch(section -> section.module().id().equals("screen_space")
                && section.options().size() == 1), "each light group holding the option, and only it");
        // A query that matches nothing gives an empty list.
        assertTrue(registry.search("render_performance", "no such option").isEmpty());
    }
}
