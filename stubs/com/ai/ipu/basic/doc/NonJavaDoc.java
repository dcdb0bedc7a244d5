/*
 * Stand-in for the marker of the ai.ipu basic package that keeps a member out of the API
 * documentation.
 */
package com.ai.ipu.basic.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface NonJavaDoc {
}
