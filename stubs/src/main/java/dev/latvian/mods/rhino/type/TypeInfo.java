// Stand-in for Rhino's type info: a Java type by name, with type arguments or as an array; prints as a generic signature.
package dev.latvian.mods.rhino.type;

import java.util.List;

public final class TypeInfo {
    private final String name;
    private final List<TypeInfo> params;

    private TypeInfo(String name, List<TypeInfo> params) {
        this.name = name;
        this.params = params;
    }

    public static TypeInfo of(Class<?> type) {
        return of(type.getName());
    }

    /** A type by its binary name, for types this side cannot link. */
    public static TypeInfo of(String className) {
        return new TypeInfo(className, List.of());
    }

    public TypeInfo withParams(TypeInfo... params) {
        return new TypeInfo(name, List.of(params));
    }

    public TypeInfo asArray() {
        return new TypeInfo(toString() + "[]", List.of());
    }

    @Override
    public String toString() {
        if (params.isEmpty()) return name;
        StringBuilder b = new StringBuilder(name).append('<');
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) b.append(", ");
            b.append(params.get(i));
        }
        return b.append('>').toString();
    }
}
