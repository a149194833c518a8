package dev.pellatec.kubejsstudio.client.intel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptContext {

    /**
     * {@code <family>Events.<method>(['id', ] [other args, ] param => | function(param))}: group 1 is the family,
     * group 2 the method, group 3 the optional leading string literal, and group 4 or 5 the callback parameter.
     */
    static final Pattern HANDLER = Pattern.compile(
            "(\\w+Events)\\s*\\.\\s*(\\w+)\\s*\\(\\s*(?:['\"]([^'\"]*)['\"]\\s*,\\s*)?"
                    + "(?:[^,()]*+,\\s*+)*?"
                    + "(?:\\(?\\s*(\\w+)\\s*\\)?\\s*=>|function\\s*\\(\\s*(\\w+)\\s*\\))"
    );

    /** A single arrow parameter, optionally parenthesised, e.g. {@code entity} in {@code entity => …}. */
    private static final Pattern ARROW_PARAM = Pattern.compile(
            "(?:\\(\\s*)?\\b(\\w+)\\s*\\)?\\s*=>");

    /** A binding head ({@code const/let/var name =}) followed by its initialiser. */
    static final Pattern DECL = Pattern.compile("\\b(?:const|let|var)\\s+([A-Za-z_$][\\w$]*)\\s*=\\s*");

    private static final Set<String> RECIPE_EVENTS = Set.of("RecipesKubeEvent", "RecipesEventJS");
    private static final Set<String> REGISTRY_EVENTS = Set.of("RegistryKubeEvent", "RegistryEventJS");
    /** Maximum nesting of local declarations followed while resolving an initialiser. */
    private static final int LOCAL_DEPTH = 4;

    /** A resolved symbol, plus the string id of the handler registration that bound it, if any. */
    public record Binding(String type, String target) {
    }

    /** Resolves an identifier seen at a given offset to a {@link Binding}. */
    public interface Heads {
        Binding resolve(String name, int before);
    }

    public static Query analyze(String text, int caret, SymbolIndex index) {
        if (caret < 0 || caret > text.length()) return Query.none();
        if (insideString(text, caret)) return Query.none();

        int s = caret;
        while (s > 0 && isIdent(text.charAt(s - 1))) s--;
        String prefix = text.substring(s, caret);

        if (s > 0 && text.charAt(s - 1) == '.') {
            return Query.members(resolveChain(text, s - 1, index, heads(text, index)), prefix);
        }
        return Query.globals(prefix);
    }

    /**
     * The inferred type of a single identifier (no chain walking).
     * Returns {@code null} when the name is unbound.
     */
    public static String resolveWord(String text, int offset, String word, SymbolIndex index) {
        Binding b = heads(text, index).resolve(word, offset);
        return b == null ? null : b.type();
    }

    /**
     * The head resolvers for {@code text}: globals first, then an enclosing handler's parameter, then an inline
     * callback's parameter, then a local declaration.
     */
    public static Heads heads(String text, SymbolIndex index) {
        return heads(text, index, 0);
    }

    private static Heads heads(String text, SymbolIndex index, int depth) {
        // Order matters here: a global shadows any handler parameter, callback parameter or local
        // with the same name. Each local lookup resolves its initialiser with resolvers one level
        // deeper, so a declaration like const a = a.b stops at LOCAL_DEPTH instead of recursing
        // forever.
        return (name, before) -> {
            String g = index.globals.get(name);
            if (g != null) return new Binding(g, null);              // object global (ServerEvents, …)
            Binding h = enclosingHandler(text, before, name, index);
            if (h != null) return h;                                 // an enclosing handler's parameter
            String l = lambdaParamType(text, before, name, index);
            if (l != null) return new Binding(l, null);              // an inline callback's parameter
            String local = localType(text, before, name, index, heads(text, index, depth + 1), depth);
            return local == null ? null : new Binding(local, null);
        };
    }

    /** Resolves a {@code .}-chain ending at {@code end} (which must be on a {@code .}) to the result's class. */
    public static String resolveChain(String text, int end, SymbolIndex index, Heads heads) {
        return resolveChain(text, text, end, index, heads);
    }

    public static String resolveChain(String text, String literals, int end, SymbolIndex index, Heads heads) {
        List<Seg> segs = segments(text, end);
        if (segs == null) return null;

        Seg head = segs.get(0);
        if (head.open() >= 0) return null;                   // a call as the chain head is not resolved
        Binding b = heads.resolve(head.name(), head.start());
        if (b == null) return null;
        String type = b.type();

        for (int i = 1; i < segs.size() && type != null; i++) {
            // the registry seed only applies when stepping from the first binding (the event's .create)
            type = step(type, i == 1 ? b : null, segs.get(i), literals, index);
        }
        return type;
    }

    /** The expected kind of a call argument, plus the registry it refers to when known. */
    public record Slot(ArgKind kind, String registry) {
    }

    /**
     * The argument slot of the enclosing call at {@code off}: from a recipe schema when the call is a known recipe
     * type, from a registry event's {@code create}, else from the offline index's method signature. {@code null} when
     * no resolvable method / argument is found.
     */
    public static Slot argSlot(String text, int off, SymbolIndex index, Heads heads) {
        int arg = 0;
        // Scanning starts at off - 2, so the character at off - 1 is never counted as a bracket or
        // comma.
        int i = off - 2;
        int depth = 0;
        int open = -1;
        boolean container = false; // caret is inside an array/object literal within this call's args
        while (i >= 0) {
            char c = text.charAt(i);
            // Whole string literals are skipped so that brackets and commas inside them are not
            // counted.
            if (c == '\'' || c == '"' || c == '`') {
                i = stringStart(text, i) - 1;
                continue;
            }
            if (c == ')' || c == ']' || c == '}') {
                depth++;
            } else if (c == '(' || c == '[' || c == '{') {
                if (depth > 0) {
                    depth--;
                } else if (c == '(') {
                    open = i;
                    break;
                } else {
                    container = true; // entering an array/object arg — its hole is decided by containerArg below
                    arg = 0;
                }
            } else if (c == ',' && depth == 0) {
                arg++;
            }
            i--;
        }
        if (open < 0) return null;
        int method = open;
        while (method > 0 && Character.isWhitespace(text.charAt(method - 1))) method--;
        int me = method;
        while (method > 0 && isIdent(text.charAt(method - 1))) method--;
        if (method == me) return null;
        String name = text.substring(method, me);
        // Only method calls on a receiver are resolved; a bare function call gives null.
        if (method == 0 || text.charAt(method - 1) != '.') return null;

        List<Seg> segs = segments(text, method - 1);
        if (segs == null || segs.get(0).open() >= 0) return null;
        Binding b = heads.resolve(segs.get(0).name(), segs.get(0).start());
        if (b == null) return null;
        String recv = b.type();
        for (int k = 1; k < segs.size() && recv != null; k++) recv = step(recv, k == 1 ? b : null, segs.get(k), text, index);
        if (recv == null) return null;

        // Inside an array or object literal, the backward comma count is replaced by counting
        // forward from the call's opening parenthesis.
        if (container) arg = containerArg(text, open, off);

        KubeSchemas.Schema schema = null;
        if (recv.startsWith("RecipeNs:")) {
            // For example, receiver RecipeNs:kubejs with method shaped looks up the schema
            // kubejs:shaped.
            schema = KubeSchemas.all().get(recv.substring("RecipeNs:".length()) + ":" + name);        // kubejs:shaped
        } else if (RECIPE_EVENTS.contains(recv)) {
            String vanilla = vanillaRecipe(name);
            if (vanilla != null) schema = KubeSchemas.all().get(vanilla);
        }
        if (schema != null) {
            KubeSchemas.Key key = schema.argKey(arg, -1);
            return key == null ? null : new Slot(key.kind(), null);
        }
        // event.create('id', 'type') on a registry event: the second argument names a builder type of the target registry
        if (segs.size() == 1 && b.target() != null && name.equals("create") && REGISTRY_EVENTS.contains(recv) && arg == 1) {
            return new Slot(ArgKind.STRING, b.target());
        }
        SymbolIndex.Type t = index.type(recv);
        if (t == null) return null;
        for (SymbolIndex.Member m : t.members()) {
            if (m.name().equals(name) && m.kind() == SymbolIndex.Kind.METHOD && !m.params().isEmpty()) {
                // Extra arguments map onto the last parameter. Overloads too short for arg are
                // skipped unless they are varargs, and the first matching overload wins.
                int p = Math.min(arg, m.params().size() - 1);
                if (arg >= m.params().size() && !m.varargs()) continue;
                return new Slot(ArgKinds.forParam(name, arg, m.params().get(p).type()), null);
            }
        }
        return null;
    }

    /**
     * The argument index (within the call whose {@code (} is at {@code open}) of the array/object literal that
     * immediately encloses {@code off} — i.e. which positional hole of a {@code [ingredients], [outputs]} custom recipe
     * the caret is in, decided by counting the commas at the container's own level up to {@code off}.
     */
    private static int containerArg(String text, int open, int off) {
        int depth = 0;
        int arg = 0;
        // Only commas between the call's own arguments count. For custom([a, b], [| the single
        // top-level comma gives index 1.
        for (int i = open + 1; i < off; i++) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int e = text.indexOf(c, i + 1);
                // A literal that is unclosed before off stops the count where it is.
                if (e < 0 || e >= off) break;
                i = e;                                          // a complete literal before off — skip it
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                arg++;
            }
        }
        return arg;
    }

    /** A dotted-chain segment: {@code name} starting at {@code start}, with the call group {@code (open..close)} that follows it, or -1. */
    record Seg(String name, int start, int open, int close) {
    }

    /** Walks the {@code ident . ident(args)} chain ending at {@code end}, head first; {@code null} if malformed. */
    static List<Seg> segments(String text, int end) {
        List<Seg> segs = new ArrayList<>();
        int i = end;
        while (true) {
            int open = -1, close = -1;
            // A trailing call group is skipped back to its matching parenthesis, and the segment
            // name is read just before it.
            if (i > 0 && text.charAt(i - 1) == ')') {
                close = i - 1;
                open = matchOpen(text, close);
                if (open < 0) return null;
                i = open;
            } else if (i > 0 && text.charAt(i - 1) == ']') {
                return null;                                 // indexing is not resolved
            }
            int e = i;
            int s = i;
            while (s > 0 && isIdent(text.charAt(s - 1))) s--;
            // A name that starts with a digit, such as the 5 in 1.5, is rejected as a numeric
            // literal.
            if (s == e || Character.isDigit(text.charAt(s))) return null;
            segs.add(0, new Seg(text.substring(s, e), s, open, close));
            if (s > 0 && text.charAt(s - 1) == '.') {
                i = s - 1;
            } else {
                break;
            }
        }
        return segs;
    }

    /** The {@code (} matching the {@code )} at {@code close} (skips strings/templates, and nested brackets), else -1. */
    static int matchOpen(String text, int close) {
        int depth = 0;
        for (int i = close; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                // Jumps to the opening quote; the loop's i-- then moves past it.
                i = stringStart(text, i);
            } else if (c == ')' || c == ']' || c == '}') {
                depth++;
            } else if (c == '(' || c == '[' || c == '{') {
                depth--;
                // If the outermost opener is not a parenthesis, there is no match.
                if (depth == 0) return c == '(' ? i : -1;
            }
        }
        return -1;
    }

    /**
     * Maps a recipe-type name to its bundled schema id, trying {@code minecraft:} first and then
     * {@code minecraft:crafting_}; {@code null} when neither is known.
     */
    static String vanillaRecipe(String name) {
        if (KubeSchemas.all().containsKey("minecraft:" + name)) return "minecraft:" + name;
        if (KubeSchemas.all().containsKey("minecraft:crafting_" + name)) return "minecraft:crafting_" + name;
        return null;
    }

    /**
     * Takes one segment off a resolved {@code type}, threading the preceding head {@code binding} (to seed the
     * registry of {@code const k = event.create('id','type')} from the event's builder namespace), the full
     * {@code literals} text (to read namespace/id arguments), and the offline {@code SymbolIndex}.
     */
    static String step(String type, Binding head, Seg seg, String literals, SymbolIndex index) {
        String name = seg.name();

        // On a recipe event, recipes/getRecipes lead to the namespaces, and a known vanilla name
        // becomes Recipe:minecraft:…. A RecipeTypeFunction result is dropped.
        if (RECIPE_EVENTS.contains(type)) {
            if (name.equals("recipes") || name.equals("getRecipes")) return "RecipeNamespaces";
            String vanilla = vanillaRecipe(name);
            if (vanilla != null) return "Recipe:" + vanilla;
            SymbolIndex.Type t = index.type(type);
            String r = t == null ? null : memberReturn(t, name);
            return "RecipeTypeFunction".equals(r) ? null : r;
        }
        if ("RecipeNamespaces".equals(type)) {
            return KubeSchemas.namespaces().contains(name) ? "RecipeNs:" + name : null;
        }
        if (type.startsWith("RecipeNs:")) {
            String ns = type.substring("RecipeNs:".length());
            return KubeSchemas.all().containsKey(ns + ":" + name) ? "Recipe:" + ns + ":" + name : null;
        }
        // registry-builder factory: <registryEvent>.create('id','type')
        if (head != null && head.target() != null && name.equals("create") && REGISTRY_EVENTS.contains(type)) {
            String reg = head.target();
            // For example, target minecraft:item with create('x', 'basic') gives
            // Builder:item:basic. A non-literal type argument leaves the suffix empty, as in
            // Builder:item:.
            if (reg.startsWith("minecraft:")) reg = reg.substring("minecraft:".length());
            return "Builder:" + reg + ":" + stringArg(literals, seg, 1);
        }
        if (type.equals("JavaWrapper") && (name.equals("loadClass") || name.equals("tryLoadClass"))) {
            String cls = stringArg(literals, seg, 0);
            // An empty result means the class name was not a plain literal, so nothing is
            // resolved.
            return cls.isEmpty() ? null : "Class:" + cls;
        }

        SymbolIndex.Type t = index.type(type);
        return t == null ? null : memberReturn(t, name);
    }

    /**
     * The {@code n}'th argument of {@code seg}'s call in {@code literals}, if it is a complete plain string literal
     * (no interpolation) — else {@code ""}.
     */
    private static String stringArg(String literals, Seg seg, int n) {
        if (seg.open() < 0) return "";
        int depth = 0, arg = 0, argStart = seg.open() + 1;
        for (int i = argStart; i < seg.close(); i++) {
            char c = literals.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                // The closing quote is found by a plain search, with no escape handling. A literal
                // that runs past the call's closing parenthesis makes the result empty.
                int e = literals.indexOf(c, i + 1);
                if (e < 0 || e > seg.close()) return "";
                if (depth == 0 && arg == n) {
                    if (!literals.substring(argStart, i).isBlank()) return "";   // a concatenated/prefixed arg
                    int end = e + 1;                                             // then nothing else in this arg
                    while (end < seg.close() && literals.charAt(end) != ',') end++;
                    String lit = literals.substring(i + 1, e);
                    // For example, with n = 1, create('a', 'basic') gives basic, while create('a',
                    // 'b' + x) and an interpolated template both give "".
                    return literals.substring(e + 1, end).isBlank() && !lit.contains("${") ? lit : "";
                }
                i = e;                                                      // skip a literal belonging to another arg
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                arg++;
                argStart = i + 1;
            }
        }
        return "";
    }

    /**
     * The inferred class type of the last {@code const/let/var name = <expr>} declaration ending before
     * {@code before}, resolved from its initialiser through {@code heads}, else null.
     */
    public static String localType(String text, int before, String name, SymbolIndex index, Heads heads, int depth) {
        int rhs = declEnd(text, before, name);
        return rhs < 0 ? null : localTypeAt(text, rhs, index, heads, depth);
    }

    /** The offset just after the {@code =} of the last declaration of {@code name} before {@code before}, else -1. */
    public static int declEnd(String text, int before, String name) {
        Matcher m = DECL.matcher(text);
        int rhs = -1;
        // Every matching declaration ending by before overwrites the previous one, so the last one
        // wins.
        while (m.find() && m.end() <= before) {
            if (m.group(1).equals(name)) rhs = m.end();
        }
        return rhs;
    }

    /** The type of the whole initialiser starting at {@code rhs}, trailing whitespace and a {@code ;} trimmed off. */
    public static String localTypeAt(String text, int rhs, SymbolIndex index, Heads heads, int depth) {
        return localTypeAt(text, text, rhs, index, heads, depth);
    }

    public static String localTypeAt(String text, String literals, int rhs, SymbolIndex index, Heads heads, int depth) {
        // Past LOCAL_DEPTH nested locals, resolution gives up with null.
        if (depth >= LOCAL_DEPTH) return null;
        int end = statementEnd(text, rhs);
        while (end > rhs && Character.isWhitespace(text.charAt(end - 1))) end--;
        if (end > rhs && text.charAt(end - 1) == ';') end--;
        while (end > rhs && Character.isWhitespace(text.charAt(end - 1))) end--;
        // end is now exclusive, just past the initialiser's last character, which is where
        // resolveChain reads backwards from.
        return end <= rhs ? null : resolveChain(text, literals, end, index, heads);
    }

    /** The first {@code ;}, newline or unmatched closer at the statement's own bracket depth from {@code from}, or end of text. */
    private static int statementEnd(String text, int from) {
        int depth = 0;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int e = text.indexOf(c, i + 1);
                // An unclosed quote ends the statement at that quote.
                if (e < 0) return i;
                i = e;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                if (depth == 0) return i;
                depth--;
            } else if (depth == 0 && (c == ';' || c == '\n')) {
                return i;
            }
        }
        return text.length();
    }

    /** A method's return, a property's type, or a no-arg get{X}/is{X} accessor's — for {@code .seg} on {@code t}. */
    static String memberReturn(SymbolIndex.Type t, String seg) {
        if (seg.isEmpty()) return null;
        String cap = Character.toUpperCase(seg.charAt(0)) + seg.substring(1);
        String viaBean = null;
        for (SymbolIndex.Member m : t.members()) {
            if (m.name().equals(seg)) {
                // An exact-name member with a non-void return wins immediately. A void exact match
                // falls through, and a get/is accessor (the last one seen) is used only when no
                // exact match returns. For example, .name can resolve through getName().
                if (!"void".equals(m.returnType())) return m.returnType();
            } else if ((m.name().equals("get" + cap) || m.name().equals("is" + cap)) && m.params().isEmpty()) {
                viaBean = m.returnType();
            }
        }
        return viaBean;
    }

    /**
     * The {@link Binding} of the last handler registration before {@code tokenStart} whose callback parameter is
     * {@code receiver}, else {@code null}.
     */
    private static Binding enclosingHandler(String text, int tokenStart, String receiver, SymbolIndex index) {
        Matcher m = HANDLER.matcher(text.substring(0, tokenStart));
        Binding found = null;
        // The last registration before the token whose parameter has this name wins, but only if
        // its event is known.
        while (m.find()) {
            String param = m.group(4) != null ? m.group(4) : m.group(5);
            if (receiver.equals(param)) {
                Binding b = handlerBinding(m, index);
                if (b != null) found = b;
            }
        }
        return found;
    }

    /** The types of the callback parameters in {@code text} before {@code before} (param name → type). */
    public static Map<String, String> handlerParams(String text, int before, SymbolIndex index) {
        Map<String, String> out = new LinkedHashMap<>();
        // before is clamped into the text so any offset is accepted.
        String src = text.substring(0, Math.min(Math.max(before, 0), text.length()));
        // inline callback parameters: `entity => …` through the enclosing method's callback slot
        Matcher a = ARROW_PARAM.matcher(src);
        while (a.find()) {
            String type = callbackType(src, a.start(), index);
            if (type != null) out.put(a.group(1), type);
        }
        // event-registration handler parameters: `ServerEvents.on('id', e => …)` binds `e` to the event
        Matcher m = HANDLER.matcher(src);
        while (m.find()) {
            String param = m.group(4) != null ? m.group(4) : m.group(5);
            String type = index.events.get(m.group(1) + "." + m.group(2));
            if (param != null && type != null) out.put(param, type);
        }
        return out;
    }

    /**
     * The type of the last inline-callback parameter {@code name} before {@code limit}, taken from the callback
     * parameter of the method the arrow is passed to.
     */
    private static String lambdaParamType(String text, int limit, String name, SymbolIndex index) {
        String src = text.substring(0, limit);
        Matcher m = ARROW_PARAM.matcher(src);
        String found = null;
        while (m.find()) {
            if (name.equals(m.group(1))) {
                String type = callbackType(src, m.start(), index);
                if (type != null) found = type;
            }
        }
        return found;
    }

    /**
     * The parameter type of a callback starting at {@code lambdaStart}: counts the arguments before it in the
     * enclosing call, resolves that method on its receiver and reads the first parameter of the matching
     * function-typed parameter. Null when the call cannot be resolved.
     */
    private static String callbackType(String text, int lambdaStart, SymbolIndex index) {
        int depth = 0;
        int paramIndex = 0;
        int i = lambdaStart - 1;
        int open = -1;
        while (i >= 0) {
            char c = text.charAt(i);
            // Walks back to the first unmatched opener. Commas at depth 0 give the callback's
            // argument index, and that opener must be a parenthesis.
            if (c == ')' || c == ']' || c == '}') depth++;
            else if (c == '(' || c == '[' || c == '{') {
                if (depth == 0) { open = i; break; }
                depth--;
            } else if (c == ',' && depth == 0) paramIndex++;
            else if (c == '\'' || c == '"' || c == '`') i = stringStart(text, i);
            i--;
        }
        if (open < 0 || text.charAt(open) != '(') return null;
        int e = open;
        while (e > 0 && Character.isWhitespace(text.charAt(e - 1))) e--;
        int s = e;
        while (s > 0 && isIdent(text.charAt(s - 1))) s--;
        // The call must be a method on a receiver; the receiver chain is then resolved with fresh
        // resolvers, which may recurse through other callbacks.
        if (s == e || s == 0 || text.charAt(s - 1) != '.') return null;
        String owner = resolveChain(text, s - 1, index, heads(text, index));
        SymbolIndex.Type ownerType = index.type(owner);
        if (ownerType == null) return null;
        String method = text.substring(s, e);
        for (SymbolIndex.Member mem : ownerType.members()) {
            // The first overload with a function-typed parameter at that index wins.
            if (mem.name().equals(method) && paramIndex < mem.params().size()) {
                String type = callbackArg(mem.params().get(paramIndex).type());
                if (type != null) return type;
            }
        }
        return null;
    }

    /** The first parameter type of a function type such as {@code "(x: A) => void"}, else null (also for {@code any}). */
    private static String callbackArg(String paramType) {
        int close = paramType.indexOf(')');
        // For example, "(x: Item, n: int) => void" gives Item, while "Item" or "(x: any) => void"
        // give null.
        if (!paramType.startsWith("(") || close < 0 || !paramType.startsWith("=>", skipSpace(paramType, close + 1))) return null;

        String first = paramType.substring(1, close).split(",")[0].trim();
        int colon = first.indexOf(':');
        if (colon >= 0) first = first.substring(colon + 1).trim();
        return first.isEmpty() || first.equals("any") ? null : first;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && s.charAt(i) == ' ') i++;
        return i;
    }

    /** The start index of the string literal whose closing quote is at {@code quoteEnd} (escape-aware), else 0. */
    private static int stringStart(String text, int quoteEnd) {
        char q = text.charAt(quoteEnd);
        for (int i = quoteEnd - 1; i >= 0; i--) {
            // A quote preceded by a backslash counts as escaped. If no opener is found, the result
            // is 0.
            if (text.charAt(i) == q && (i == 0 || text.charAt(i - 1) != '\\')) return i;
        }
        return 0;
    }

    /** The {@link Binding} a matched handler registration gives its parameter, or {@code null}. */
    static Binding handlerBinding(Matcher m, SymbolIndex index) {
        String type = index.events.get(m.group(1) + "." + m.group(2));
        // Group 3 is the registration's id literal, or null when the call has none.
        return type == null ? null : new Binding(type, m.group(3));
    }

    private static boolean isIdent(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static boolean insideString(String text, int caret) {
        // Only the caret's own line is scanned, with backslash escapes skipping the next character
        // inside a quote.
        int ls = text.lastIndexOf('\n', caret - 1) + 1;
        char quote = 0;
        for (int i = ls; i < caret; i++) {
            char ch = text.charAt(i);
            if (quote != 0 && ch == '\\') {
                i++;
            } else if (quote == 0 && (ch == '"' || ch == '\'' || ch == '`')) {
                quote = ch;
            } else if (ch == quote) {
                quote = 0;
            }
        }
        return quote != 0;
    }
}
