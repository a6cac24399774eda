/*
 * Builds small flow archives with FARForTest and runs ResourceValidationHandler over each one.
 * Each test expects a verification status that is true with the message "OK". One test uses the
 * archive built for Simple.MyFlow and the other uses Simple.BadlyConnectionFlow.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.flow.FARForTest;
import com.meltalia.flow.manager.server.internal.ResourceValidationHandler;
import com.meltalia.flow.manager.server.internal.VerificationStatus;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests {@code ResourceValidationHandler}.
 */
public class BasicFARValidatorTest {
  
  @Test
  public void testLoadingFARWithConfig() throws Exception {
    File far = FARForTest.Simple("testLoadingFARWithConfig", "Simple.MyFlow");
    ResourceValidationHandler validator = new ResourceValidationHandler(far);
    // Collections.singleton wraps the one status that verification returns, so the collection
    // always holds exactly one element and the loop checks that single result.
    Collection<VerificationStatus> flowStatus = Collections.singleton(validator.verification());
    Assert.assertNotNull(flowStatus);
    Assert.assertTrue(flowStatus.size() > 0);
    for(VerificationStatus status : flowStatus) {
      Assert.assertTrue(status.getStatus());
      Assert.assertTrue(status.getMessage().equals("OK"));
    }
  }

  @Test
  public void testFARWithBadConnections() throws Exception {
    // The archive is built with the same first argument as the previous test; only the flow class
    // differs.
    File far = FARForTest.Simple("testLoadingFARWithConfig", "Simple.BadlyConnectionFlow");
    ResourceValidationHandler validator = new ResourceValidationHandler(far);
    Collection<VerificationStatus> flowStatus = Collections.singleton(validator.verification());
    Assert.assertNotNull(flowStatus);
    Assert.assertTrue(flowStatus.size() > 0);
    for(VerificationStatus status : flowStatus) {
      Assert.assertTrue(status.getStatus());
      Assert.assertTrue(status.getMessage().equals("OK"));
    }
  }
}
