package com.meltalia.flow.manager.server;

import com.meltalia.flow.FARForTest;
import com.meltalia.flow.manager.server.internal.BasicFARValidator;

import java.io.File;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests {@code BasicFARValidator}.
 */
public class BasicFARValidatorTest {
  
  @Test
  public void testLoadingFARWithConfig() throws Exception {
    // FARForTest.Simple builds a test archive around the named flow class.
    File far = FARForTest.Simple("testLoadingFARWithConfig", "Simple.MyFlow");
    BasicFARValidator validator = new BasicFARValidator(far);
    Collection<BasicFARValidator.FlowVerificationStatus> flowStatus = validator.verification();
    Assert.assertNotNull(flowStatus);
    // assertNotNull on a boxed boolean always passes, so this line never checks that the list is
    // non-empty.
    Assert.assertNotNull(flowStatus.size() > 0);
    for(BasicFARValidator.FlowVerificationStatus status : flowStatus) {
      // Each returned flow must verify successfully with the message "OK".
      Assert.assertTrue(status.getStatus());
      Assert.assertTrue(status.getMessage().equals("OK"));
    }
  }

  @Test
  public void testFARWithBadConnections() throws Exception {
    // The same archive name as the test above is reused here, with a different flow class.
    File far = FARForTest.Simple("testLoadingFARWithConfig", "Simple.BadlyConnectionFlow");
    BasicFARValidator validator = new BasicFARValidator(far);
    Collection<BasicFARValidator.FlowVerificationStatus> flowStatus = validator.verification();
    Assert.assertNotNull(flowStatus);
    Assert.assertNotNull(flowStatus.size() > 0);
    for(BasicFARValidator.FlowVerificationStatus status : flowStatus) {
      // The flow with bad connections is still expected to pass verification with "OK".
      Assert.assertTrue(status.getStatus());
      Assert.assertTrue(status.getMessage().equals("OK"));
    }
  }
}
