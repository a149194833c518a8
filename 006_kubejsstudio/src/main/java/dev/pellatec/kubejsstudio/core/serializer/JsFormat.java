/*
 * Scans JavaScript source one character at a time, tracking which quote is open and skipping
 * escaped characters inside strings. All three scanners use commentEnd to step over line and block
 * comments, so quotes, brackets and boundary tokens inside comments are ignored. compactJs
 * collapses whitespace, splitTopLevel cuts source into statements at depth zero, and matchParen
 * finds where a parenthesised argument list closes.
 */
package dev.pellatec.kubejsstudio.core.serializer;

import java.util.ArrayList;
import java.util.List;

/** Small lexical JavaScript scanner for deterministic machine-managed edits. */
final class JsFormat {

	/** Collapses layout while preserving strings. */
	static String compactJs(String source) {
		StringBuilder out = new StringBuilder();
		char quote = 0;
		// Starting true drops leading whitespace, and any run of whitespace becomes at most one
		// space.
		boolean pendingSpace = true;
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			if (quote != 0) {
				out.append(ch);
				if (ch == '\\' && i + 1 < source.length()) out.append(source.charAt(++i));
				else if (ch == quote) quote = 0;
				continue;
			}
			int commentEnd = commentEnd(source, i);
			if (commentEnd > 0) {
				// Keep comments boundary-safe after whitespace collapse.
				out.append(source, i, commentEnd);
				// A line comment swallows everything up to its newline, so a newline must follow
				// it or the next code would join the comment; a missing one is appended when the
				// comment ends the source.
				if (source.charAt(i + 1) == '/') {
					if (out.charAt(out.length() - 1) != '\n') out.append('\n');
					pendingSpace = true;
				} else {
					pendingSpace = false;
				}
				i = commentEnd - 1;
				continue;
			}
			if (ch == '"' || ch == '\'' || ch == '`') {
				quote = ch;
				out.append(ch);
				pendingSpace = false;
			} else if (Character.isWhitespace(ch)) {
				if (!pendingSpace) out.append(' ');
				pendingSpace = true;
			} else {
				out.append(ch);
				pendingSpace = false;
			}
		}
		return out.toString().strip();
	}

	/**
	 * Splits code at top-level {@code event.} / {@code ServerEvents.} boundaries,
	 * tracking scopes and ignoring boundaries inside strings or comments.
	 */
	static List<String> splitTopLevel(String source) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		char quote = 0;
		int start = 0;
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			if (quote != 0) {
				// Skipping the escaped character keeps a sequence like \' from closing the string.
				if (ch == '\\') i++;
				else if (ch == quote) quote = 0;
				continue;
			}
			int commentEnd = commentEnd(source, i);
			if (commentEnd > 0) {
				// Skip the comment without closing an enclosing scope.
				i = commentEnd - 1;
				continue;
			}
			if (ch == '"' || ch == '\'' || ch == '`') quote = ch;
			else if (ch == '(' || ch == '[' || ch == '{') depth++;
			else if (ch == ')' || ch == ']' || ch == '}') depth--;
			else if (depth == 0 && i > start && (starts(source, i, "event.") || starts(source, i, "ServerEvents."))) {
				String part = source.substring(start, i).strip();
				if (!part.isEmpty()) parts.add(part);
				start = i;
			}
		}
		String tail = source.substring(start).strip();
		if (!tail.isEmpty()) parts.add(tail);
		return parts;
	}

	/** Returns the matching close-paren index, or -1 when unmatched. */
	static int matchParen(String source, int openIndex) {
		int depth = 0;
		char quote = 0;
		// openIndex should hold '(' and only parentheses are counted. For "f(a(b))" from index 1,
		// depth goes 1, 2, 1, 0, returning 6.
		for (int i = openIndex; i < source.length(); i++) {
			char ch = source.charAt(i);
			if (quote != 0) {
				if (ch == '\\') i++;
				else if (ch == quote) quote = 0;
				continue;
			}
			int commentEnd = commentEnd(source, i);
			if (commentEnd > 0) {
				i = commentEnd - 1;
				continue;
			}
			if (ch == '"' || ch == '\'' || ch == '`') quote = ch;
			else if (ch == '(') depth++;
			else if (ch == ')' && --depth == 0) return i;
		}
		return -1;
	}

	/** Comment end index, or -1 when {@code source[index..]} is not a comment opener. */
	private static int commentEnd(String source, int index) {
		// A trailing '/' is not an opener; a line comment's end includes its newline.
		if (source.charAt(index) != '/' || index + 1 >= source.length()) return -1;
		char second = source.charAt(index + 1);
		if (second == '/') {
			int newline = source.indexOf('\n', index);
			return newline < 0 ? source.length() : newline + 1;
		}
		if (second == '*') {
			int close = source.indexOf("*/", index + 2);
			return close < 0 ? source.length() : close + 2;
		}
		return -1;
	}

	private static boolean starts(String source, int index, String token) {
		if (!source.startsWith(token, index)) return false;
		// Reject identifiers such as foo.events.ServerEvents.
		if (index == 0) return true;
		// A letter, digit, underscore or dot before the token means it is part of a longer name.
		char before = source.charAt(index - 1);
		return !Character.isLetterOrDigit(before) && before != '_' && before != '.';
	}

	private JsFormat() {
	}
}
