// Stand-in for Rhino's error reporter: receives the parser's errors and warnings with their source span.
package dev.latvian.mods.rhino;

public interface ErrorReporter {
    void error(String message, String sourceName, int offset, int length);

    void warning(String message, String sourceName, int offset, int length);
}
