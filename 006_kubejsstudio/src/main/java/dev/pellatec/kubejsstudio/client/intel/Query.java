package dev.pellatec.kubejsstudio.client.intel;

/**
 * What kind of completion applies at the cursor, from a kind, an optional receiver type and the
 * word typed.
 *
 * @param kind     what to suggest
 * @param typeName the receiver's type (meaningful only for {@link Kind#MEMBERS})
 * @param prefix   the partial identifier under the cursor (may be empty)
 */
public record Query(Kind kind, String typeName, String prefix) {

    public enum Kind {
        /** Global names. */
        GLOBALS,
        /** Members of {@link #typeName}. */
        MEMBERS,
        /** No completion here. */
        NONE
    }

    public static Query globals(String prefix) {
        // typeName is null for every kind except MEMBERS.
        return new Query(Kind.GLOBALS, null, prefix);
    }

    public static Query members(String typeName, String prefix) {
        return new Query(Kind.MEMBERS, typeName, prefix);
    }

    public static Query none() {
        // The prefix is empty, not null, so callers can use it without a null check.
        return new Query(Kind.NONE, null, "");
    }
}
