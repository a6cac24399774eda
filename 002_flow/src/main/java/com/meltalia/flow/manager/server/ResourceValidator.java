package com.meltalia.flow.manager.server;

import com.meltalia.common.classloader.JarClassLoader;
import com.meltalia.common.utils.ImmutablePair;

/**
 * Abstracts the implementation of the different way in which the validation
 * and preparation of resource is done. Post validation an instance of definition
 * is created.
 */
public interface ResourceValidator<Provider, Definition> {
  /**
   * Validates the definition. Returns true or false alone with status
   * message on the validation.
   *
   * @param definition to be validated.
   * @param classLoader for loading the classes, etc
   * @return pair consisting of status and message of validation.
   */
  public ImmutablePair<Boolean, String> validate(final Definition definition,
                                                 final JarClassLoader classLoader);

  /**
   * Validates the definition, then creates instances of Definition and returns
   * it as a part of ImmutablePair.
   *
   * @param provider    to be used as a base class for processing
   * @param classLoader for loading the classes.
   * @param name        name of the resource to be stored for querying it later.
   * @return Pair of definition and the status message
   * @throws ValidatorException thrown on validation errors.
   */
  public ImmutablePair<Definition, String> validate(final Class<? extends Provider> provider,
                                                    final JarClassLoader classLoader, final String name);

  /**
   * Exception class to communicate validation of resources failed.
   */
  public static class ValidatorException extends RuntimeException {
    /**
     * Unchecked, so validate may throw it without a throws clause.
     */
    public ValidatorException(final String reason) {
      super(reason);
    }

    /**
     * Keeps the underlying cause for errors raised while loading or instantiating classes.
     */
    public ValidatorException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
