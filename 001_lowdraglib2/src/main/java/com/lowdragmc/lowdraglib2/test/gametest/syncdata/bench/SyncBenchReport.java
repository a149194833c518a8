/*
 * Builds the benchmark's markdown report from keyed sections. micro and section each render one
 * section body and hand it to put, which stores it, logs it and rewrites the whole file through
 * write, so after every call the file holds the header plus every section added so far. Sections
 * share one static map, whose order is the order in which each key was first added.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects the sync benchmark's numbers into a markdown report. Every finished section is
 * logged at {@code INFO} and the whole report is rewritten to
 * {@code <gameDir>/ldlib2-syncbench/report.md} each time a section is added.
 */
public final class SyncBenchReport {
    /**
     * Replacing an existing key keeps its original slot in this LinkedHashMap, so a section
     * produced again stays where it first appeared in the report.
     */
    private static final Map<String, String> SECTIONS = new LinkedHashMap<>();

    private SyncBenchReport() {}

    /**
     * The micro-benchmark table: one row per profile and idle/active state. Times are per
     * holder per sync period, medians over the measured rounds.
     */
    public static void micro(int holders, List<MicroRow> rows) {
        var out = new StringBuilder();
        // The header row has eleven columns and the separator line must match that count, with
        // numeric columns right-aligned; adding a column means changing the header, the separator
        // and the row appends together.
        out.append("## Micro: one sync period per holder, run inline on the server thread\n\n")
                .append(holders).append(" holders per profile; each row is the median of the measured rounds. ")
                .append("Idle = nothing changes, so the cost is pure change detection. ")
                .append("Active = one field changes every period (the change itself is inside the timing), ")
                .append("so the cost adds encoding the packet and handing it to the chunk's watchers.\n\n")
                .append("| profile | fields | state | ns / holder / period | (min-max) | alloc B / holder / period | ")
                .append("packets / holder / period | data B / packet | persist notices / holder / period | ")
                .append("init us / holder | ms / period @10k holders |\n")
                .append("|---|---|---|---:|---:|---:|---:|---:|---:|---:|---:|\n");
        for (var row : rows) {
            // The last column scales the per-holder median to 10,000 holders and converts ns to
            // ms, e.g. 250 ns becomes 250 * 10000 / 1000000 = 2.5 ms.
            out.append("| ").append(row.profile)
                    .append(" | ").append(row.fields)
                    .append(" | ").append(row.active ? "active" : "idle")
                    .append(" | ").append(fmt(row.nsPerHolder))
                    .append(" | ").append(fmt(row.nsMin)).append('-').append(fmt(row.nsMax))
                    .append(" | ").append(fmt(row.allocPerHolder))
                    .append(" | ").append(fmt(row.packetsPerHolder))
                    .append(" | ").append(fmt(row.bytesPerPacket))
                    .append(" | ").append(fmt(row.persistNoticesPerHolder))
                    .append(" | ").append(fmt(row.initMicrosPerHolder))
                    .append(" | ").append(fmt(row.nsPerHolder * 10_000 / 1_000_000))
                    .append(" |\n");
        }
        put("micro", out.toString());
    }

    /**
     * Values are kept as raw doubles; all rounding happens in fmt when the row is rendered.
     */
    public record MicroRow(String profile, String fields, boolean active,
                           double nsPerHolder, double nsMin, double nsMax,
                           double allocPerHolder, double packetsPerHolder,
                           double bytesPerPacket, double persistNoticesPerHolder,
                           double initMicrosPerHolder) {}

    /** Adds or replaces the section under {@code key}; {@code lines} become a bullet list. */
    public static void section(String key, String title, List<String> lines) {
        // An empty lines list still produces the heading, followed by a blank line.
        var out = new StringBuilder("## ").append(title).append("\n\n");
        for (var line : lines) {
            out.append("- ").append(line).append('\n');
        }
        put(key, out.toString());
    }

    private static void put(String key, String body) {
        SECTIONS.put(key, body);
        LDLib2.LOGGER.info("[syncbench]\n{}", body);
        write();
    }

    private static void write() {
        var runtime = Runtime.getRuntime();
        var header = new ArrayList<String>();
        header.add("# LDLib2 sync benchmark");
        header.add("");
        // The header is rebuilt on every write, so the date records the latest rewrite, not when
        // the run started.
        header.add("- date: " + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        header.add("- java: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.version"));
        header.add("- os: " + System.getProperty("os.name") + ", " + runtime.availableProcessors()
                + " cores, max heap " + runtime.maxMemory() / (1024 * 1024) + " MB");
        header.add("");
        var path = Platform.getGamePath().resolve("ldlib2-syncbench").resolve("report.md");
        try {
            Files.createDirectories(path.getParent());
            // Each body ends with a newline and the join adds another, so a blank line separates
            // sections; the header's trailing empty entry gives the same blank line before the
            // first section.
            Files.writeString(path, String.join("\n", header) + "\n" + String.join("\n", SECTIONS.values()));
        } catch (IOException e) {
            // The failure is only logged; SECTIONS still holds every section, so the next put
            // retries writing the complete report.
            LDLib2.LOGGER.error("Failed to write the sync benchmark report to {}", path, e);
        }
    }

    /** Formats a number with fewer decimals the larger it is. */
    public static String fmt(double value) {
        // Exactly zero prints as "0" rather than "0.000"; Locale.ROOT keeps '.' as the decimal
        // separator on any system locale.
        if (value == 0) return "0";
        // Examples: 1234.6 gives "1235", 12.34 gives "12.3", 0.01234 gives "0.012"; negative
        // values use the same bands through Math.abs.
        if (Math.abs(value) >= 100) return String.format(Locale.ROOT, "%.0f", value);
        if (Math.abs(value) >= 1) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
