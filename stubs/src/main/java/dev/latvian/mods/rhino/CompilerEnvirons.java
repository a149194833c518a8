// Stand-in for Rhino's compiler settings: hands on to the served Rhino's settings, set to collect every syntax error.
package dev.latvian.mods.rhino;

public class CompilerEnvirons {
    final org.mozilla.javascript.CompilerEnvirons env = new org.mozilla.javascript.CompilerEnvirons();

    public CompilerEnvirons() {
    }

    public void initFromContext(Context cx) {
        env.setLanguageVersion(cx.languageVersion);
        env.setRecoverFromErrors(true);
        env.setIdeMode(true);
    }
}
