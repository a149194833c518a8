package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A tooltip line on an item and where in the tooltip it is placed. */
public final class TooltipLine {

    /** Where in the tooltip a line lands. */
    public enum Anchor {
        /** At the very top. */
        TOP("top", "Top"),
        /** Under the name. */
        NAME("name", "Under name"),
        /** Above the attribute modifiers. */
        ATTRIBUTES("attributes", "Above attributes"),
        /** At a given line number. */
        LINE("line", "Line number"),
        /** Below everything. */
        END("end", "Below everything");

        /**
         * token is the value written to the "at" JSON key. label is the text shown to users.
         */
        public final String token;
        public final String label;

        Anchor(String token, String label) {
            this.token = token;
            this.label = label;
        }

        /**
         * An unknown or null token falls back to END instead of failing.
         */
        public static Anchor byToken(String token) {
            for (Anchor a : values()) if (a.token.equals(token)) return a;
            return END;
        }
    }

    private final String text;
    private final Anchor at;
    /** Only written for {@link Anchor#LINE}. */
    private final int line;

    public TooltipLine(String text, Anchor at) {
        this(text, at, 0);
    }

    public TooltipLine(String text, Anchor at, int line) {
        this.text = text == null ? "" : text;
        // A null anchor becomes END. A negative line number becomes 0.
        this.at = at == null ? Anchor.END : at;
        this.line = Math.max(0, line);
    }

    public String text() { return text; }
    public Anchor at() { return at; }
    public int line() { return line; }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("at", at.token);
        // "n" is written only for LINE. A line number on any other anchor is lost on a JSON round
        // trip, so the read-back line is not equal to the original.
        if (at == Anchor.LINE) o.addProperty("n", line);
        return o;
    }

    public static TooltipLine fromJson(JsonObject o) {
        // Missing keys default to END, line 0 and empty text.
        Anchor at = o.has("at") ? Anchor.byToken(o.get("at").getAsString()) : Anchor.END;
        int n = o.has("n") ? o.get("n").getAsInt() : 0;
        return new TooltipLine(o.has("text") ? o.get("text").getAsString() : "", at, n);
    }

    /** A JSON array, or the empty string for no lines. */
    public static String encode(List<TooltipLine> lines) {
        // Null and an empty list both give "", so this string alone cannot tell an untouched
        // tooltip from a cleared one.
        if (lines == null || lines.isEmpty()) return "";
        JsonArray arr = new JsonArray();
        for (TooltipLine l : lines) arr.add(l.toJson());
        return arr.toString();
    }

    public static List<TooltipLine> decode(String value) {
        List<TooltipLine> out = new ArrayList<>();
        if (value == null || value.isBlank()) return out;
        // Input that is not a JSON array yields an empty list. A non-object element stops reading
        // at that point.
        try {
            for (JsonElement el : JsonParser.parseString(value).getAsJsonArray())
                out.add(fromJson(el.getAsJsonObject()));
        } catch (RuntimeException ignored) {
            // Unreadable input keeps whatever lines were read before the error.
        }
        return out;
    }

    @Override
    public boolean equals(Object obj) {
        // line is compared even for anchors that never write it.
        return obj instanceof TooltipLine other
                && text.equals(other.text) && at == other.at && line == other.line;
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, at, line);
    }
}
