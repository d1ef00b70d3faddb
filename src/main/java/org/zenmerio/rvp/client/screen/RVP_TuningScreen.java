/*
 * Builds a movable, resizable tuning panel with two lists: every module from the tuning registry
 * in a left navigation list, and the selected module's grouped options in a right parameter list,
 * filtered by a search box. The constructor snapshots the registry values and restores the saved
 * module, query and collapsed groups. Each layout pass computes default bounds from fractions of
 * the GUI size, lets the view state override them, positions the widgets and rebuilds the rows.
 * Option rows write straight into the registry. Popup menus, a drag/resize state machine and an
 * observing mode take input before the normal handlers, and the view state is saved on move,
 * resize, re-layout and removal.
 */
package org.zenmerio.rvp.client.screen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.tuning.RVP_TuningClient;
import org.zenmerio.rvp.client.tuning.RVP_TuningModule;
import org.zenmerio.rvp.client.tuning.RVP_TuningOption;
import org.zenmerio.rvp.client.tuning.RVP_TuningRegistry;
import org.zenmerio.rvp.client.tuning.RVP_TuningTheme;
import org.zenmerio.rvp.client.tuning.RVP_TuningViewState;

public final class RVP_TuningScreen extends Screen {
	/**
	 * Fractions of the GUI size. Entries 0 and 1 give the default left and top edge, and entries 2
	 * and 3 give the default width and height; initializePanel clamps all four before the view
	 * state may replace them.
	 */
	private static final double[] REFERENCE_BOUNDS = {0.3607285650821857, 0.6253968253968254, 0.48156374944469127, 0.3746031746031746};
	/**
	 * Shared by both lists as their row height, and by the hover and right-click hit tests in the
	 * entries, which use it instead of the row height passed in.
	 */
	private static final int ROW_HEIGHT = 15;

	/**
	 * A popup label paired with the work it runs; openMenu wraps every run so a thrown
	 * RuntimeException becomes error feedback instead of escaping.
	 */
	private record MenuAction(String title, Runnable action) {
	}

	private final Screen parent;

	private final RVP_TuningRegistry registry;

	private final RVP_TuningViewState viewState;

	/**
	 * Registry snapshot taken when this screen was constructed. The local menu's undo action
	 * restores it, so undo returns to the values in effect at opening, not to the last save.
	 */
	private final Map<String, Double> openingValues;

	/**
	 * Keys of the form "module/group" for groups the user folded. rebuildRows ignores them while
	 * the query is non-blank, so every matching group shows during a search.
	 */
	private final Set<String> collapsed = new HashSet<>();

	/**
	 * Module whose sections are searched; stays the empty string when the registry has no modules.
	 */
	private String selectedModule;

	private String query = "";

	/**
	 * Starts as the client's startup message; feedback replaces it, and the text appears both in
	 * the timed notice band and at the end of the local button's tooltip.
	 */
	private String message;

	private boolean messageError;

	/**
	 * While true, renderPanel draws only a 38-pixel header and the observe button, and every input
	 * handler either swallows the event or passes it only to that button.
	 */
	private boolean observing;

	private int panelX;

	private int panelWidth;

	private int panelY;

	private int panelHeight;

	private int panelBottom;

	private TuningList navigation;

	private TuningList parameters;

	private EditBox search;

	private Button observeButton;

	/**
	 * Cleared at the start of each frame; entries set it while the lists draw, later checks in
	 * renderPanel may overwrite it, and it is painted last.
	 */
	private String hoveredDescription;

	/**
	 * Buttons of the current popup. closeMenu only turns them off; openMenu detaches them before
	 * building new ones.
	 */
	private final List<RVP_TuningTheme.CompactButton> menuButtons = new ArrayList<>();

	private boolean menuOpen;

	private int menuX;

	private int menuY;

	private int menuWidth;

	/**
	 * Index of the keyboard-focused popup button; moved with floorMod so it wraps in both
	 * directions.
	 */
	private int menuFocus;

	private boolean draggingPanel;

	private int dragOffsetX;

	private int dragOffsetY;

	/**
	 * GUI size at the last layout. It stays zero until the first layout, which lets rememberView
	 * skip saving before any widget exists.
	 */
	private int layoutWidth;

	private int layoutHeight;

	/**
	 * Non-zero only while a border drag is under way; the value comes from Bounds.resizeEdges and
	 * is handed back unchanged to Bounds.resized.
	 */
	private int resizingEdges;

	/**
	 * Bounds and cursor at the start of a border drag. Each drag step resizes from these by the
	 * total cursor offset, so rounding does not build up across steps.
	 */
	private RVP_TuningViewState.Bounds resizeStartBounds;

	private double resizeStartX;

	private double resizeStartY;

	/**
	 * Slider held by the mouse. It is set in the slider's click handler and cleared on release,
	 * and drag and release events are routed to it even when the cursor leaves the list.
	 */
	private OptionSlider activeSlider;

	/**
	 * Wall-clock milliseconds until which the notice band is drawn; feedback sets it 5000 ms
	 * ahead.
	 */
	private long noticeUntil;

	/**
	 * Defaults to the first module, then adopts the saved module only if a module with that id
	 * still exists. The saved query and collapsed keys are restored unconditionally.
	 */
	public RVP_TuningScreen(Screen parent) {
		super(Component.m_237113_("\u914d\u7f6e"));
		this.parent = parent;
		registry = RVP_TuningClient.registry();
		viewState = RVP_TuningClient.viewState();
		openingValues = registry.snapshot();
		selectedModule = registry.modules().isEmpty() ? "" : registry.modules().get(0).id();
		viewState.snapshot().ifPresent(saved -> {
			if (registry.modules().stream().anyMatch(module -> module.id().equals(saved.selectedModule()))) {
				selectedModule = saved.selectedModule();
			}
			query = saved.query();
			collapsed.addAll(saved.collapsed());
		});
		message = RVP_TuningClient.startupMessage();
		RVP_TuningClient.log().info("SCREEN_CREATED modules=" + registry.modules().size() + " options=" + registry.options().size() + " overrides=" + openingValues);
	}

	@Override
	protected void m_7856_() {
		try {
			initializePanel();
		} catch (RuntimeException | LinkageError failure) {
			RVP_TuningClient.log().error("LAYOUT_FAILED gui=" + f_96543_ + "x" + f_96544_, failure);
			throw failure;
		}
	}

	/**
	 * Runs on every layout pass, window resizes included. It first saves the previous layout's
	 * view, then recreates all widgets.
	 */
	private void initializePanel() {
		rememberView("rebuild");
		// Example for a 480x270 GUI: width = min(472, max(320, round(480*0.4816)=231)) = 320;
		// height = min(262, max(150, 101)) = 150; left = max(4, min(156, 173)) = 156; top = max(4,
		// min(120, 169)) = 120.
		panelWidth = Math.min(f_96543_ - 8, Math.max(320, (int) Math.round(f_96543_ * REFERENCE_BOUNDS[2])));
		panelHeight = Math.min(f_96544_ - 8, Math.max(150, (int) Math.round(f_96544_ * REFERENCE_BOUNDS[3])));
		panelX = Math.max(4, Math.min(f_96543_ - panelWidth - 4, (int) Math.round(f_96543_ * REFERENCE_BOUNDS[0])));
		panelY = Math.max(4, Math.min(f_96544_ - panelHeight, (int) Math.round(f_96544_ * REFERENCE_BOUNDS[1])));
		// windowFor receives the GUI size and these defaults, and its result replaces all four
		// values, so a remembered window wins over the computed default.
		RVP_TuningViewState.Bounds restored = viewState.windowFor(f_96543_, f_96544_, new RVP_TuningViewState.Bounds(panelX, panelY, panelWidth, panelHeight));
		panelX = restored.left();
		panelY = restored.top();
		panelWidth = restored.width();
		panelHeight = restored.height();
		panelBottom = restored.bottom();
		layoutWidth = f_96543_;
		layoutHeight = f_96544_;
		// Widgets are about to be recreated, so a drag, resize, slider grab or popup left from the
		// previous layout would refer to discarded objects.
		draggingPanel = false;
		resizingEdges = 0;
		activeSlider = null;
		menuOpen = false;
		menuButtons.clear();
		// One button with three roles: it leaves observing mode, closes an open popup, or opens
		// the local menu, checked in that order.
		observeButton = m_142416_(new RVP_TuningTheme.CompactButton(f_96547_, "\u672c\u5730\u914d\u7f6e", () -> {
			if (observing) {
				observing = false;
			} else if (menuOpen) closeMenu(); else openLocalMenu();
		}));
		search = m_142416_(new RVP_TuningTheme.CompactEditBox(f_96547_, "\u641c\u7d22\u5168\u90e8\u5206\u7c7b\u7684\u952e\u540d\u6216\u6807\u7b7e"));
		search.m_94199_(160);
		search.m_257771_(Component.m_237113_("\u641c\u7d22\u952e\u540d\u6216\u6807\u7b7e"));
		// The saved query goes into the box before the responder below is attached, so restoring
		// it does not start a rebuild or a search log line.
		search.m_94144_(query);
		// Placeholder geometry only; positionWidgets sets the real position and size right after.
		navigation = m_142416_(new TuningList(0, 100, 0, 100, ROW_HEIGHT));
		parameters = m_142416_(new TuningList(0, 100, 0, 100, ROW_HEIGHT));
		positionWidgets();
		search.m_94151_(value -> {
			query = value;
			rebuildRows(false);
			RVP_TuningClient.log().info("SEARCH query=" + value + " displayedRows=" + parameters.m_6702_().size());
		});
		rebuildRows(false);
		// Saved scroll offsets are applied only after rebuildRows has filled both lists, which
		// itself resets the parameter scroll to zero.
		viewState.snapshot().ifPresent(saved -> {
			navigation.m_93410_(saved.navigationScroll());
			parameters.m_93410_(saved.parameterScroll());
			RVP_TuningClient.log().info("VIEW_STATE_RESTORE module=" + selectedModule + " query=" + query + " collapsed=" + collapsed + " navigationScroll=" + navigation.m_93517_() + " parameterScroll=" + parameters.m_93517_() + " bounds=" + panelBounds());
		});
		RVP_TuningClient.log().info("LAYOUT gui=" + f_96543_ + "x" + f_96544_ + " pixels=" + f_96541_.m_91268_().m_85441_() + "x" + f_96541_.m_91268_().m_85442_() + " guiScale=" + f_96541_.m_91268_().m_85449_() + " panel=" + panelX + "," + panelY + "," + panelWidth + "," + panelHeight + " rowHeight=" + ROW_HEIGHT + " parameterArea=" + parameters.getLeft() + "," + parameters.getTop() + "," + parameters.getWidth() + "," + (parameters.getBottom() - parameters.getTop()));
	}

	/**
	 * Lays out both lists and the top row inside the current panel bounds. Example with panelWidth
	 * 320: sidebar = round(65.6) = 66; navigation spans panelX+4 to +70; parameters start at
	 * panelX+75 with width 239; search has width 235 from panelX+8; the observe button sits at
	 * panelX+249.
	 */
	private void positionWidgets() {
		int sidebarWidth = (int) Math.round(panelWidth * 0.205);
		observeButton.m_252865_(panelX + panelWidth - sidebarWidth - 5);
		observeButton.m_253211_(panelY + 22);
		observeButton.m_93674_(sidebarWidth);
		observeButton.setHeight(12);
		search.m_252865_(panelX + 8);
		search.m_253211_(panelY + 24);
		search.m_93674_(panelWidth - sidebarWidth - 19);
		search.setHeight(9);
		int top = panelY + 36;
		// The list bottom is clipped to both the screen edge and the panel's lower border.
		int bottom = Math.min(f_96544_ - 2, panelBottom - 3);
		navigation.position(panelX + 4, sidebarWidth, top, bottom);
		parameters.position(panelX + sidebarWidth + 9, panelWidth - sidebarWidth - 15, top, bottom);
		// Each list's own scroll amount is passed through its setter again after its size changed.
		navigation.m_93410_(navigation.m_93517_());
		parameters.m_93410_(parameters.m_93517_());
	}

	private RVP_TuningViewState.Bounds panelBounds() {
		return new RVP_TuningViewState.Bounds(panelX, panelY, panelWidth, panelHeight);
	}

	private void applyBounds(RVP_TuningViewState.Bounds bounds) {
		panelX = bounds.left();
		panelY = bounds.top();
		panelWidth = bounds.width();
		panelHeight = bounds.height();
		panelBottom = bounds.bottom();
		positionWidgets();
	}

	/**
	 * Does nothing before the lists exist or before the first layout has recorded a GUI size, so
	 * the constructor's first pass never overwrites a saved state.
	 */
	private void rememberView(String reason) {
		if (navigation == null || parameters == null || layoutWidth <= 0 || layoutHeight <= 0) return;
		viewState.remember(new RVP_TuningViewState.Snapshot(panelBounds(), layoutWidth, layoutHeight, selectedModule, query, collapsed, navigation.m_93517_(), parameters.m_93517_()));
		RVP_TuningClient.log().info("VIEW_STATE_SAVE reason=" + reason + " module=" + selectedModule + " query=" + query + " collapsed=" + collapsed + " navigationScroll=" + navigation.m_93517_() + " parameterScroll=" + parameters.m_93517_() + " bounds=" + panelBounds());
	}

	@Override
	public void m_7861_() {
		rememberView("removed");
		activeSlider = null;
		draggingPanel = false;
		resizingEdges = 0;
		closeMenu();
		super.m_7861_();
	}

	/**
	 * Anchored at the observe button. The undo entry restores the opening snapshot and then
	 * resyncs every listed text box, so no rejected input stays red over a restored value.
	 */
	private void openLocalMenu() {
		RVP_TuningClient.log().info("MENU_OPEN scope=local module=" + selectedModule);
		openMenu(observeButton.m_252754_(), observeButton.m_252907_(), List.of(new MenuAction("\u4fdd\u5b58\u672c\u5730", this::save), new MenuAction("\u64a4\u9500\u672c\u6b21", () -> {
					registry.restore(openingValues);
					clearInputErrors();
					feedback("\u5df2\u64a4\u9500\u672c\u6b21\u8c03\u6574\uff1b\u672c\u5730\u9884\u8bbe\u6587\u4ef6\u672a\u6539\u52a8\u3002", false);
				}), new MenuAction("\u6062\u590d\u5f53\u524d\u5206\u7c7b", this::resetModule), new MenuAction("\u89c2\u5bdf\u753b\u9762", () -> observing = true), new MenuAction("\u5173\u95ed\u9762\u677f", this::m_7379_)));
	}

	/**
	 * One entry per group action, each showing the action's returned text (feedback replaces null
	 * with a generic failure text) and setting observing from showWorldAfter. A reset-to-defaults
	 * entry is always added last, so this menu is never empty.
	 */
	private void openGroupMenu(RVP_TuningModule.Group group, int x, int y) {
		RVP_TuningClient.log().info("MENU_OPEN scope=group group=" + group.id());
		List<MenuAction> actions = new ArrayList<>();
		for (RVP_TuningModule.Action action : group.actions()) {
			actions.add(new MenuAction(action.title(), () -> {
				feedback(action.execute().get(), false);
				observing = action.showWorldAfter();
			}));
		}
		actions.add(new MenuAction("\u6062\u590d\u672c\u7ec4\u9ed8\u8ba4", () -> {
			group.options().forEach(RVP_TuningOption::reset);
			clearInputErrors();
			feedback("\u5df2\u6062\u590d\u201c" + group.title() + "\u201d\u7684\u9ed8\u8ba4\u8bbe\u7f6e\u3002", false);
		}));
		openMenu(x, y, actions);
	}

	/**
	 * Popup width is capped at 158 and height is 16 per entry plus 6. Example: five entries give
	 * height 86, placed at anchorY - 89, so the popup opens above its anchor; near the top edge it
	 * is clamped to y = 4.
	 */
	private void openMenu(int anchorX, int anchorY, List<MenuAction> actions) {
		closeMenu();
		for (RVP_TuningTheme.CompactButton button : menuButtons) m_169411_(button);
		menuButtons.clear();
		menuWidth = Math.min(f_96543_ - 8, 158);
		int menuHeight = actions.size() * 16 + 6;
		menuX = Math.max(4, Math.min(f_96543_ - menuWidth - 4, anchorX));
		menuY = Math.max(4, Math.min(f_96544_ - menuHeight - 4, anchorY - menuHeight - 3));
		for (int index = 0; index < actions.size(); index++) {
			MenuAction action = actions.get(index);
			// Each button closes the popup before running its action. A RuntimeException is logged
			// and its message shown as error feedback.
			RVP_TuningTheme.CompactButton button = new RVP_TuningTheme.CompactButton(f_96547_, action.title(), () -> {
				closeMenu();
				try {
					RVP_TuningClient.log().info("ACTION name=" + action.title());
					action.action().run();
					RVP_TuningClient.log().info("ACTION_DONE name=" + action.title() + " overrides=" + registry.snapshot());
				} catch (RuntimeException failure) {
					RVP_TuningClient.log().error("ACTION_FAILED name=" + action.title(), failure);
					feedback(failure.getMessage(), true);
				}
			});
			button.m_252865_(menuX + 3);
			button.m_253211_(menuY + 3 + index * 16);
			button.m_93674_(menuWidth - 6);
			// Registered only through m_7787_; renderPanel draws these buttons itself at a raised
			// depth instead of leaving them to the screen's normal drawing.
			m_7787_(button);
			menuButtons.add(button);
		}
		menuOpen = true;
		menuFocus = 0;
		// Safe to index 0: the local menu has five entries and the group menu always ends with its
		// reset entry.
		m_7522_(menuButtons.get(0));
	}

	/**
	 * Buttons are turned off and unfocused but kept in menuButtons. Screen focus is dropped only
	 * if it was on one of them.
	 */
	private void closeMenu() {
		menuOpen = false;
		for (RVP_TuningTheme.CompactButton button : menuButtons) {
			button.f_93624_ = false;
			button.m_93692_(false);
		}
		if (menuButtons.contains(m_7222_())) m_7522_(null);
	}

	/**
	 * Navigation always lists every module. Parameter rows come from registry.search; a caption
	 * row is inserted whenever the module id changes between consecutive sections, followed by a
	 * header row per group and, when the group is expanded, one row per option with key
	 * "module/group/option".
	 */
	private void rebuildRows(boolean keepScroll) {
		// Group toggles pass true to keep the reading position; search and module changes pass
		// false and jump to the top.
		double previous = keepScroll ? parameters.m_93517_() : 0;
		navigation.clear();
		for (RVP_TuningModule module : registry.modules()) {
			navigation.add(new NavigationEntry(module));
		}
		parameters.clear();
		String lastModule = "";
		for (RVP_TuningRegistry.Section section : registry.search(selectedModule, query)) {
			if (!lastModule.equals(section.module().id())) {
				parameters.add(new CaptionEntry(section.module()));
				lastModule = section.module().id();
			}
			String key = section.module().id() + "/" + section.group().id();
			// A non-blank query forces every group open, so folding a group has no visible effect
			// until the search is cleared.
			boolean expanded = !query.isBlank() || !collapsed.contains(key);
			parameters.add(new GroupEntry(section, key, expanded));
			if (!expanded) continue;
			for (RVP_TuningOption option : section.options()) {
				parameters.add(new OptionEntry(section.module().id() + "/" + section.group().id() + "/" + option.id(), option));
			}
		}
		parameters.m_93410_(previous);
	}

	/**
	 * Refuses to write while any listed option row holds rejected text. Only rows currently in the
	 * parameter list are checked, so collapsed or filtered-out rows are not looked at.
	 */
	private void save() {
		for (GuiEventListener entry : parameters.m_6702_()) {
			if (entry instanceof OptionEntry option && option.inputError != null) {
				feedback("\u8bf7\u5148\u4fee\u6b63\u7ea2\u8272\u6570\u503c\uff0c\u6216\u53f3\u952e\u8be5\u884c\u6062\u590d\u9ed8\u8ba4\u3002", true);
				return;
			}
		}
		try {
			RVP_TuningClient.save();
			feedback("\u5df2\u4fdd\u5b58\u5230 config/ywzj_rvp-tuning-client.json\uff1b\u4e0b\u6b21\u542f\u52a8\u81ea\u52a8\u8f7d\u5165\u3002", false);
		} catch (IOException failure) {
			feedback("\u4fdd\u5b58\u5931\u8d25\uff1a" + failure.getMessage(), true);
		}
	}

	/**
	 * Resets every option in every group of the selected module, including rows hidden by folding
	 * or search, then resyncs the listed text boxes.
	 */
	private void resetModule() {
		for (RVP_TuningModule module : registry.modules()) {
			if (!module.id().equals(selectedModule)) continue;
			for (RVP_TuningModule.Group group : module.groups()) group.options().forEach(RVP_TuningOption::reset);
			clearInputErrors();
			feedback("\u5df2\u6062\u590d\u201c" + module.title() + "\u201d\u7684\u9ed8\u8ba4\u8bbe\u7f6e\uff1b\u4fdd\u5b58\u672c\u5730\u540e\u624d\u6539\u52a8\u9884\u8bbe\u6587\u4ef6\u3002", false);
		}
	}

	/**
	 * syncInput clears each row's error and rewrites its text from the option's current value.
	 */
	private void clearInputErrors() {
		for (GuiEventListener entry : parameters.m_6702_()) {
			if (entry instanceof OptionEntry option) option.syncInput();
		}
	}

	private void feedback(String text, boolean error) {
		// Falls back to a generic text because callers pass exception messages, which may be null.
		message = text == null ? "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u67e5\u770b\u65e5\u5fd7\u3002" : text;
		messageError = error;
		noticeUntil = System.currentTimeMillis() + 5000;
		if (error) RVP_TuningClient.log().warn("FEEDBACK " + message); else RVP_TuningClient.log().info("FEEDBACK " + message);
	}

	@Override
	public void m_86600_() {
		search.m_94120_();
		for (GuiEventListener entry : parameters.m_6702_()) {
			if (entry instanceof OptionEntry option && option.input != null) option.input.m_94120_();
		}
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		try {
			renderPanel(graphics, mouseX, mouseY, partialTick);
		} catch (RuntimeException | LinkageError failure) {
			RVP_TuningClient.log().error("RENDER_FAILED gui=" + f_96543_ + "x" + f_96544_ + " panel=" + panelX + "," + panelY + "," + panelWidth + "," + panelHeight + " observing=" + observing + " menu=" + menuOpen, failure);
			throw failure;
		}
	}

	/**
	 * Draw order sets the layering: panel and list frame first, then the screen's widgets, grip
	 * strokes and the empty-list note; then the notice band, the popup at depth 100 and finally
	 * the tooltip at depth 200.
	 */
	private void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		hoveredDescription = null;
		// The background is drawn only when no world is loaded, so the world stays visible behind
		// the panel in play.
		if (f_96541_.f_91073_ == null) m_280273_(graphics);
		if (observing) {
			RVP_TuningTheme.panel(graphics, panelX, panelY, panelWidth, 38);
			drawCentered(graphics, "\u2014 \u89c2\u5bdf\u753b\u9762", panelX, panelY + 8, panelWidth, -2698791);
			observeButton.m_93666_(Component.m_237113_("\u8fd4\u56de\u8c03\u53c2"));
			observeButton.m_88315_(graphics, mouseX, mouseY, partialTick);
			return;
		}
		observeButton.m_93666_(Component.m_237113_("\u672c\u5730\u914d\u7f6e"));
		RVP_TuningTheme.panel(graphics, panelX, panelY, panelWidth, panelHeight);
		drawCentered(graphics, "\u2014 \u914d\u7f6e", panelX, panelY + 8, panelWidth, -2698791);
		// Frame two pixels around the parameter list, with a divider just left of it.
		graphics.m_280637_(parameters.getLeft() - 2, parameters.getTop() - 1, parameters.getWidth() + 3, parameters.getBottom() - parameters.getTop() + 2, -14409685);
		graphics.m_280315_(parameters.getLeft() - 3, parameters.getTop() - 2, parameters.getBottom(), -6515801);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		// Two short strokes near the bottom-right corner mark the resize grip.
		graphics.m_280656_(panelX + panelWidth - 10, panelX + panelWidth - 5, panelBottom - 5, -5134405);
		graphics.m_280656_(panelX + panelWidth - 7, panelX + panelWidth - 5, panelBottom - 8, -5134405);
		if (parameters.m_6702_().isEmpty()) drawCentered(graphics, "\u6ca1\u6709\u5339\u914d\u7684\u53c2\u6570", parameters.getLeft(), parameters.getTop() + 8, parameters.getWidth(), -2698791);
		// Tooltip priority: the observe button first, otherwise the 20-pixel title strip. A border
		// hover then overrides either unless a popup is open.
		if (observeButton.m_5953_(mouseX, mouseY)) {
			hoveredDescription = "\u672c\u673a\u753b\u9762\u914d\u7f6e\uff1a\u4fdd\u5b58\u3001\u64a4\u9500\u3001\u6062\u590d\u5206\u7c7b\u3001\u89c2\u5bdf\u753b\u9762\u4e0e\u5173\u95ed\u3002\n" + (RVP_TuningClient.hasUnsavedChanges() ? "\u5f53\u524d\u6709\u672a\u4fdd\u5b58\u7684\u8c03\u6574\u3002" : "\u5f53\u524d\u6570\u503c\u4e0e\u672c\u5730\u9884\u8bbe\u4e00\u81f4\u3002") + "\n\u5206\u7ec4\u6807\u9898\uff1a\u5de6\u952e\u6298\u53e0\uff0c\u53f3\u952e\u6253\u5f00\u9884\u89c8\u4e0e\u91cd\u7f6e\u3002\n" + message;
		} else if (mouseX >= panelX && mouseX < panelX + panelWidth && mouseY >= panelY && mouseY < panelY + 20) {
			hoveredDescription = "\u62d6\u52a8\u6807\u9898\u680f\u79fb\u52a8\u7a97\u53e3\uff1b\u62d6\u52a8\u56db\u6761\u8fb9\u6846\u6216\u53f3\u4e0b\u89d2\u8c03\u6574\u5927\u5c0f\u3002\n\u5173\u95ed\u540e\u518d\u6b21\u6253\u5f00\u4f1a\u8bb0\u4f4f\u7a97\u53e3\u548c\u6d4f\u89c8\u4f4d\u7f6e\u3002";
		}
		if (panelBounds().resizeEdges(mouseX, mouseY) != 0 && !menuOpen) hoveredDescription = "\u62d6\u52a8\u8fb9\u6846\u8c03\u6574\u7a97\u53e3\u5927\u5c0f\uff1b\u53ef\u62d6\u52a8\u4e0a\u8fb9\u6846\u5411\u4e0a\u6269\u5c55\u3002";
		if (noticeUntil > System.currentTimeMillis() && !menuOpen) {
			// The notice sits 15 pixels above the panel, clamped to y = 2 when the panel is near
			// the top.
			int noticeY = Math.max(2, panelY - 15);
			RVP_TuningTheme.roundedFill(graphics, panelX, noticeY, panelWidth, 13, -367980524);
			graphics.m_280056_(f_96547_, f_96547_.m_92834_(message, panelWidth - 8), panelX + 4, noticeY + 2, messageError ? -29556 : -1843760, false);
		}
		if (menuOpen) {
			hoveredDescription = null;
			// The popup is raised 100 in depth so it covers the lists drawn earlier; any tooltip
			// is dropped while it is open.
			graphics.m_280168_().m_85836_();
			graphics.m_280168_().m_252880_(0.0F, 0.0F, 100.0F);
			RVP_TuningTheme.panel(graphics, menuX, menuY, menuWidth, menuButtons.size() * 16 + 6);
			for (RVP_TuningTheme.CompactButton button : menuButtons) button.m_88315_(graphics, mouseX, mouseY, partialTick);
			graphics.m_280168_().m_85849_();
		}
		if (hoveredDescription != null) drawDescription(graphics, hoveredDescription, mouseX, mouseY);
	}

	/**
	 * Wraps to maxWidth - 10. Example: a 480-wide GUI gives maxWidth = max(100, min(464, 307)) =
	 * 307, so lines wrap at 297. The box sits 10 pixels left of the cursor, centred vertically on
	 * it, and is clamped to the screen.
	 */
	private void drawDescription(GuiGraphics graphics, String text, int mouseX, int mouseY) {
		int maxWidth = Math.max(100, Math.min(f_96543_ - 16, (int) (f_96543_ * 0.64)));
		List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(text), maxWidth - 10);
		int textWidth = 0;
		for (FormattedCharSequence line : lines) textWidth = Math.max(textWidth, f_96547_.m_92724_(line));
		int boxWidth = Math.min(f_96543_ - 8, textWidth + 10);
		int boxHeight = Math.min(f_96544_ - 8, lines.size() * 10 + 8);
		int left = Math.max(4, Math.min(f_96543_ - boxWidth - 4, mouseX - boxWidth - 10));
		int top = Math.max(4, Math.min(f_96544_ - boxHeight - 4, mouseY - boxHeight / 2));
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
		RVP_TuningTheme.roundedFill(graphics, left, top, boxWidth, boxHeight, -921369);
		RVP_TuningTheme.roundedFill(graphics, left + 1, top + 1, boxWidth - 2, boxHeight - 2, -318240503);
		// Lines stop once the next one would pass the box bottom, so a height-clamped box shows
		// the text cut short.
		for (int index = 0; index < lines.size() && index * 10 + 12 <= boxHeight; index++)
			graphics.m_280649_(f_96547_, lines.get(index), left + 5, top + 4 + index * 10, -790039, false);
		graphics.m_280168_().m_85849_();
	}

	/**
	 * Text is trimmed to the width minus 4 and then centred, so long titles never spill past the
	 * panel.
	 */
	private void drawCentered(GuiGraphics graphics, String text, int left, int top, int availableWidth, int color) {
		String label = f_96547_.m_92834_(text, Math.max(0, availableWidth - 4));
		graphics.m_280056_(f_96547_, label, left + (availableWidth - f_96547_.m_92895_(label)) / 2, top, color, false);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (RVP_Keys.OPEN_TUNING.m_90832_(keyCode, scanCode) || observing && keyCode == 256) {
			if (observing) observing = false; else m_7379_();
			return true;
		}
		if (observing) return true;
		if (menuOpen) {
			if (keyCode == 256) closeMenu(); else if (keyCode == 257 || keyCode == 335 || keyCode == 32) menuButtons.get(menuFocus).m_5691_(); else if (keyCode == 264 || keyCode == 265 || keyCode == 258) {
				// && binds tighter than ||: the step is -1 for key 265, or for key 258 when
				// m_96638_ is true; otherwise +1.
				int direction = keyCode == 265 || keyCode == 258 && m_96638_() ? -1 : 1;
				menuFocus = Math.floorMod(menuFocus + direction, menuButtons.size());
				m_7522_(menuButtons.get(menuFocus));
			}
			return true;
		}
		if (m_96637_() && keyCode == 70) {
			m_7522_(search);
			search.m_93692_(true);
			search.m_94201_();
			search.m_94208_(0);
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean m_5534_(char codePoint, int modifiers) {
		// Typed characters are swallowed while observing or while a popup is open, so they never
		// reach a hidden text box.
		return observing || menuOpen || super.m_5534_(codePoint, modifiers);
	}

	@Override
	public boolean m_6375_(double x, double y, int button) {
		if (observing) return observeButton.m_6375_(x, y, button);
		if (menuOpen) {
			for (RVP_TuningTheme.CompactButton item : menuButtons) if (item.m_6375_(x, y, button)) return true;
			closeMenu();
			return true;
		}
		if (button == 0) {
			resizingEdges = panelBounds().resizeEdges(x, y);
			if (resizingEdges != 0) {
				resizeStartBounds = panelBounds();
				resizeStartX = x;
				resizeStartY = y;
				m_7522_(null);
				return true;
			}
		}
		// The title drag area is inset 3 pixels and ends 20 pixels below the top, leaving room for
		// the border hit test.
		if (button == 0 && x >= panelX + 3 && x < panelX + panelWidth - 3 && y >= panelY + 3 && y < panelY + 20) {
			draggingPanel = true;
			dragOffsetX = (int) x - panelX;
			dragOffsetY = (int) y - panelY;
			m_7522_(null);
			return true;
		}
		return super.m_6375_(x, y, button);
	}

	@Override
	public boolean m_6348_(double x, double y, int button) {
		if (button == 0 && resizingEdges != 0) {
			resizingEdges = 0;
			rememberView("resize");
			RVP_TuningClient.log().info("PANEL_RESIZED bounds=" + panelBounds());
			return true;
		}
		if (draggingPanel) {
			draggingPanel = false;
			rememberView("move");
			RVP_TuningClient.log().info("PANEL_MOVED bounds=" + panelX + "," + panelY + "," + panelWidth + "," + panelHeight);
			return true;
		}
		if (button == 0 && activeSlider != null) {
			OptionSlider released = activeSlider;
			activeSlider = null;
			released.m_7691_(x, y);
			m_7897_(false);
			parameters.m_7897_(false);
			if (parameters.m_7222_() != null) parameters.m_7222_().m_7897_(false);
			return true;
		}
		return observing || menuOpen || super.m_6348_(x, y, button);
	}

	@Override
	public boolean m_7979_(double x, double y, int button, double dx, double dy) {
		if (button == 0 && resizingEdges != 0) {
			applyBounds(resizeStartBounds.resized(resizingEdges, (int) Math.round(x - resizeStartX), (int) Math.round(y - resizeStartY), f_96543_, f_96544_));
			return true;
		}
		if (draggingPanel && button == 0) {
			applyBounds(new RVP_TuningViewState.Bounds((int) x - dragOffsetX, (int) y - dragOffsetY, panelWidth, panelHeight).fit(f_96543_, f_96544_));
			return true;
		}
		if (button == 0 && activeSlider != null) return activeSlider.m_7979_(x, y, button, dx, dy);
		return observing || menuOpen || super.m_7979_(x, y, button, dx, dy);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		return observing || menuOpen || super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public void m_7379_() {
		RVP_TuningClient.log().info("SCREEN_CLOSED unsaved=" + RVP_TuningClient.hasUnsavedChanges() + " smoothCamera=" + f_96541_.f_91066_.f_92067_ + " overrides=" + registry.snapshot());
		f_96541_.m_91152_(parent);
	}

	/**
	 * List used for both columns; position updates its width, height range and left edge after
	 * each layout change.
	 */
	private final class TuningList extends ContainerObjectSelectionList<RVP_TuningScreen.Entry> {
		private TuningList(int left, int listWidth, int top, int bottom, int rowHeight) {
			super(RVP_TuningScreen.this.f_96541_, listWidth, RVP_TuningScreen.this.f_96544_, top, bottom, rowHeight);
			m_93507_(left);
			m_93488_(false);
			m_93496_(false);
			m_93471_(false);
		}

		private void position(int left, int listWidth, int top, int bottom) {
			m_93437_(listWidth, RVP_TuningScreen.this.f_96544_, top, bottom);
			m_93507_(left);
		}

		@Override
		public int m_5759_() {
			return getWidth() - (m_93518_() > 0 ? 9 : 4);
		}

		@Override
		public int m_5747_() {
			return getLeft() + 2;
		}

		@Override
		protected int m_5756_() {
			return getRight() - 5;
		}

		private void clear() {
			m_93516_();
		}

		private void add(RVP_TuningScreen.Entry entry) {
			m_7085_(entry);
		}

		@Override
		public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			super.m_88315_(graphics, mouseX, mouseY, partialTick);
			if (m_93518_() > 0) {
				int viewHeight = getBottom() - getTop();
				// Example: view height 100 with m_5775_ returning 400 gives a thumb of max(10,
				// min(98, 25)) = 25; with max scroll 300 and scroll 150, the thumb top is getTop()
				// + round(150*75/300) = getTop() + 38. The Math.max guards against division by
				// zero.
				int thumbHeight = Math.max(10, Math.min(viewHeight - 2, viewHeight * viewHeight / Math.max(1, m_5775_())));
				int thumbTop = getTop() + (int) Math.round(m_93517_() * (viewHeight - thumbHeight) / m_93518_());
				RVP_TuningTheme.scrollbar(graphics, m_5756_(), getTop(), getBottom(), thumbTop, thumbHeight);
			}
		}
	}

	/**
	 * Each row keeps its child widgets in one list that serves both as event children and as
	 * narration entries.
	 */
	private abstract class Entry extends ContainerObjectSelectionList.Entry<Entry> {
		protected final List<AbstractWidget> widgets = new ArrayList<>();

		@Override
		public List<? extends GuiEventListener> m_6702_() {
			return widgets;
		}

		@Override
		public List<? extends NarratableEntry> m_142437_() {
			return widgets;
		}

		protected void drawWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			for (AbstractWidget widget : widgets) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
		}

		/**
		 * Sets the tooltip only when the cursor is inside the parameter list and within the row's
		 * first ROW_HEIGHT pixels.
		 */
		protected void describe(String text, int mouseX, int mouseY, int left, int top, int rowWidth, int rowHeight) {
			if (parameters.m_5953_(mouseX, mouseY) && mouseX >= left && mouseX < left + rowWidth && mouseY >= top && mouseY < top + ROW_HEIGHT) hoveredDescription = text;
		}
	}

	private final class NavigationEntry extends Entry {
		private final RVP_TuningModule module;

		private final Button button;

		private NavigationEntry(RVP_TuningModule module) {
			this.module = module;
			// Selecting a module clears the query and the search text, then passes a full rebuild
			// with scroll reset to m_6937_.
			button = new RVP_TuningTheme.CompactButton(f_96547_, module.title(), () -> {
				selectedModule = module.id();
				RVP_TuningClient.log().info("SELECT_MODULE id=" + selectedModule);
				query = "";
				search.m_94144_("");
				f_96541_.m_6937_(() -> rebuildRows(false));
			});
			widgets.add(button);
		}

		@Override
		public void m_6311_(GuiGraphics graphics, int index, int top, int left, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
			button.m_252865_(left);
			button.m_253211_(top);
			button.m_93674_(rowWidth);
			// The selected module's button gets a distinct text colour; the button is moved to the
			// row's position on every draw.
			button.setFGColor(module.id().equals(selectedModule) ? -1712499 : -2698791);
			drawWidgets(graphics, mouseX, mouseY, partialTick);
			if (button.m_5953_(mouseX, mouseY)) hoveredDescription = module.description();
		}
	}

	private final class CaptionEntry extends Entry {
		private final String caption;

		private CaptionEntry(RVP_TuningModule module) {
			// The count covers every option in the module, not only those matching the current
			// search.
			int count = module.groups().stream().mapToInt(group -> group.options().size()).sum();
			caption = module.title() + " (" + count + ")";
		}

		@Override
		public void m_6311_(GuiGraphics graphics, int index, int top, int left, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
			graphics.m_280056_(f_96547_, f_96547_.m_92834_(caption, rowWidth - 3), left + 1, top + 2, -2707321, false);
		}
	}

	private final class GroupEntry extends Entry {
		private final RVP_TuningRegistry.Section section;

		private final Button heading;

		private GroupEntry(RVP_TuningRegistry.Section section, String key, boolean expanded) {
			this.section = section;
			// The arrow prefix shows whether the group is expanded; the count is the number of
			// options in this section.
			String title = (expanded ? "\u25be " : "\u25b8 ") + section.group().title() + " (" + section.options().size() + ")";
			heading = new RVP_TuningTheme.CompactButton(f_96547_, title, () -> {
				// Set.add returns false when the key is already present, so one click folds an
				// open group and the next unfolds it.
				if (!collapsed.add(key)) collapsed.remove(key);
				RVP_TuningClient.log().info("GROUP_TOGGLE key=" + key + " collapsed=" + collapsed.contains(key));
				f_96541_.m_6937_(() -> rebuildRows(true));
			});
			heading.setFGColor(-2707321);
			widgets.add(heading);
		}

		@Override
		public boolean m_6375_(double x, double y, int button) {
			// A right click on the heading opens the group menu at the click's x and the heading's
			// top, so the popup appears just above the heading.
			if (button == 1 && heading.m_5953_(x, y)) {
				openGroupMenu(section.group(), (int) x, heading.m_252907_());
				return true;
			}
			return super.m_6375_(x, y, button);
		}

		@Override
		public void m_6311_(GuiGraphics graphics, int index, int top, int left, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
			heading.m_252865_(left);
			heading.m_253211_(top);
			heading.m_93674_(rowWidth);
			describe(section.module().title() + " / " + section.group().title() + "\n" + section.group().description() + "\n\u5de6\u952e\u6298\u53e0\uff1b\u53f3\u952e\u6253\u5f00\u672c\u7ec4\u9884\u89c8\u4e0e\u6062\u590d\u9ed8\u8ba4\u3002", mouseX, mouseY, left, top, rowWidth, rowHeight);
			drawWidgets(graphics, mouseX, mouseY, partialTick);
		}
	}

	/**
	 * NUMBER options get a slider plus a text box; every other control gets a button that cycles
	 * through nextButtonValue. inputError holds the reason the last typed text was rejected, and
	 * save refuses while any listed row has one.
	 */
	private final class OptionEntry extends Entry {
		private final String parameterKey;

		private final RVP_TuningOption option;

		private final RVP_TuningTheme.CompactNumberEditBox input;

		private final OptionSlider slider;

		private final Button toggle;

		private String inputError;

		/**
		 * Row position and width recorded at render, used by the right-click reset test.
		 */
		private int rowLeft;

		private int rowTop;

		private int renderedWidth;

		private OptionEntry(String parameterKey, RVP_TuningOption option) {
			this.parameterKey = parameterKey;
			this.option = option;
			if (option.control() == RVP_TuningOption.Control.NUMBER) {
				slider = new OptionSlider(this);
				toggle = null;
				input = new RVP_TuningTheme.CompactNumberEditBox(f_96547_, option.title());
				input.m_94199_(32);
				syncInput();
				// Each edit is parsed after stripping whitespace. NumberFormatException is an
				// IllegalArgumentException, so a parse failure and a value rejected by set share
				// one catch but get different messages. Logging happens only when the value or the
				// error text changes, not on every keystroke.
				input.m_94151_(text -> {
					try {
						double previous = option.value();
						option.set(Double.parseDouble(text.strip()));
						inputError = null;
						input.m_94202_(-2698791);
						if (previous != option.value()) RVP_TuningClient.log().info("PARAM source=text key=" + parameterKey + " previous=" + previous + " value=" + option.value());
					} catch (IllegalArgumentException failure) {
						String previousError = inputError;
						inputError = "\u6570\u503c\u672a\u5e94\u7528\uff1a" + (failure instanceof NumberFormatException ? "\u8bf7\u8f93\u5165\u5b8c\u6574\u6570\u5b57\uff0c\u53ef\u7528\u5c0f\u6570\u6216\u79d1\u5b66\u8ba1\u6570\u6cd5\u3002" : failure.getMessage());
						input.m_94202_(16742263);
						if (!inputError.equals(previousError)) RVP_TuningClient.log().warn("INPUT_REJECT key=" + parameterKey + " input=" + text + " reason=" + inputError);
					}
				});
				widgets.add(slider);
				widgets.add(input);
			} else {
				input = null;
				slider = null;
				toggle = new RVP_TuningTheme.CompactButton(f_96547_, "", () -> {
					option.set(option.nextButtonValue());
					RVP_TuningClient.log().info("PARAM source=button key=" + parameterKey + " value=" + option.value());
				});
				widgets.add(toggle);
			}
		}

		@Override
		public boolean m_6375_(double x, double y, int button) {
			// A right click anywhere in the row's first ROW_HEIGHT pixels resets the option to its
			// default and rewrites the text box.
			if (button == 1 && x >= rowLeft && x < rowLeft + renderedWidth && y >= rowTop && y < rowTop + ROW_HEIGHT) {
				option.reset();
				syncInput();
				RVP_TuningClient.log().info("PARAM_RESET key=" + parameterKey + " default=" + option.value());
				feedback("\u5df2\u6062\u590d\u201c" + option.title() + "\u201d\u7684\u9ed8\u8ba4\u503c\u3002", false);
				return true;
			}
			return super.m_6375_(x, y, button);
		}

		private void syncInput() {
			// Clears the error for toggle rows too; only number rows have a text box to rewrite.
			inputError = null;
			if (input == null) return;
			input.syncValue(RVP_TuningOption.format(option.value()));
			input.m_94202_(-2698791);
		}

		@Override
		public void m_6311_(GuiGraphics graphics, int index, int top, int left, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
			rowLeft = left;
			rowTop = top;
			renderedWidth = rowWidth;
			int labelWidth = (int) (rowWidth * 0.41);
			int valueWidth = Math.max(43, (int) (rowWidth * 0.17));
			int controlLeft = left + labelWidth;
			// Label colour marks options that currently carry an override value.
			int color = option.overrideValue().isPresent() ? -2042959 : -2698791;
			graphics.m_280056_(f_96547_, f_96547_.m_92834_(option.title(), labelWidth - 5), left + 1, top + 3, color, false);
			if (input != null) {
				input.m_252865_(left + rowWidth - valueWidth + 3);
				input.m_253211_(top + 4);
				input.m_93674_(valueWidth - 6);
				input.setHeight(9);
				slider.m_252865_(controlLeft);
				slider.m_253211_(top + 1);
				slider.m_93674_(rowWidth - labelWidth - valueWidth - 4);
				slider.readValue();
				// Rewrites the box only when it is unfocused, holds no rejected text and differs
				// from the formatted value, so slider and reset changes appear without overwriting
				// text being typed.
				if (!input.m_93696_() && inputError == null && !input.m_94155_().equals(RVP_TuningOption.format(option.value()))) syncInput();
			} else {
				toggle.m_252865_(controlLeft);
				toggle.m_253211_(top + 1);
				toggle.m_93674_(rowWidth - labelWidth);
				toggle.setHeight(12);
				toggle.m_93666_(Component.m_237113_(option.buttonText()));
			}
			String description = option.title() + "\uff08" + option.id() + "\uff09\uff1a" + option.description() + "\nDefault: " + RVP_TuningOption.format(option.defaultValue()) + "\nRange: " + RVP_TuningOption.format(option.min()) + " \uff5e " + RVP_TuningOption.format(option.max()) + " " + option.unit() + "\uff1b\u53f3\u952e\u672c\u884c\u6062\u590d\u9ed8\u8ba4\u3002" + (inputError == null ? "" : "\n" + inputError);
			describe(description, mouseX, mouseY, left, top, rowWidth, rowHeight);
			drawWidgets(graphics, mouseX, mouseY, partialTick);
		}
	}

	/**
	 * Maps the option to a slider position through toSlider and back through fromSlider; the
	 * option value is written on every position change.
	 */
	private final class OptionSlider extends AbstractSliderButton {
		private final OptionEntry row;

		private double dragStartValue;

		private OptionSlider(OptionEntry row) {
			super(0, 0, 100, 12, Component.m_237113_(row.option.title()), row.option.toSlider(row.option.value()));
			this.row = row;
			dragStartValue = row.option.value();
		}

		private void readValue() {
			// The held slider keeps its own position instead of being recomputed from the option
			// value.
			if (activeSlider != this) f_93577_ = row.option.toSlider(row.option.value());
		}

		@Override
		protected void m_5695_() {
		}

		@Override
		public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			RVP_TuningTheme.slider(graphics, m_252754_(), m_252907_(), m_5711_(), m_93694_(), f_93577_, m_198029_());
		}

		@Override
		public void m_5716_(double mouseX, double mouseY) {
			// Records the value before the grab so the release can log only real changes, and
			// marks this slider as held.
			dragStartValue = row.option.value();
			activeSlider = this;
			super.m_5716_(mouseX, mouseY);
		}

		@Override
		public void m_7691_(double mouseX, double mouseY) {
			super.m_7691_(mouseX, mouseY);
			if (dragStartValue != row.option.value()) RVP_TuningClient.log().info("PARAM source=slider key=" + row.parameterKey + " previous=" + dragStartValue + " value=" + row.option.value() + " position=" + f_93577_ + " min=" + row.option.min() + " max=" + row.option.max());
		}

		@Override
		public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
			double previous = row.option.value();
			boolean handled = super.m_7933_(keyCode, scanCode, modifiers);
			if (previous != row.option.value()) RVP_TuningClient.log().info("PARAM source=keyboard key=" + row.parameterKey + " previous=" + previous + " value=" + row.option.value());
			return handled;
		}

		@Override
		protected void m_5697_() {
			try {
				// A value rejected by set is logged and shown as error feedback; the text box is
				// resynced only after a successful write.
				row.option.set(row.option.fromSlider(f_93577_));
				row.syncInput();
			} catch (IllegalArgumentException failure) {
				RVP_TuningClient.log().error("SLIDER_WRITE_FAILED key=" + row.parameterKey + " position=" + f_93577_, failure);
				feedback(failure.getMessage(), true);
			}
		}
	}
}
