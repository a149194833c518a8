/*
 * Parses one SNBT text into a CompoundTag by recursive descent over a single string, with the
 * cursor at shared by every method. read loads the file and calls compound, which calls value for
 * each entry; value hands off to compound, list, quoted, or word plus scalar, and each leaves at
 * just past what it consumed. After every entry, separator decides whether a comma, a line break
 * or the closing bracket follows. Each failure is an IllegalArgumentException built by error,
 * which counts the lines up to the cursor.
 */
package dev.pellatec.embersquesting.importer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Reads the SNBT files of an FTB Quests folder. They are written one entry a line, so besides the
 * game's SNBT this takes a line break in place of a comma between entries, and {@code true} and
 * {@code false} as bytes.
 */
public final class Snbt {
    /**
     * The whole file, never changed after construction.
     */
    private final String text;
    /**
     * Cursor into text: the index of the next unread character, only ever moving forward.
     */
    private int at;

    private Snbt(String text) {
        this.text = text;
    }

    /** The file's compound. Throws IllegalArgumentException, naming the line, when it is not SNBT. */
    public static CompoundTag read(Path file) throws IOException {
        // Whitespace is skipped on both sides of the top compound, so leading blank lines and a
        // final newline are accepted, but any other leftover text fails.
        Snbt reader = new Snbt(Files.readString(file));
        reader.skip();
        CompoundTag tag = reader.compound();
        reader.skip();
        if (reader.at < reader.text.length()) {
            throw reader.error("trailing text after the top compound");
        }
        return tag;
    }

    /**
     * Reads one value of any kind, chosen by its first non-space character; whatever does not
     * start with a bracket or a quote is read as a bare word and typed by scalar.
     */
    private Tag value() {
        skip();
        if (at >= text.length()) {
            throw error("a value is missing");
        }
        char c = text.charAt(at);
        if (c == '{') {
            return compound();
        }
        if (c == '[') {
            return list();
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(quoted());
        }
        return scalar(word(true));
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skip();
        while (peek() != '}') {
            // A key may use either quote kind; an unquoted key stops at the colon, since
            // word(false) leaves ':' out.
            String key = peek() == '"' || peek() == '\'' ? quoted() : word(false);
            if (key.isEmpty()) {
                throw error("a key is missing");
            }
            skip();
            expect(':');
            // put replaces an earlier entry with the same key, so a repeated key keeps its last
            // value.
            tag.put(key, value());
            separator('}');
        }
        // Consumes the '}' that peek found and the loop stopped on.
        at++;
        return tag;
    }

    private Tag list() {
        expect('[');
        skip();
        // Typed arrays start with their letter and a semicolon: [I; 1, 2].
        if (at + 1 < text.length() && text.charAt(at + 1) == ';' && "BIL".indexOf(text.charAt(at)) >= 0) {
            // The letter and the ';' are consumed here; the elements are read as ordinary values
            // and narrowed below.
            char type = text.charAt(at);
            at += 2;
            List<Tag> values = elements();
            return switch (type) {
                case 'B' -> {
                    byte[] bytes = new byte[values.size()];
                    // Narrowing keeps only the low bits: 300 in a [B; ...] array becomes 44.
                    for (int i = 0; i < bytes.length; i++) bytes[i] = number(values.get(i)).byteValue();
                    yield new ByteArrayTag(bytes);
                }
                case 'I' -> new IntArrayTag(values.stream().mapToInt(v -> number(v).intValue()).toArray());
                default -> new LongArrayTag(values.stream().mapToLong(v -> number(v).longValue()).toArray());
            };
        }
        ListTag list = new ListTag();
        list.addAll(elements());
        return list;
    }

    /**
     * Reads values up to and including the ']' that ends them; a comma just before ']' is
     * accepted, because after it the loop simply finds ']', and an empty list gives an empty
     * result.
     */
    private List<Tag> elements() {
        List<Tag> values = new ArrayList<>();
        skip();
        while (peek() != ']') {
            values.add(value());
            separator(']');
        }
        at++;
        return values;
    }

    /**
     * Only the integer tag kinds are accepted in typed arrays; a float, double or string element
     * fails with its line number.
     */
    private Number number(Tag tag) {
        return switch (tag) {
            case ByteTag b -> b.value();
            case ShortTag s -> s.value();
            case IntTag i -> i.value();
            case LongTag l -> l.value();
            default -> throw error("a number is expected in an array");
        };
    }

    /** After an entry: a comma, a line break, or the closing bracket. */
    private void separator(char close) {
        // Remembers where the whitespace began, so a line break inside it can stand in for the
        // comma.
        int start = at;
        skip();
        if (at < text.length() && text.charAt(at) == ',') {
            at++;
            return;
        }
        // The closing bracket is left unconsumed for the caller's loop to see.
        if (at < text.length() && text.charAt(at) == close) {
            return;
        }
        // With no comma or bracket, the entry must be followed by a line break, as in "a:1" then
        // "b:2" on the next line; nothing is consumed and the next entry starts after the
        // whitespace, while "a:1 b:2" on one line fails.
        if (text.substring(start, at).indexOf('\n') < 0) {
            throw error("',' or '" + close + "' expected");
        }
    }

    /**
     * Types a bare word: the boolean words first, then a last-letter suffix b, s, l, f or d in
     * either case parsed as that type, then plain integers and decimals, and anything else stays a
     * string. For example "12b" gives byte 12, "7" an int, "1.5" and "2e3" doubles,
     * "minecraft:stone" a string.
     */
    private Tag scalar(String word) {
        if (word.isEmpty()) {
            throw error("a value is missing");
        }
        if (word.equals("true") || word.equals("false")) {
            return ByteTag.valueOf(word.equals("true"));
        }
        // A word that ends in a suffix letter but is not a number, such as "slab", throws inside
        // the parse and so falls through to a string.
        char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
        String digits = word.substring(0, word.length() - 1);
        try {
            switch (suffix) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(digits));
                case 's': return ShortTag.valueOf(Short.parseShort(digits));
                case 'l': return LongTag.valueOf(Long.parseLong(digits));
                case 'f': return FloatTag.valueOf(Float.parseFloat(digits));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(digits));
                default:
            }
            if (word.matches("[-+]?\\d+")) {
                return IntTag.valueOf(Integer.parseInt(word));
            }
            if (word.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) {
                return DoubleTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException e) {
            // Too big for its type: read as text, as the game does.
        }
        return StringTag.valueOf(word);
    }

    /** An unquoted key or value; a colon ends a key but may sit inside a value, as in an id. */
    private String word(boolean value) {
        int start = at;
        String extra = value ? "_-.+:/" : "_-.+/";
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || extra.indexOf(text.charAt(at)) >= 0)) {
            at++;
        }
        return text.substring(start, at);
    }

    /**
     * Reads a string opened by either quote and closed only by the same one, so the other quote
     * may sit inside. A backslash takes the next character literally except n and t, so \" and \\
     * give a quote and a backslash.
     */
    private String quoted() {
        char quote = text.charAt(at++);
        StringBuilder out = new StringBuilder();
        while (at < text.length() && text.charAt(at) != quote) {
            char c = text.charAt(at++);
            if (c == '\\' && at < text.length()) {
                c = text.charAt(at++);
                c = switch (c) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    default -> c;
                };
            }
            out.append(c);
        }
        if (at >= text.length()) {
            throw error("a string is not closed");
        }
        // Steps over the closing quote.
        at++;
        return out.toString();
    }

    /**
     * Skips whitespace first through peek, then consumes exactly the expected character.
     */
    private void expect(char c) {
        if (peek() != c) {
            throw error("'" + c + "' expected");
        }
        at++;
    }

    /**
     * Returns the next non-space character without consuming it, failing at the end of the text so
     * the parsing loops cannot run past it.
     */
    private char peek() {
        skip();
        if (at >= text.length()) {
            throw error("the text ends too soon");
        }
        return text.charAt(at);
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
            at++;
        }
    }

    /**
     * Counts the newlines before the cursor to give a 1-based line, with Math.min keeping the
     * count inside the text.
     */
    private IllegalArgumentException error(String what) {
        int line = 1;
        for (int i = 0; i < Math.min(at, text.length()); i++) {
            if (text.charAt(i) == '\n') line++;
        }
        return new IllegalArgumentException("bad SNBT at line " + line + ": " + what);
    }
}
