package com.lowdragmc.lowdraglib2.registry.annotation;
// PLACEHOLDER until branch ldl lands: ldl writes this class; at merge take ldl's version and drop this one.
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface LDLRegister { String name(); String group() default ""; String registry(); com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment environment() default com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment.ALL; }
