// Stand-in for KubeJS's source position of a console line: "<type>_scripts:<file>" and a line number.
package dev.latvian.mods.kubejs.script;

public record SourceLine(String source, int line) {
}
