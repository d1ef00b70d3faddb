/*
 * A tuning module describes one panel category as groups of options and menu actions; the registry
 * joins the module, group and option ids into the preset key.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.List;
import java.util.function.Supplier;

/**
 * One category of the tuning panel: its groups of options, each group with the preview actions
 * its heading menu offers.
 */
public interface RVP_TuningModule {
    /** Stable id, used in saved keys ("module/group/option"). */
    String id();

    String title();

    String description();

    List<Group> groups();

    record Group(String id, String title, String description, List<RVP_TuningOption> options,
                 List<Action> actions) {
        /**
         * List.copyOf gives the group immutable lists that later changes to the caller's lists
         * can't reach, and it rejects null elements.
         */
        public Group {
            options = List.copyOf(options);
            actions = List.copyOf(actions);
        }
    }

    /**
     * A menu action. execute returns the message shown to the player and throws with that message
     * when it can't run; showWorldAfter switches the panel to observe mode after it ran.
     */
    record Action(String title, String description, Supplier<String> execute, boolean showWorldAfter) {
        /**
         * Actions built this way leave the panel in its current mode after they run.
         */
        public Action(String title, String description, Supplier<String> execute) {
            this(title, description, execute, false);
        }
    }
}
