// Stand-in for Rhino's wrapper of a Java object bound into a script scope.
package dev.latvian.mods.rhino;

public class NativeJavaObject {
    protected final Object javaObject;

    public NativeJavaObject(Object javaObject) {
        this.javaObject = javaObject;
    }

    public Object unwrap() {
        return javaObject;
    }
}
