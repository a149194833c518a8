package com.lowdragmc.lowdraglib2.registry.annotation;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers the annotated class, made through its no-argument constructor, as {@code group:name} in the
 * registry named {@code registry}, on both sides.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LDLRegister {
    String name();

    String group();

    String registry();

    RegistrationEnvironment environment() default RegistrationEnvironment.ALWAYS;
}
