// Stand-in for KubeJS's script manager: loads a type's .js files (syntax only, through the Rhino stand-in) and filters classes.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.rhino.CompilerEnvirons;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.ContextFactory;
import dev.latvian.mods.rhino.Parser;
import dev.latvian.mods.rhino.ast.ErrorCollector;
import dev.latvian.mods.rhino.ast.ParseProblem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ScriptManager {
    public final ScriptType scriptType;
    public final ContextFactory contextFactory = new ContextFactory();
    /** The loaded script files, relative to the type's script folder, in load order. */
    public final List<String> scripts = new ArrayList<>();
    private final List<String> deniedClassPrefixes = new ArrayList<>();

    public ScriptManager(ScriptType scriptType) {
        this.scriptType = scriptType;
    }

    /** Reads every .js file under the type's script folder again; syntax problems go to the type's console. */
    public void reload() {
        ConsoleJS console = scriptType.console();
        console.clear();
        scripts.clear();
        Path root = scriptType.path();
        if (!Files.isDirectory(root)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".js")).sorted().toList();
        } catch (IOException e) {
            console.error("Could not list " + root, e);
            return;
        }
        for (Path file : files) load(console, root, file);
    }

    private void load(ConsoleJS console, Path root, Path file) {
        String name = root.relativize(file).toString().replace('\\', '/');
        String source = scriptType.folder() + ":" + name;
        String text;
        try {
            text = Files.readString(file);
        } catch (IOException e) {
            console.error("Could not read " + source, e).withSourceLine(source, 0);
            return;
        }
        Context cx = contextFactory.enter();
        CompilerEnvirons environs = new CompilerEnvirons();
        environs.initFromContext(cx);
        ErrorCollector problems = new ErrorCollector();
        try {
            new Parser(cx, environs, problems).parse(text, source, 1);
        } catch (RuntimeException e) {
            // the collected problems below describe what stopped the parser
        }
        for (ParseProblem p : problems.getErrors()) {
            ConsoleLine line = p.getType() == ParseProblem.Type.Error ? console.error(p.getMessage()) : console.warn(p.getMessage());
            line.withSourceLine(source, lineOf(text, p.getFileOffset()));
        }
        scripts.add(name);
    }

    /** One-based line of a character offset. */
    private static int lineOf(String text, int offset) {
        int line = 1;
        for (int i = 0; i < Math.min(offset, text.length()); i++) {
            if (text.charAt(i) == '\n') line++;
        }
        return line;
    }

    public boolean isClassAllowed(String name) {
        for (String prefix : deniedClassPrefixes) {
            if (name.startsWith(prefix)) return false;
        }
        return true;
    }
}
