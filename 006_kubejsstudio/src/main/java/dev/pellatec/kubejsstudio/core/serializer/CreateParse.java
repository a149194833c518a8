package dev.pellatec.kubejsstudio.core.serializer;

import dev.pellatec.kubejsstudio.core.op.CreateEntry;
import dev.pellatec.kubejsstudio.core.op.CreateField;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads back the fields of a Create item/block statement from its source text. Only the
 * immediate call chain of an {@code event.create} statement is read.
 *
 * <p>Nested builders are walked too: a group config is an arrow function whose body chains
 * calls on the sub-builder, {@code d => d.prePlant(true).grow(g => g.stages(4))}. The calls
 * inside the arrow are matched against fields of the group named by the outer call.
 */
public final class CreateParse {

	/** {@code event.create('id', 'type'?)} at the head of a statement. */
	private static final Pattern HEAD = Pattern.compile(
			"event\\.create\\(\\s*[\"']([^\"']+)[\"']\\s*(?:,\\s*[\"']([^\"']*)[\"'])?\\s*\\)");

	/**
	 * Parses {@code statement} into a {@link CreateEntry}, or returns {@code null} when it is
	 * not an {@code event.create} call. Unknown chain calls are skipped, never fatal.
	 */
	public static CreateEntry parse(CreateEntry.Kind kind, String statement) {
		Matcher head = HEAD.matcher(statement);
		if (!head.find()) {
			return null;
		}
		String id = head.group(1);
		// A missing second argument becomes "", and field.appliesTo receives that value.
		String type = head.group(2) == null ? "" : head.group(2);

		Map<CreateField, String> fields = new EnumMap<>(CreateField.class);
		List<String> itemTags = new ArrayList<>();

		// The scan continues only while the next char is '.', so any whitespace between the head's
		// ')' and the first call yields no fields.
		for (Call call : calls(statement, head.end())) {
			// Tag calls go only to itemTags, never into fields, and an empty tag is dropped.
			if (call.name.equals("tag")) {
				String tag = unquote(call.arg);
				if (!tag.isEmpty()) {
					itemTags.add(tag);
				}
				continue;
			}
			if (call.arg.contains("=>")) {
				// A nested group: walk the call chain that starts at the first '.' of the arrow body.
				int arrow = call.arg.indexOf('.');
				if (arrow < 0) {
					continue;
				}
				for (Call sub : calls(call.arg, arrow)) {
					put(kind, type, call.name, sub, fields);
				}
				continue;
			}
			put(kind, type, "", call, fields);
		}
		return new CreateEntry(kind, id, type, fields, itemTags);
	}

	/** Stores {@code call} under the field whose {@code js} and {@code group} match it. */
	private static void put(CreateEntry.Kind kind, String type, String group, Call call,
			Map<CreateField, String> fields) {
		for (CreateField field : CreateField.values()) {
			// The first matching field wins; later fields with the same js name are not tried.
			if (field.kind != kind || !field.js.equals(call.name)
					|| !field.group.equals(group) || !field.appliesTo(type)) {
				continue;
			}
			// A bare call such as ".glowing()" is stored as "true".
			String value = call.arg.isBlank() ? "true" : unquote(call.arg);
			if (field.type == CreateField.Type.TEXT) {
				fields.merge(field, value, (a, b) -> a + "|" + b); // repeated calls are joined with '|'
			} else {
				fields.put(field, value);
			}
			return;
		}
	}

	/** One chain call: its method name and raw argument text. */
	private record Call(String name, String arg) {
	}

	/**
	 * Scans {@code .method(arg)} links starting at the {@code .} at {@code from}. Arguments
	 * are kept raw rather than parsed, so literals, paths and arrow functions are uniform;
	 * the walker decides what to do with each.
	 */
	private static List<Call> calls(String s, int from) {
		List<Call> out = new ArrayList<>();
		int i = from;
		while (i < s.length() && s.charAt(i) == '.') {
			int nameStart = i + 1, j = nameStart;
			while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
				j++;
			}
			// The chain ends at the first link that is not ".name(", for example the closing ';'.
			if (j == nameStart || j >= s.length() || s.charAt(j) != '(') {
				break;
			}
			int end = JsFormat.matchParen(s, j);
			if (end < 0) {
				break;
			}
			out.add(new Call(s.substring(nameStart, j), s.substring(j + 1, end).strip()));
			i = end + 1;
		}
		return out;
	}

	private static String unquote(String s) {
		String v = s.strip();
		// Only single quotes are stripped; a double-quoted argument keeps its quotes. For example,
		// 'it\'s' becomes it's.
		if (v.length() >= 2 && v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'') {
			v = v.substring(1, v.length() - 1);
		}
		return v.replace("\\'", "'").replace("\\\\", "\\");
	}

	private CreateParse() {
	}
}
