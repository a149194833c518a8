// Stand-in for Embers Text API's markup stripper: removes opening, closing, self-closing and lang tags, keeps the text.
package net.pellatec.emberstextapi.util;

import java.util.regex.Pattern;

import net.neoforged.fml.ModList;

public final class MarkupStripper {
    static {
        // Without emberstextapi in the mod list its jar is not there: the class cannot be loaded.
        if (!ModList.get().isLoaded("emberstextapi")) {
            throw new NoClassDefFoundError("net/pellatec/emberstextapi/util/MarkupStripper: emberstextapi is not installed");
        }
    }

    private static final Pattern TAG = Pattern.compile(
            "<lang:[^\\s>]++>|</?[a-zA-Z0-9_]++(?:\\s++[a-zA-Z][a-zA-Z0-9]*+(?:[=:](?:\"[^\"]*+\"|'[^']*+'|[^\\s>/]++))?+)*+\\s*+/?>");

    private MarkupStripper() {
    }

    public static String stripMarkup(String markup) {
        return markup == null ? "" : TAG.matcher(markup).replaceAll("");
    }
}
