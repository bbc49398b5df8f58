/*
 * Lets a Gradle task pick one catalog entry, either through a raw-mode terminal picker or through
 * a `--class` string. The public `select` opens the system terminal and switches it to raw mode.
 * It then loops, redrawing the whole screen and reading one key into a `SelectionModel` each time.
 * The original terminal attributes are restored and the screen cleared in a `finally` block, so
 * this also happens when cancellation throws. `SelectionModel` holds the full list, the filtered
 * visible list, the filter text and the cursor. `matches` and `missingMessage` serve the
 * non-interactive path: exact id first, then simple name, then a hint list.
 */
package com.lannonia.gradle;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.lannonia.gradle.UiClassIndex.CatalogEntry;
import org.gradle.api.GradleException;
import org.jline.terminal.Attributes;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.InfoCmp;
import org.jline.utils.NonBlockingReader;

/// Terminal selector with separate filtering and navigation state.
final class RenderLibUiTerminalSelector {
    private RenderLibUiTerminalSelector() {
    }

    /// Opens a compact raw-mode picker and returns the id of the chosen entry.
    static String select(
        List<? extends UiClassIndex.CatalogEntry> entries,
        String title
    ) {
        // With no entries, Enter could never return a result, so the error is raised before any
        // terminal is opened.
        if (entries.isEmpty()) {
            throw new GradleException("No RenderLib GUI views or HUD fixtures were discovered.");
        }
        try (Terminal terminal = TerminalBuilder.builder()
            .system(true)
            .dumb(false)
            .build()) {
            // `enterRawMode` returns the previous attributes, which the `finally` block puts back;
            // raw mode delivers keystrokes one at a time to the reader.
            Attributes original = terminal.enterRawMode();
            try {
                return select(terminal, new SelectionModel(entries), title);
            } finally {
                terminal.setAttributes(original);
                terminal.puts(InfoCmp.Capability.clear_screen);
                terminal.puts(InfoCmp.Capability.cursor_home);
                terminal.flush();
            }
        } catch (IOException | IllegalStateException error) {
            // JLine reports a missing terminal as IllegalStateException.
            throw new GradleException(
                "Could not open an interactive terminal. Pass --class <simple-or-fully-qualified-name> instead.",
                error
            );
        }
    }

    /// Resolves a non-interactive `--class` selector preferring an exact id and then simple name.
    static List<UiClassIndex.CatalogEntry> matches(List<? extends UiClassIndex.CatalogEntry> entries, String selector) {
        // A blank selector returns every entry, so the caller gets a single match only when the
        // catalog holds exactly one entry.
        if (selector == null || selector.isBlank()) {
            return List.copyOf(entries);
        }
        List<UiClassIndex.CatalogEntry> exact = new ArrayList<>();
        for (UiClassIndex.CatalogEntry entry : entries) {
            if (entry.id().equals(selector)) {
                exact.add(entry);
            }
        }
        List<UiClassIndex.CatalogEntry> simple = new ArrayList<>();
        for (UiClassIndex.CatalogEntry entry : entries) {
            if (entry.simpleName().equals(selector)) {
                simple.add(entry);
            }
        }
        // Id matches win outright; otherwise every entry with that simple name is returned, so
        // `Settings` present in two packages yields two results for the caller to treat as
        // ambiguous.
        return exact.isEmpty() ? List.copyOf(simple) : exact;
    }

    /// Formats a failed `--class` selector with a list of likely matches.
    static String missingMessage(List<? extends UiClassIndex.CatalogEntry> entries, String selector) {
        // An entry is listed if either string contains the other or the simple name is within edit
        // distance 2, for example `setings` against `settings` at distance 1. At most eight
        // distinct ids are listed.
        String needle = selector.toLowerCase(Locale.ROOT);
        List<String> closest = entries.stream()
            .filter(entry -> entry.id().toLowerCase(Locale.ROOT).contains(needle)
                || entry.simpleName().toLowerCase(Locale.ROOT).contains(needle)
                || needle.contains(entry.simpleName().toLowerCase(Locale.ROOT))
                || distance(needle, entry.simpleName().toLowerCase(Locale.ROOT)) <= 2)
            .map(UiClassIndex.CatalogEntry::id)
            .distinct()
            .limit(8)
            .toList();
        return "No discovered RenderLib GUI view or HUD fixture matches '" + selector + "'."
            + (closest.isEmpty() ? "" : " Closest matches: " + closest);
    }

    /// Edit distance, so a selector with a typo such as 'Setings' still lists 'Settings'.
    private static int distance(String left, String right) {
        // Two-row Levenshtein table: `previous` holds the distances from the first row-1 chars of
        // left to every prefix of right. Example: "ab" against "b" gives rows [0,1], [1,1], [2,1],
        // so the result is 1.
        int[] previous = new int[right.length() + 1];
        for (int column = 0; column <= right.length(); column++) previous[column] = column;
        for (int row = 1; row <= left.length(); row++) {
            int[] current = new int[right.length() + 1];
            current[0] = row;
            for (int column = 1; column <= right.length(); column++) {
                int substitution = previous[column - 1] + (left.charAt(row - 1) == right.charAt(column - 1) ? 0 : 1);
                // Each cell takes the cheapest of substitution (diagonal plus 0 or 1), deletion
                // (above plus 1) and insertion (left plus 1).
                current[column] = Math.min(substitution, Math.min(previous[column], current[column - 1]) + 1);
            }
            previous = current;
        }
        return previous[right.length()];
    }

    /**
     * Redraws before every key and returns only on Enter over a usable entry; both cancel paths
     * throw instead.
     */
    private static String select(Terminal terminal, SelectionModel model, String title) throws IOException {
        NonBlockingReader reader = terminal.reader();
        while (true) {
            render(terminal, model, title);
            int key = reader.read();
            switch (key) {
                case '\r', '\n' -> {
                    CatalogEntry selected = model.selected();
                    // Enter on a disabled entry, or with an empty filtered list, is ignored and
                    // the loop redraws.
                    if (selected != null && selected.usable()) {
                        return selected.id();
                    }
                }
                // Terminals send either BS or DEL for the backspace key, so both edit the filter.
                case '\b', 127 -> model.backspace();
                case 3 -> throw new GradleException("RenderLib UI selection cancelled.");
                case 27 -> {
                    int second = reader.read(80);
                    // A lone Escape times out without a following sequence byte.
                    if (second == -2) {
                        throw new GradleException("RenderLib UI selection cancelled.");
                    }
                    // `[` and `O` are the two escape-sequence prefixes: A and B move the cursor, H
                    // and F jump, and `1~`/`7~` and `4~`/`8~` are alternate Home/End forms. Any
                    // other sequence, or Escape followed by some other byte, is dropped, and the
                    // bytes already read are consumed.
                    if (second == '[' || second == 'O') {
                        switch (reader.read(80)) {
                            case 'A' -> model.move(-1);
                            case 'B' -> model.move(1);
                            case 'H' -> model.home();
                            case 'F' -> model.end();
                            case '1', '7' -> consumeTilde(reader, model::home);
                            case '4', '8' -> consumeTilde(reader, model::end);
                            default -> {
                            }
                        }
                    }
                }
                default -> {
                    // Only printable characters extend the filter; other control bytes are
                    // ignored.
                    if (key >= ' ' && !Character.isISOControl(key)) {
                        model.type((char) key);
                    }
                }
            }
        }
    }

    /**
     * The action runs only if the closing `~` arrives within 80 ms; any other byte is read and
     * discarded.
     */
    private static void consumeTilde(NonBlockingReader reader, Runnable action) throws IOException {
        if (reader.read(80) == '~') {
            action.run();
        }
    }

    private static void render(Terminal terminal, SelectionModel model, String title) {
        terminal.puts(InfoCmp.Capability.clear_screen);
        terminal.puts(InfoCmp.Capability.cursor_home);
        PrintWriter out = terminal.writer();
        out.println("RenderLib UI test");
        out.println(title);
        out.println("Up/Down select  Home/End jump  type to filter  Enter launch  Esc cancel");
        out.println("Filter: " + (model.filter().isEmpty() ? "(none)" : model.filter()));
        out.println();
        List<CatalogEntry> visible = model.visible();
        if (visible.isEmpty()) {
            out.println("  No discovered views match this filter.");
            terminal.flush();
            return;
        }
        // Seven lines go to the header and footer (four text lines plus a blank above the list,
        // and a blank plus the count below it). At least four rows are kept even if the reported
        // height is tiny or zero.
        int rows = Math.max(4, terminal.getHeight() - 7);
        // Centers the selection in the window, clamped to the list ends. Example: 30 entries, 10
        // rows, selection 27 gives min(22, 20) = 20, so rows 20 to 29 are shown. A list shorter
        // than the window starts at 0.
        int first = Math.max(0, Math.min(model.selectedIndex() - rows / 2, visible.size() - rows));
        int last = Math.min(visible.size(), first + rows);
        for (int index = first; index < last; index++) {
            CatalogEntry entry = visible.get(index);
            String detail = entry.sourceSet() + " \u00b7 " + entry.detail() + (entry.usable() ? "" : " \u00b7 disabled");
            out.printf("%s %-32s  %s  [%s]%n",
                index == model.selectedIndex() ? ">" : " ",
                entry.simpleName(),
                entry.packageName(),
                detail);
        }
        // Shows the selection as a 1-based position.
        out.printf("%n%d of %d matching views%n", model.selectedIndex() + 1, visible.size());
        terminal.flush();
    }

    /**
     * Keeps `selectedIndex` inside `visible` whenever `visible` is non-empty, and at 0 otherwise.
     * Every mutator either resets, wraps or clamps it.
     */
    static final class SelectionModel {
        private final List<CatalogEntry> all;
        private List<CatalogEntry> visible;
        private String filter = "";
        private int selectedIndex;

        SelectionModel(List<? extends CatalogEntry> entries) {
            // An unmodifiable snapshot, so later changes to the caller's list do not reach the
            // picker; `List.copyOf` rejects null elements.
            this.all = List.copyOf(entries);
            this.visible = this.all;
        }

        List<CatalogEntry> visible() {
            return this.visible;
        }

        String filter() {
            return this.filter;
        }

        int selectedIndex() {
            return this.selectedIndex;
        }

        CatalogEntry selected() {
            // Returns null when the filter hides every entry.
            return this.visible.isEmpty() ? null : this.visible.get(this.selectedIndex);
        }

        void move(int direction) {
            if (!this.visible.isEmpty()) {
                // `floorMod` wraps both ways: Up at index 0 with five entries gives 4.
                this.selectedIndex = Math.floorMod(this.selectedIndex + direction, this.visible.size());
            }
        }

        void home() {
            this.selectedIndex = 0;
        }

        void end() {
            this.selectedIndex = Math.max(0, this.visible.size() - 1);
        }

        void type(char value) {
            this.filter += value;
            this.applyFilter();
        }

        void backspace() {
            if (!this.filter.isEmpty()) {
                // Drops the last code point rather than the last char, so a surrogate pair is not
                // split.
                this.filter = this.filter.substring(0, this.filter.offsetByCodePoints(this.filter.length(), -1));
                this.applyFilter();
            }
        }

        private void applyFilter() {
            String needle = this.filter.toLowerCase(Locale.ROOT);
            List<CatalogEntry> matches = new ArrayList<>();
            for (CatalogEntry entry : this.all) {
                // Matches id, simple name or package case-insensitively; an empty filter matches
                // everything, which restores the full list.
                if (entry.id().toLowerCase(Locale.ROOT).contains(needle)
                    || entry.simpleName().toLowerCase(Locale.ROOT).contains(needle)
                    || entry.packageName().toLowerCase(Locale.ROOT).contains(needle)) {
                    matches.add(entry);
                }
            }
            this.visible = List.copyOf(matches);
            // The old index may lie past the end of the new list, so the cursor returns to the
            // first match.
            this.selectedIndex = 0;
        }
    }
}
