package com.dortaria.diffusion.command.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as the serialiser of a command value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandSerialiser {

    /**
     * @return the name of the wire format the serialiser implements
     */
    String spec();

    /**
     * @return the type of value the serialiser reads and writes
     */
    Class<?> valueType();
}
