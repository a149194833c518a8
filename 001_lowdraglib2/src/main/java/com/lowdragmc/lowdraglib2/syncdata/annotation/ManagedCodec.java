package com.lowdragmc.lowdraglib2.syncdata.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A managed field written through its own codec: {@code value} names a method of the holder (static or not, no
 * parameters) that returns the {@code Codec}, used for saving and for the first sync; {@code streamCodec}, when
 * given, names one that returns the {@code StreamCodec} used for sync updates, which otherwise go through the codec.
 * The field counts as changed when its content version or its encoded form changes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ManagedCodec {
    String value();

    String streamCodec() default "";
}
