package dev.pellatec.kubejsstudio.client.files;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.pellatec.kubejsstudio.client.Settings;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Code formatting for the Format action: JSON pretty printing, and a JavaScript layout pass that
 * expands compact one-line code (such as generated KubeJS statements) into indented lines.
 */
public final class CodeFormat {

    /** HTML escaping is off so markup such as {@code <bold>} stays readable in the output. */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();
    /** A bracket group whose one-line form would end past this column is broken over lines. */
    private static final int WIDTH = 80;

    /**
     * Re-indents {@code json} with Gson's pretty printer. Throws a {@link RuntimeException} for
     * blank or malformed input, or text after the value. A trailing newline is kept.
     */
    public static String prettyJson(String json) {
        if (json.isBlank()) throw new IllegalArgumentException("No JSON to format");
        JsonElement root;
        try {
            // The reader's default strictness rejects comments and unquoted names, which the
            // pretty printer could not write back.
            JsonReader reader = new JsonReader(new StringReader(json));
            root = PRETTY.getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonParseException("Unexpected text after the JSON value");
            }
        } catch (IOException e) {
            throw new JsonParseException(e.getMessage(), e);
        }
        return PRETTY.toJson(root) + (json.endsWith("\n") ? "\n" : "");
    }

    /**
     * Lays out JavaScript: statements one per line, block bodies indented, and bracket groups too
     * wide for one line broken after each comma (a call whose last argument is an object, array
     * or function keeps that argument on the call's line). Line breaks already in the source are
     * kept, and strings and comments are left untouched. Indent is {@link Settings#tabSize}
     * spaces. Throws an {@link IllegalArgumentException} for unbalanced brackets or an
     * unterminated string or comment.
     */
    public static String expandJs(String source) {
        List<Tok> toks = tokenize(source);
        List<Item> top = parse(toks);
        Out out = new Out(" ".repeat(Math.max(1, Settings.tabSize)));
        statements(top, 0, out, true);
        String text = out.toString();
        return text + (source.endsWith("\n") && !text.isEmpty() ? "\n" : "");
    }

    // ---- tokens ----------------------------------------------------------------------------

    private enum K { WORD, STR, PUNCT, OPEN, CLOSE, COMMA, SEMI, LINE_COMMENT, BLOCK_COMMENT, NEWLINE }

    /**
     * One token. {@code space} records whitespace before it in the source; for NEWLINE,
     * {@code newlines} counts the line breaks in its run.
     */
    private record Tok(K kind, String text, boolean space, int newlines) implements Item {
    }

    /** A bracket pair with what lies between; {@code block} marks a statement block. */
    private record Group(Tok open, List<Item> content, Tok close, boolean block) implements Item {
    }

    private sealed interface Item permits Tok, Group {
    }

    /** Longest first, so {@code ===} wins over {@code ==}. */
    private static final String[] OPS = {">>>=", "...", "===", "!==", "**=", "<<=", ">>=", ">>>", "&&=", "||=",
            "??=", "=>", "==", "!=", "<=", ">=", "&&", "||", "??", "?.", "++", "--", "+=", "-=", "*=", "/=",
            "%=", "&=", "|=", "^=", "**", "<<", ">>"};
    /** Keywords after which a {@code /} starts a regular expression rather than a division. */
    private static final Set<String> REGEX_AFTER = Set.of("return", "typeof", "case", "do", "else", "in", "of",
            "new", "delete", "void", "throw", "instanceof", "yield", "await");
    /** Keywords directly followed by a statement block. */
    private static final Set<String> BLOCK_AFTER = Set.of("else", "try", "finally", "do");

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int n = s.length();
        int i = 0;
        boolean space = false;
        Tok prev = null; // last token other than a comment or line break
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') {
                int count = 0;
                while (i < n && Character.isWhitespace(s.charAt(i))) {
                    if (s.charAt(i) == '\n') count++;
                    i++;
                }
                out.add(new Tok(K.NEWLINE, "", true, count));
                space = true;
                continue;
            }
            if (Character.isWhitespace(c)) {
                space = true;
                i++;
                continue;
            }
            int start = i;
            Tok t;
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
                while (i < n && s.charAt(i) != '\n') i++;
                t = new Tok(K.LINE_COMMENT, s.substring(start, i).stripTrailing(), space, 0);
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int end = s.indexOf("*/", i + 2);
                if (end < 0) throw new IllegalArgumentException("Unterminated comment");
                i = end + 2;
                t = new Tok(K.BLOCK_COMMENT, s.substring(start, i), space, 0);
            } else if (c == '"' || c == '\'' || c == '`') {
                i = stringEnd(s, i);
                t = new Tok(K.STR, s.substring(start, i), space, 0);
            } else if (c == '/' && regexAllowed(prev)) {
                i = regexEnd(s, i);
                t = new Tok(K.STR, s.substring(start, i), space, 0);
            } else if (Character.isJavaIdentifierPart(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                // Identifiers, keywords and numbers; a number's dot, exponent and sign stay in
                // one token.
                i++;
                while (i < n) {
                    char d = s.charAt(i);
                    boolean number = Character.isDigit(s.charAt(start)) || s.charAt(start) == '.';
                    if (Character.isJavaIdentifierPart(d) || number && (d == '.'
                            || (d == '+' || d == '-') && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E'))) {
                        i++;
                    } else {
                        break;
                    }
                }
                t = new Tok(K.WORD, s.substring(start, i), space, 0);
            } else if (c == '(' || c == '[' || c == '{') {
                i++;
                t = new Tok(K.OPEN, String.valueOf(c), space, 0);
            } else if (c == ')' || c == ']' || c == '}') {
                i++;
                t = new Tok(K.CLOSE, String.valueOf(c), space, 0);
            } else if (c == ',') {
                i++;
                t = new Tok(K.COMMA, ",", space, 0);
            } else if (c == ';') {
                i++;
                t = new Tok(K.SEMI, ";", space, 0);
            } else {
                String op = String.valueOf(c);
                for (String o : OPS) {
                    if (s.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                i += op.length();
                t = new Tok(K.PUNCT, op, space, 0);
            }
            out.add(t);
            if (t.kind() != K.LINE_COMMENT && t.kind() != K.BLOCK_COMMENT) prev = t;
            space = false;
        }
        return out;
    }

    /** End (exclusive) of the string or template literal opening at {@code i}. */
    private static int stringEnd(String s, int i) {
        char q = s.charAt(i);
        int depth = 0; // open ${ … } levels inside a template
        for (int j = i + 1; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '\\') {
                j++;
            } else if (q == '`' && c == '$' && j + 1 < s.length() && s.charAt(j + 1) == '{') {
                depth++;
                j++;
            } else if (depth > 0 && c == '{') {
                depth++;
            } else if (depth > 0 && c == '}') {
                depth--;
            } else if (depth == 0 && c == q) {
                return j + 1;
            } else if (c == '\n' && q != '`') {
                break;
            }
        }
        throw new IllegalArgumentException("Unterminated string");
    }

    /** End (exclusive) of the regular expression opening at {@code i}, flags included. */
    private static int regexEnd(String s, int i) {
        boolean inClass = false;
        for (int j = i + 1; j < s.length() && s.charAt(j) != '\n'; j++) {
            char c = s.charAt(j);
            if (c == '\\') {
                j++;
            } else if (c == '[') {
                inClass = true;
            } else if (c == ']') {
                inClass = false;
            } else if (c == '/' && !inClass) {
                j++;
                while (j < s.length() && Character.isLetter(s.charAt(j))) j++;
                return j;
            }
        }
        throw new IllegalArgumentException("Unterminated regular expression");
    }

    /** A {@code /} after an operand divides; after an operator, opener or keyword it starts a regex. */
    private static boolean regexAllowed(Tok prev) {
        if (prev == null) return true;
        return switch (prev.kind()) {
            case WORD -> REGEX_AFTER.contains(prev.text());
            case STR, CLOSE -> false;
            default -> true;
        };
    }

    // ---- tree ------------------------------------------------------------------------------

    private static List<Item> parse(List<Tok> toks) {
        List<List<Item>> stack = new ArrayList<>();
        List<Tok> opens = new ArrayList<>();
        List<Boolean> blocks = new ArrayList<>();
        List<Item> cur = new ArrayList<>();
        Tok prev = null;       // last significant token at any level
        boolean prevBlockEnd = false; // prev is the '}' of a statement block
        Tok beforePrev = null;
        for (Tok t : toks) {
            if (t.kind() == K.OPEN) {
                boolean block = t.text().equals("{") && isBlockStart(prev, beforePrev, prevBlockEnd, opens, blocks);
                stack.add(cur);
                opens.add(t);
                blocks.add(block);
                cur = new ArrayList<>();
            } else if (t.kind() == K.CLOSE) {
                if (opens.isEmpty()) throw new IllegalArgumentException("Unmatched '" + t.text() + "'");
                Tok open = opens.remove(opens.size() - 1);
                if (closerOf(open.text().charAt(0)) != t.text().charAt(0)) {
                    throw new IllegalArgumentException("'" + open.text() + "' closed by '" + t.text() + "'");
                }
                boolean block = blocks.remove(blocks.size() - 1);
                Group g = new Group(open, cur, t, block);
                cur = stack.remove(stack.size() - 1);
                cur.add(g);
                prevBlockEnd = block;
                beforePrev = prev;
                prev = t;
                continue;
            } else {
                cur.add(t);
            }
            if (t.kind() != K.NEWLINE && t.kind() != K.LINE_COMMENT && t.kind() != K.BLOCK_COMMENT) {
                prevBlockEnd = false;
                beforePrev = prev;
                prev = t;
            }
        }
        if (!opens.isEmpty()) throw new IllegalArgumentException("Unclosed '" + opens.get(opens.size() - 1).text() + "'");
        return cur;
    }

    /**
     * Whether a {@code {} opens a statement block rather than an object literal, from the token
     * before it: a function or control header's {@code )}, an arrow, {@code else}/{@code try}/…,
     * a class header, or the start of a statement inside a block or at the top level.
     */
    private static boolean isBlockStart(Tok prev, Tok beforePrev, boolean prevBlockEnd, List<Tok> opens,
                                        List<Boolean> blocks) {
        boolean statementLevel = opens.isEmpty() || blocks.get(blocks.size() - 1);
        if (prev == null) return true;
        return switch (prev.kind()) {
            case CLOSE -> prev.text().equals(")") || prevBlockEnd && statementLevel;
            case PUNCT -> prev.text().equals("=>");
            case WORD -> BLOCK_AFTER.contains(prev.text()) || beforePrev != null && beforePrev.kind() == K.WORD
                    && (beforePrev.text().equals("class") || beforePrev.text().equals("extends"));
            case SEMI -> statementLevel;
            case OPEN -> prev.text().equals("{") && statementLevel;
            default -> false;
        };
    }

    private static char closerOf(char open) {
        return open == '(' ? ')' : open == '[' ? ']' : '}';
    }

    // ---- layout ----------------------------------------------------------------------------

    /** Output with the current column, so width checks know how much of the line is used. */
    private static final class Out {
        final StringBuilder sb = new StringBuilder();
        final String unit;
        int col;

        Out(String unit) {
            this.unit = unit;
        }

        void text(String s) {
            sb.append(s);
            int nl = s.lastIndexOf('\n');
            col = nl < 0 ? col + s.length() : s.length() - nl - 1;
        }

        void newline(int indent) {
            int end = sb.length();
            while (end > 0 && sb.charAt(end - 1) == ' ') end--;
            sb.setLength(end);
            sb.append('\n').append(unit.repeat(indent));
            col = unit.length() * indent;
        }

        void blankLine() {
            int end = sb.length();
            while (end > 0 && sb.charAt(end - 1) == ' ') end--;
            sb.setLength(end);
            sb.append('\n');
        }

        @Override
        public String toString() {
            String s = sb.toString();
            int end = s.length();
            while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) end--;
            return s.substring(0, end);
        }
    }

    /**
     * A statement list (top level or a block body): each statement on its own line, split at
     * {@code ;} and at source line breaks. One blank line survives where the source had any.
     */
    private static void statements(List<Item> items, int indent, Out out, boolean top) {
        List<List<Item>> stmts = new ArrayList<>();
        List<Boolean> blankBefore = new ArrayList<>();
        List<Item> cur = new ArrayList<>();
        boolean blank = false;
        for (Item it : items) {
            if (it instanceof Tok t && t.kind() == K.NEWLINE) {
                if (!cur.isEmpty()) {
                    stmts.add(cur);
                    blankBefore.add(blank);
                    cur = new ArrayList<>();
                    blank = false;
                }
                if (t.newlines() > 1 && !stmts.isEmpty()) blank = true;
                continue;
            }
            cur.add(it);
            if (it instanceof Tok t && t.kind() == K.SEMI) {
                stmts.add(cur);
                blankBefore.add(blank);
                cur = new ArrayList<>();
                blank = false;
            }
        }
        if (!cur.isEmpty()) {
            stmts.add(cur);
            blankBefore.add(blank);
        }
        for (int k = 0; k < stmts.size(); k++) {
            List<Item> st = stmts.get(k);
            // A comment after a statement on the same source line stays on that line.
            if (k > 0 && st.size() == 1 && st.get(0) instanceof Tok t && t.kind() == K.LINE_COMMENT
                    && !opensLine(items, t)) {
                out.text(" " + t.text());
                continue;
            }
            if (k > 0 || !top) {
                if (blankBefore.get(k)) out.blankLine();
                out.newline(indent + (continues(st) ? 1 : 0));
            }
            inline(st, indent, out);
        }
    }

    /** True when the line comment {@code c} opens a source line, i.e. a NEWLINE token precedes it. */
    private static boolean opensLine(List<Item> items, Tok c) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == c) {
                return i == 0 || items.get(i - 1) instanceof Tok p && p.kind() == K.NEWLINE;
            }
        }
        return true;
    }

    /** A line starting with a member access or a binary operator continues the previous statement. */
    private static boolean continues(List<Item> st) {
        if (!(st.get(0) instanceof Tok t) || t.kind() != K.PUNCT) return false;
        return !t.text().equals("++") && !t.text().equals("--") && !t.text().equals("!") && !t.text().equals("~")
                && !t.text().equals("...");
    }

    /** Items on the current line with their spacing; nested groups lay themselves out. */
    private static void inline(List<Item> items, int indent, Out out) {
        Item prev = null;
        boolean keyColon = isKeyColon(items, 1);
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it instanceof Tok t && t.kind() == K.NEWLINE) {
                // A line break inside an expression is kept, indented as a continuation.
                out.newline(indent + 1);
                prev = null;
                continue;
            }
            if (prev != null && spaceBetween(prev, it, keyColon && i == 2)) out.text(" ");
            if (it instanceof Group g) {
                group(g, indent, out);
            } else {
                Tok t = (Tok) it;
                out.text(t.text());
                if (t.kind() == K.LINE_COMMENT && i + 1 < items.size()
                        && !(items.get(i + 1) instanceof Tok n && n.kind() == K.NEWLINE)) {
                    // Nothing may follow a line comment on its line.
                    out.newline(indent + 1);
                    prev = null;
                    continue;
                }
            }
            prev = it;
        }
    }

    /** Whether the item at {@code index} is the {@code :} after an object key ({@code a: 1}, {@code "a": 1}). */
    private static boolean isKeyColon(List<Item> element, int index) {
        if (element.size() <= index || !(element.get(index) instanceof Tok c) || !c.text().equals(":")) return false;
        Item key = element.get(index - 1);
        return key instanceof Tok k && (k.kind() == K.WORD || k.kind() == K.STR)
                || key instanceof Group g && g.open().text().equals("[");
    }

    private static boolean spaceBetween(Item prev, Item next, boolean afterKeyColon) {
        Tok p = prev instanceof Tok t ? t : ((Group) prev).close();
        Tok n = next instanceof Tok t ? t : ((Group) next).open();
        if (afterKeyColon) return true;
        if (n.kind() == K.COMMA || n.kind() == K.SEMI) return false;
        if (p.kind() == K.COMMA || p.kind() == K.SEMI) return true;
        if (n.kind() == K.LINE_COMMENT) return true;
        return n.space();
    }

    /** One bracket group: a block, a group that fits on the line, a hugged call, or one element per line. */
    private static void group(Group g, int indent, Out out) {
        String open = g.open().text();
        String close = g.close().text();
        if (g.block()) {
            if (isEmpty(g.content())) {
                out.text(open + close);
                return;
            }
            out.text(open);
            statements(g.content(), indent + 1, out, false);
            out.newline(indent);
            out.text(close);
            return;
        }
        List<List<Item>> elems = elements(g.content());
        boolean trailingComma = !elems.isEmpty() && isEmpty(elems.get(elems.size() - 1)) && elems.size() > 1;
        if (trailingComma) elems.remove(elems.size() - 1);
        if (elems.size() == 1 && isEmpty(elems.get(0))) {
            out.text(open + close);
            return;
        }
        boolean ownBreaks = hasOwnBreak(g.content());
        if (!ownBreaks) {
            String flat = flat(g);
            if (flat != null && out.col + flat.length() <= WIDTH) {
                out.text(flat);
                return;
            }
            // A group holding a block, or a call whose last argument is an object, array or
            // function, stays on this line and lets the inner group break instead.
            if (flat == null || open.equals("(") && hugs(elems, out.col)) {
                out.text(open);
                for (int k = 0; k < elems.size(); k++) {
                    if (k > 0) out.text(", ");
                    inline(trim(elems.get(k)), indent, out);
                }
                out.text(close);
                return;
            }
        }
        out.text(open);
        for (int k = 0; k < elems.size(); k++) {
            List<Item> e = trim(elems.get(k));
            // A line comment right after the previous comma stays on that comma's line.
            if (k > 0 && !leadingNewline(elems.get(k)) && !e.isEmpty()
                    && e.get(0) instanceof Tok c && c.kind() == K.LINE_COMMENT) {
                out.text(" " + c.text());
                e = trim(e.subList(1, e.size()));
                if (e.isEmpty()) continue;
            }
            out.newline(indent + 1);
            inline(e, indent + 1, out);
            if (k < elems.size() - 1 || trailingComma) out.text(",");
        }
        out.newline(indent);
        out.text(close);
    }

    /** Whether a call's leading arguments fit on the line with the opener of its last, bracketed argument. */
    private static boolean hugs(List<List<Item>> elems, int col) {
        List<Item> last = trim(elems.get(elems.size() - 1));
        if (last.isEmpty() || !(last.get(last.size() - 1) instanceof Group g) || g.open().text().equals("(")) {
            return false;
        }
        int width = col + 1;
        for (int k = 0; k < elems.size() - 1; k++) {
            String f = flatItems(trim(elems.get(k)));
            if (f == null) return false;
            width += f.length() + 2;
        }
        String lead = flatItems(last.subList(0, last.size() - 1));
        return lead != null && width + lead.length() + 1 <= WIDTH;
    }

    /** The elements of a group's content, split at its own commas. */
    private static List<List<Item>> elements(List<Item> content) {
        List<List<Item>> out = new ArrayList<>();
        List<Item> cur = new ArrayList<>();
        for (Item it : content) {
            if (it instanceof Tok t && t.kind() == K.COMMA) {
                out.add(cur);
                cur = new ArrayList<>();
            } else {
                cur.add(it);
            }
        }
        out.add(cur);
        return out;
    }

    /** Drops line breaks at both ends of an element; the layout puts its own there. */
    private static List<Item> trim(List<Item> e) {
        int a = 0;
        int b = e.size();
        while (a < b && e.get(a) instanceof Tok t && t.kind() == K.NEWLINE) a++;
        while (b > a && e.get(b - 1) instanceof Tok t && t.kind() == K.NEWLINE) b--;
        return new ArrayList<>(e.subList(a, b));
    }

    private static boolean leadingNewline(List<Item> e) {
        return !e.isEmpty() && e.get(0) instanceof Tok t && t.kind() == K.NEWLINE;
    }

    private static boolean isEmpty(List<Item> items) {
        for (Item it : items) {
            if (!(it instanceof Tok t && t.kind() == K.NEWLINE)) return false;
        }
        return true;
    }

    /**
     * A line break or line comment directly inside the group (not in a nested one): the source
     * already spreads this group over lines, so the layout keeps it broken.
     */
    private static boolean hasOwnBreak(List<Item> content) {
        for (Item it : content) {
            if (it instanceof Tok t && (t.kind() == K.NEWLINE || t.kind() == K.LINE_COMMENT)) return true;
        }
        return false;
    }

    /** The group on one line, or null when something in it must span lines (a block, a break, a line comment). */
    private static String flat(Group g) {
        if (g.block() && !isEmpty(g.content())) return null;
        List<List<Item>> elems = elements(g.content());
        if (elems.size() > 1 && isEmpty(elems.get(elems.size() - 1))) elems.remove(elems.size() - 1);
        StringBuilder b = new StringBuilder(g.open().text());
        boolean object = g.open().text().equals("{") && !(elems.size() == 1 && isEmpty(elems.get(0)));
        if (object) b.append(' ');
        for (int k = 0; k < elems.size(); k++) {
            if (k > 0) b.append(", ");
            String f = flatItems(elems.get(k));
            if (f == null) return null;
            b.append(f);
        }
        if (object) b.append(' ');
        return b.append(g.close().text()).toString();
    }

    private static String flatItems(List<Item> items) {
        StringBuilder b = new StringBuilder();
        Item prev = null;
        boolean keyColon = isKeyColon(items, 1);
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it instanceof Tok t && (t.kind() == K.NEWLINE || t.kind() == K.LINE_COMMENT)) return null;
            if (prev != null && spaceBetween(prev, it, keyColon && i == 2)) b.append(' ');
            if (it instanceof Group g) {
                String f = flat(g);
                if (f == null) return null;
                b.append(f);
            } else {
                b.append(((Tok) it).text());
            }
            prev = it;
        }
        return b.toString();
    }

    private CodeFormat() {
    }
}
