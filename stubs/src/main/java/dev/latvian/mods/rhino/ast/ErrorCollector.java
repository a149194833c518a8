// Stand-in for Rhino's error collector: keeps every reported problem in order.
package dev.latvian.mods.rhino.ast;

import dev.latvian.mods.rhino.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class ErrorCollector implements ErrorReporter {
    private final List<ParseProblem> errors = new ArrayList<>();

    public ErrorCollector() {
    }

    @Override
    public void error(String message, String sourceName, int offset, int length) {
        errors.add(new ParseProblem(ParseProblem.Type.Error, message, sourceName, offset, length));
    }

    @Override
    public void warning(String message, String sourceName, int offset, int length) {
        errors.add(new ParseProblem(ParseProblem.Type.Warning, message, sourceName, offset, length));
    }

    public List<ParseProblem> getErrors() {
        return errors;
    }
}
