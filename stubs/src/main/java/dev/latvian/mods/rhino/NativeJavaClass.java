// Stand-in for Rhino's wrapper of a Java class bound into a script scope (its statics).
package dev.latvian.mods.rhino;

public class NativeJavaClass extends NativeJavaObject {
    public NativeJavaClass(Class<?> cl) {
        super(cl);
    }

    public Class<?> getClassObject() {
        return (Class<?>) javaObject;
    }
}
