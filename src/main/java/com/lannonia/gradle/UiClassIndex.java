/*
 * Holds the catalog of UI classes found in a build: views, fixtures, provider names and scenarios,
 * under a schema version.
 */
package com.lannonia.gradle;

import java.util.List;

record UiClassIndex(
        int schemaVersion,
        List<ViewEntry> views,
        List<FixtureEntry> fixtures,
        List<String> providers,
        List<ScenarioEntry> scenarios
) {
    /**
     * Lets views and fixtures be listed together by ID, source set and usability.
     */
    sealed interface CatalogEntry permits ViewEntry, FixtureEntry {
        String id();

        String simpleName();

        String packageName();

        String sourceSet();

        boolean usable();

        String detail();
    }

    record ViewEntry(
            String className,
            String simpleName,
            String packageName,
            String sourceSet,
            boolean publicType,
            boolean publicNoArgConstructor
    ) implements CatalogEntry {
        /**
         * A view is identified by its fully qualified class name.
         */
        @Override
        public String id() {
            return className;
        }

        /**
         * A view is usable only when both the type and a no-argument constructor are public;
         * otherwise detail reports that a fixture provider is needed.
         */
        @Override
        public boolean usable() {
            return publicType && publicNoArgConstructor;
        }

        @Override
        public String detail() {
            return usable() ? "GUI · public zero-arg" : "GUI · fixture provider required";
        }
    }

    record FixtureEntry(
            String id,
            String simpleName,
            String packageName,
            String sourceSet,
            boolean usable,
            String detail
    ) implements CatalogEntry {
    }

    record ScenarioEntry(String id, String label, String fixtureId, String providerClass, String sourceSet) {
    }
}
