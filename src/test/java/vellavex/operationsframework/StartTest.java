package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * The framework started the bundle.
 */
class StartTest extends FrameworkTestBase {

	@Test
	void frameworkStartsTheBundle() {
		assertNotNull(OperationsFrameworkActivator.getContext(), "activator start did not run"); //$NON-NLS-1$
		Bundle bundle = OperationsFrameworkActivator.getContext().getBundle();
		assertEquals(Bundle.ACTIVE, bundle.getState());
	}
}
