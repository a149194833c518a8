package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.LanguageDefinition;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.TokenType;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.TokenTypes;

import java.util.List;
import java.util.Set;

/**
 * LDLib code-editor {@link LanguageDefinition}s for the studio's source views.
 */
public final class StudioLanguages {

	/** Double-quoted string with backslash escapes. */
	private static final String DQ_STRING = "\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"";
	/** Tag and resource-id bodies: [a-z0-9_.-]++ : [a-z0-9_./-]++ */
	private static final String TAG_BODY = "#[a-z0-9_.-]++:[a-z0-9_./-]++";
	/**
	 * Namespace, colon, then path; only the path may contain '/', so "minecraft:block/stone"
	 * matches whole. Both bodies are lowercase-only, so a quoted id with uppercase letters falls
	 * through to the plain String kind. Both use possessive quantifiers (++), which give up
	 * without backtracking on a failed match. TAG_BODY differs only by its leading '#', and every
	 * language lists TagString ahead of IdString, so a quoted tag keeps the tag kind.
	 */
	private static final String ID_BODY = "[a-z0-9_.-]++:[a-z0-9_./-]++";

	/** JavaScript/KubeJS: //-directive headers, comments, quoted ids/tags, strings (dq/sq/template),
	 * keywords, literals, KubeJS globals and call targets. */
	public static final LanguageDefinition JAVASCRIPT = new LanguageDefinition("KubeJS",
			List.of(
					// //-directive headers (priority/requires/packmode/ignored)
					new TokenType("Header").setPattern("^[ \\t]*//[ \\t]*(?:priority|requires|packmode|ignored)[ \\t]*:.*$"),
					TokenTypes.COMMENT,
					// Quoted mc ids / tags get their own kinds, ahead of plain strings.
					new TokenType("TagString").setPattern("\"" + TAG_BODY + "\"|'" + TAG_BODY + "'"),
					new TokenType("IdString").setPattern("\"" + ID_BODY + "\"|'" + ID_BODY + "'"),
					new TokenType("String")
							.setPattern("\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"|'[^'\\\\]*+(?:\\\\.[^'\\\\]*+)*+'|`[^`\\\\]*+(?:\\\\.[^`\\\\]*+)*+`"),
					TokenTypes.KEYWORD.createTokenType(List.of("break", "case", "catch", "class", "const", "continue", "debugger",
							"default", "delete", "do", "else", "enum", "export", "extends", "finally", "for", "function",
							"if", "import", "in", "instanceof", "let", "new", "return", "super", "switch", "this",
							"throw", "try", "typeof", "var", "void", "while", "with", "yield")),
					new TokenType("Literal").setPattern("\\b(?:true|false|null|undefined)\\b"),
					// KubeJS host globals
					new TokenType("Global").setPattern("\\b(?:event|ServerEvents|Item|Ingredient|Block|Fluid|"
							+ "console|Utils|Platform|JsonIO|global)\\b"),
					// identifiers followed by a call or member access (foo( / foo.)
					new TokenType("CallTarget").setPattern("[A-Za-z_$][\\w$]*(?=\\s*[(.])"),
					TokenTypes.IDENTIFIER,
					TokenTypes.NUMBER,
					TokenTypes.OPERATOR,
					TokenTypes.WHITESPACE,
					TokenTypes.OTHER),
			Set.of("{")
	);

	/** JSON: comments, keys (followed by :), quoted mc ids / tags by kind, other strings, literals, numbers. */
	public static final LanguageDefinition JSON = new LanguageDefinition("JSON",
			List.of(
					TokenTypes.COMMENT,
					new TokenType("JsonKey").setPattern("\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"(?=\\s*:)"),
					new TokenType("TagString").setPattern("\"" + TAG_BODY + "\""),
					new TokenType("IdString").setPattern("\"" + ID_BODY + "\""),
					new TokenType("String").setPattern(DQ_STRING),
					new TokenType("Literal").setPattern("\\b(?:true|false|null)\\b"),
					new TokenType("Number").setPattern("-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?"),
					new TokenType("Punctuation").setPattern("[{}\\[\\]:,]"),
					TokenTypes.WHITESPACE,
					TokenTypes.OTHER),
			Set.of("{", "[")
	);

	/** SNBT: quoted and bare compound keys, quoted strings, typed numeric suffixes. */
	public static final LanguageDefinition SNBT = new LanguageDefinition("SNBT",
			List.of(
					new TokenType("JsonKey").setPattern("(?:\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\""
							+ "|'[^']*+'|[A-Za-z0-9_.+-]++)(?=\\s*:)"),
					new TokenType("TagString").setPattern("\"" + TAG_BODY + "\"|'" + TAG_BODY + "'"),
					new TokenType("IdString").setPattern("\"" + ID_BODY + "\"|'" + ID_BODY + "'"),
					new TokenType("String").setPattern("\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"" + "|'[^'\\\\]*+(?:\\\\.[^'\\\\]*+)*+'"),
					new TokenType("Literal").setPattern("\\b(?:true|false)\\b"),
					new TokenType("Number").setPattern("-?\\d++(?:\\.\\d++)?[bBsSlLfFdD]?"),
					new TokenType("Punctuation").setPattern("[{}\\[\\]:,;]"),
					TokenTypes.WHITESPACE,
					TokenTypes.OTHER),
			Set.of("{", "[")
	);

	/** TOML: #/; comments, [table]/[[array]] headers, key =, basic/literal strings, bools, numbers. */
	public static final LanguageDefinition TOML = new LanguageDefinition("TOML",
			List.of(
					new TokenType("Comment").setPattern("[#;].*$"),
					new TokenType("TomlSection").setPattern("^\\s*\\[\\[?[^\\]]*\\]\\]?"),
					new TokenType("TomlKey").setPattern("[A-Za-z0-9_.\\-]+(?=\\s*=)"),
					new TokenType("String").setPattern("\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"|'[^']*+'"),
					new TokenType("Literal").setPattern("\\b(?:true|false)\\b"),
					new TokenType("Number").setPattern("-?\\d+(?:\\.\\d+)?"),
					TokenTypes.OPERATOR,
					TokenTypes.WHITESPACE,
					TokenTypes.OTHER),
			Set.of()
	);

	/** Minecraft/KubeJS session logs: timestamps, thread tags, levels, bracket groups, stack
	 * traces and exception names. */
	public static final LanguageDefinition LOG = new LanguageDefinition("Log",
			List.of(
					new TokenType("LogTimestamp").setPattern("\\[\\d{1,2}[A-Za-z]{3}\\d{4} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d{3})?\\]"
							+ "|\\[\\d{2}:\\d{2}:\\d{2}\\]"),
					// thread part of a "[thread/LEVEL]" tag, from the bracket up to the slash
					new TokenType("LogThreadBracket").setPattern("\\[[^\\]/]*(?=/(?:ERROR|FATAL|WARN|INFO|DEBUG|TRACE)\\])"),
					new TokenType("LogLevelError").setPattern("\\b(?:ERROR|FATAL)\\b"),
					new TokenType("LogLevelWarn").setPattern("\\bWARN\\b"),
					new TokenType("LogLevelDebug").setPattern("\\b(?:DEBUG|TRACE)\\b"),
					new TokenType("LogLevelInfo").setPattern("\\bINFO\\b"),
					new TokenType("LogBracketGroup").setPattern("\\[[^\\]]*\\]|\\([^)]*\\)"),
					// structural lines before the exception catch-all: a stack "at pkg.X(…)" frame,
					// "... N more", and "Caused by:" each get a distinct role
					new TokenType("LogStackAt").setPattern("^\\s*at\\s+\\S.*$"),
					new TokenType("LogMore").setPattern("^\\s*\\.\\.\\.\\s*\\d+\\s+more\\b.*$"),
					new TokenType("LogCausedBy").setPattern("^Caused by:\\s*"),
					new TokenType("LogException").setPattern("\\b(?:[a-z][a-zA-Z0-9_]*\\.)*[A-Z][A-Za-z0-9_]*(?:Exception|Error)\\b"),
					TokenTypes.WHITESPACE,
					TokenTypes.OTHER),
			Set.of()
	);

	/** No highlighting: whitespace and plain text only. */
	public static final LanguageDefinition PLAIN = new LanguageDefinition("Plain",
			List.of(
					TokenTypes.WHITESPACE,
					TokenTypes.OTHER),
			Set.of()
	);

	private StudioLanguages() {
	}
}
