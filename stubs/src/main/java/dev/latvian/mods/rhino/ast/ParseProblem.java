// Stand-in for Rhino's parse problem: kind, message, source name and character span.
package dev.latvian.mods.rhino.ast;

public class ParseProblem {
    public enum Type {
        Error,
        Warning
    }

    private final Type type;
    private final String message;
    /**
     * The source name has no getter here, unlike Rhino, which offers getSourceName.
     */
    private final String sourceName;
    private final int fileOffset;
    private final int length;

    public ParseProblem(Type type, String message, String sourceName, int fileOffset, int length) {
        this.type = type;
        this.message = message;
        this.sourceName = sourceName;
        this.fileOffset = fileOffset;
        this.length = length;
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getFileOffset() {
        return fileOffset;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return sourceName + ":offset=" + fileOffset + ",length=" + length + "," + type + ": " + message;
    }
}
