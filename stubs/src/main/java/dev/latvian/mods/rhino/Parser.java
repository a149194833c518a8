// Stand-in for Rhino's parser: parses with the served Rhino and passes each problem found to the reporter.
package dev.latvian.mods.rhino;

import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ErrorCollector;
import org.mozilla.javascript.ast.ParseProblem;

public class Parser {
    private final CompilerEnvirons environs;
    private final ErrorReporter reporter;

    public Parser(Context cx, CompilerEnvirons environs, ErrorReporter reporter) {
        this.environs = environs;
        this.reporter = reporter;
    }

    /** Problems reach the reporter even when the served parser gives up with an exception. */
    public AstRoot parse(String sourceString, String sourceName, int lineno) {
        ErrorCollector collector = new ErrorCollector();
        try {
            return new org.mozilla.javascript.Parser(environs.env, collector).parse(sourceString, sourceName, lineno);
        } finally {
            for (ParseProblem p : collector.getErrors()) {
                if (p.getType() == ParseProblem.Type.Error) {
                    reporter.error(p.getMessage(), sourceName, p.getFileOffset(), p.getLength());
                } else {
                    reporter.warning(p.getMessage(), sourceName, p.getFileOffset(), p.getLength());
                }
            }
        }
    }
}
