package com.meltalia.flow.flowlet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to use for fields that go into a tuple.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TupleSerializable {
  /**
   * Classes associated with the annotated field.
   *
   * @return
   */
  public Class[] type() default {};
}
