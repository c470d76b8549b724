/*
 * Runtime-visible annotation for fields, methods or types holding a single int, read through
 * reflection as value().
 */
package zalsaTix.LocalServer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface BoxLength
{

    int value();
}
