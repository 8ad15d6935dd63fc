/*
 * Defines a field annotation holding one int, kept at runtime so code can read it through
 * reflection.
 */
package ru.rennezo.beat24.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IntSerializedName {
    int value();

}
