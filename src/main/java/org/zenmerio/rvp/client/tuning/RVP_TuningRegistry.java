/*
 * Keeps modules by id in registration order and rebuilds the keyed option map on each call from
 * the modules' current groups. snapshot and restore read and write the overrides through that map,
 * and the preset file uses both. search builds the panel's sections, either for browsing one
 * module or for a text query across all modules.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tuning modules in registration order. Options are known by the key
 * "module/group/option", the same key the panel logs and the preset file stores.
 */
public final class RVP_TuningRegistry {
    /** One group of a module with the options shown for it (all, or those matching a search). */
    public record Section(RVP_TuningModule module, RVP_TuningModule.Group group, List<RVP_TuningOption> options) {
    }

    /**
     * Putting an existing id again replaces the value but keeps the entry's first position, which
     * is how a re-registered module stays in its place.
     */
    private final Map<String, RVP_TuningModule> modules = new LinkedHashMap<>();

    /** A module registered again under the same id replaces the earlier one in its place. */
    public void register(RVP_TuningModule module) {
        modules.put(module.id(), module);
    }

    public List<RVP_TuningModule> modules() {
        // A copy, so callers can't add or remove modules through it.
        return List.copyOf(modules.values());
    }

    /** Every option by its key, in module, group and option order. */
    public Map<String, RVP_TuningOption> options() {
        Map<String, RVP_TuningOption> options = new LinkedHashMap<>();
        for (RVP_TuningModule module : modules.values()) {
            for (RVP_TuningModule.Group group : module.groups()) {
                for (RVP_TuningOption option : group.options()) {
                    // Two options that build the same key leave only the later one under it.
                    options.put(module.id() + "/" + group.id() + "/" + option.id(), option);
                }
            }
        }
        return Collections.unmodifiableMap(options);
    }

    /** The overridden options' values by key; options at their default are left out. */
    public Map<String, Double> snapshot() {
        Map<String, Double> values = new LinkedHashMap<>();
        options().forEach((key, option) -> {
            var value = option.overrideValue();
            if (value.isPresent()) values.put(key, value.getAsDouble());
        });
        return values;
    }

    /**
     * Makes the overrides those of the snapshot: every option is reset, then each listed one set.
     * Keys no option has are skipped; returns the keys whose value was refused.
     */
    public List<String> restore(Map<String, Double> values) {
        Map<String, RVP_TuningOption> options = options();
        // Resetting before setting is what makes options absent from values return to their
        // defaults.
        options.values().forEach(RVP_TuningOption::reset);
        List<String> refused = new ArrayList<>();
        values.forEach((key, value) -> {
            RVP_TuningOption option = options.get(key);
            // Unknown keys and null values are skipped without being counted as refused.
            if (option == null || value == null) return;
            try {
                option.set(value);
            } catch (IllegalArgumentException failure) {
                refused.add(key);
            }
        });
        return refused;
    }

    /**
     * A blank query lists every group of the selected module. Otherwise every module is searched
     * for options whose id or title holds the query (any case); groups without a match are left
     * out, and one module's sections come together.
     */
    public List<Section> search(String selectedModule, String query) {
        // A null or whitespace-only query counts as blank.
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        List<Section> sections = new ArrayList<>();
        for (RVP_TuningModule module : modules.values()) {
            // With a blank query only the selected module is listed, and its groups are listed
            // even when they have no options.
            if (needle.isEmpty() && !module.id().equals(selectedModule)) continue;
            for (RVP_TuningModule.Group group : module.groups()) {
                if (needle.isEmpty()) {
                    sections.add(new Section(module, group, group.options()));
                    continue;
                }
                List<RVP_TuningOption> matches = group.options().stream()
                        .filter(option -> option.id().toLowerCase(Locale.ROOT).contains(needle)
                                || option.title().toLowerCase(Locale.ROOT).contains(needle))
                        .toList();
                // A query only shows groups with at least one match, and each section lists just
                // the matching options.
                if (!matches.isEmpty()) sections.add(new Section(module, group, matches));
            }
        }
        return sections;
    }
}
