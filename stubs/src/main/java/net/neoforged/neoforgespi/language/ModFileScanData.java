// Stand-in for the loader's scan result of one mod file: the classes found in it.
package net.neoforged.neoforgespi.language;

import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.Type;

public class ModFileScanData {

    private final Set<ClassData> classes = new LinkedHashSet<>();

    public Set<ClassData> getClasses() {
        return classes;
    }

    public void addClass(String className) {
        classes.add(new ClassData(Type.getObjectType(className.replace('.', '/'))));
    }

    public record ClassData(Type clazz) {
    }
}
