// Stand-in for KubeJS's typings doc annotation: a description, and names and descriptions of parameters.
package dev.latvian.mods.kubejs.typings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface Info {
    String value() default "";

    Param[] params() default {};

    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface Param {
        String name();

        String value() default "";
    }
}
