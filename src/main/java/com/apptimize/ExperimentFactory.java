/*
 * Static helpers keyed by test id: register replaces the map entry for the config's test, carrying
 * over the previous state through withConfig when one exists.
 */
package com.apptimize;

import java.util.Map;

/**
 * Makes the VariantState of a variant config, keeping what was already recorded for that test.
 */
final class ExperimentFactory {
    private ExperimentFactory() {
    }

    static VariantState create(TestVariant config) {
        return VariantState.fromConfig(config);
    }

    static void register(TestVariant config, Map<Long, VariantState> experiments) {
        VariantState existing = experiments.get(config.getId());
        experiments.put(config.getId(), existing != null ? VariantState.withConfig(config, existing) : create(config));
    }
}
