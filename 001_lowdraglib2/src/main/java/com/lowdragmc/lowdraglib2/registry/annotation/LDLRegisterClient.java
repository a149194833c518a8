package com.lowdragmc.lowdraglib2.registry.annotation;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * As {@link LDLRegister}, for classes that exist on the client only: they are registered on the client alone.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LDLRegisterClient {
    String name();

    String group();

    String registry();

    RegistrationEnvironment environment() default RegistrationEnvironment.ALWAYS;
}
