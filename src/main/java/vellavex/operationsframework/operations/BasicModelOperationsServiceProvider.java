package vellavex.operationsframework.operations;

import vellavex.utilities.OSGiServiceIterable;

import java.util.Iterator;

public class BasicModelOperationsServiceProvider {

	/**
	 * Provides a service instance that implements {@link IBasicModelOperationsService}
	 * 
	 * @return instance that implements {@link IBasicModelOperationsService} or null if none was found
	 */
    public static IBasicModelOperationsService getService() {
        // The first registered service found is returned, so with several registrations the choice
        // depends on the iteration order of OSGiServiceIterable.
        OSGiServiceIterable<IBasicModelOperationsService> osGiServiceIterable = new OSGiServiceIterable<IBasicModelOperationsService>(IBasicModelOperationsService.class, IBasicModelOperationsService.class.getName());
        Iterator<IBasicModelOperationsService> iterator = osGiServiceIterable.iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        }
        // Callers must handle null when no service is registered.
        return null;
    }
}
