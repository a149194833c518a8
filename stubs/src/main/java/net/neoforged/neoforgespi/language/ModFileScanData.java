// Stand-in for the loader's scan result of one mod file: the classes found in it and their class annotations.
package net.neoforged.neoforgespi.language;

import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.Type;

public class ModFileScanData {

    private final Set<ClassData> classes = new LinkedHashSet<>();
    private final Set<AnnotationData> annotations = new LinkedHashSet<>();

    public Set<ClassData> getClasses() {
        return classes;
    }

    public void addClass(String className) {
        classes.add(new ClassData(Type.getObjectType(className.replace('.', '/'))));
    }

    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }

    public void addAnnotation(String annotationDescriptor, String className) {
        annotations.add(new AnnotationData(Type.getType(annotationDescriptor), Type.getObjectType(className.replace('.', '/'))));
    }

    public record ClassData(Type clazz) {
    }

    public record AnnotationData(Type annotationType, Type clazz) {
    }
}
