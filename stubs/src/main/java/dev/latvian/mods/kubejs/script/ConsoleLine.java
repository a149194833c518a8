// Stand-in for KubeJS's console line: the message, where in the scripts it came from, and a stack trace if any.
package dev.latvian.mods.kubejs.script;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ConsoleLine {
    public final String message;
    public final List<SourceLine> sourceLines = new ArrayList<>();
    @Nullable
    public List<String> stackTrace;

    public ConsoleLine(String message) {
        this.message = message;
    }

    public ConsoleLine withSourceLine(String source, int line) {
        sourceLines.add(new SourceLine(source, line));
        return this;
    }
}
