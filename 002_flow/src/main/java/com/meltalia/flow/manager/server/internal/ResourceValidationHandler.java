/*
 * Verifies an uploaded jar by reading the Main-Class from its manifest, loading that class through
 * a class loader over the jar's contents, and choosing a validator by type: query providers go to
 * QueryResourceValidator and flows go to FlowResourceValidator. The constructor opens the jar
 * resources and the class loader once, and verification reuses them. It returns a status whose
 * verified flag is true only when the validator's message is null. Failures are reported as
 * ValidatorException.
 */
package com.meltalia.flow.manager.server.internal;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.query.QueryProvider;
import com.meltalia.common.classloader.JarClassLoader;
import com.meltalia.common.classloader.JarResourceException;
import com.meltalia.common.classloader.JarResources;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.common.utils.StackTraceUtil;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.meltalia.flow.manager.server.ResourceValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceValidationHandler {
  private static final Logger LOG = LoggerFactory.getLogger(ResourceValidationHandler.class);
  
  private final File jar;
  private final JarResources jarResources;
  private JarClassLoader classLoader ;
  
  /**
   * Fails with ValidatorException if the jar cannot be opened as resources. The resources and
   * loader built here back every later verification call.
   */
  public ResourceValidationHandler(final File jar) throws ResourceValidator.ValidatorException {
    this.jar = jar;
    try {
      jarResources = new JarResources(jar.getAbsolutePath());
      this.classLoader = new JarClassLoader(jarResources);
    } catch (JarResourceException e) {
      throw new ResourceValidator.ValidatorException("Unable to instantiate ResourceValidationHandler. Reason : " + e.getMessage());
    }
  }
  
  public VerificationStatus verification() throws ResourceValidator.ValidatorException{
    //Read the manifest to find the main class of the resource
    byte[] manifestFile = jarResources.getResource("META-INF/MANIFEST.MF");
    // When no manifest bytes are returned, verification skips to the failure branch at the end.
    if(manifestFile != null) {
      ByteArrayInputStream bis = new ByteArrayInputStream(manifestFile);
      try {
        Manifest manifest = new Manifest(bis);
        Attributes attributes = manifest.getMainAttributes();
        String className = (String)attributes.get(Attributes.Name.MAIN_CLASS);
        LOG.trace("Attempting to load class '{}'", className);
        Class<?> mainClass;
        try {
          mainClass = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
          String message = String.format("Unable to load class %s" +
                                           " from manifest file in jar %s. Reason: %s",
                                         className, jar.getName(), e.getMessage());
          LOG.debug(message);
          LOG.debug(StackTraceUtil.toStringStackTrace(e));
          throw new ResourceValidator.ValidatorException(message, e);
        }

        // Query providers are tested before flows, so a main class that is both is verified as a
        // query.
        if(QueryProvider.class.isAssignableFrom(mainClass)) {
          ResourceValidator validator = new QueryResourceValidator();
          ImmutablePair<QueryDefinition, String> status =
                                         validator.validate(mainClass, classLoader, jar.getName());
          // The status takes the provider's service name and the built definition. A null
          // validator message marks it verified with "OK"; otherwise it is unverified and carries
          // that message.
          return new QueryVerificationStatus(status.getFirst().getServiceName(), status.getSecond() == null,
                                            (status.getSecond() == null) ? "OK" : status.getSecond(), status.getFirst());
        } else if(Flow.class.isAssignableFrom(mainClass)) {
          ResourceValidator validator = new FlowResourceValidator();
          ImmutablePair<FlowDefinition, String> status =
                                            validator.validate(mainClass, classLoader, jar.getName());
          // Flows are named by the meta name in their definition instead of by a service name.
          return new FlowVerificationStatus(status.getFirst().getMeta().getName(), status.getSecond() == null,
                                           (status.getSecond() == null) ? "OK" : status.getSecond(), status.getFirst());
        } else {
          String message = "Unknown resource type of class " + className;
          LOG.debug(message);
          throw new ResourceValidator.ValidatorException(message);
        }
      } catch (IOException e) {
        String message = String.format("Unable to load manifest file from jar %s. Reason: %s",
                               jar.getName(), e.getMessage());
        LOG.debug(message);
        LOG.debug(StackTraceUtil.toStringStackTrace(e));
        throw new ResourceValidator.ValidatorException(message, e);
      } catch (Throwable e) {
        String message = String.format("There was a problem during verification of a resource in jar %s. Reason : %s",
                                       jar.getName(), e.getMessage());
        LOG.debug(message);
        throw new ResourceValidator.ValidatorException(message, e);
      }
    } else {
      String message = "Found no flows.json or Main-Class in manifest file in jar " + jar.getName();
      LOG.debug(message);
      throw new ResourceValidator.ValidatorException(message);
    }
  }
}
