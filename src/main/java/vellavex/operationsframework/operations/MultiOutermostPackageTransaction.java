/*
 * Runs a callable inside the TRANSACTIONAL run state of every given outermost package by wrapping
 * it once per package and then calling the outermost wrapper. Each wrapper passes the triggering
 * operation as the TRANSACTIONAL parameter. When runScopeDisabled is set and that package's scope
 * is active, the wrapper also runs inside runScopeDisabled.
 */
package vellavex.operationsframework.operations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IAdaptable;

import vellavex.utilities.concurrent.ICallable;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.RunStates;

class MultiOutermostPackageTransaction {

	@SuppressWarnings("unchecked")
	public static <T_Result> T_Result run(Collection<MDFOutermostPackage> mdfOutermostPackages, Callable<T_Result> callable, final IAdaptable triggeringOperation, final boolean runScopeDisabled) throws Exception {
		Callable<T_Result> currentCallable = callable;

		final List<RunStates> runStates =
				Collections.singletonList(RunStates.TRANSACTIONAL);
		final Map<RunStates, Object>  callableParameters =
				Collections.singletonMap(RunStates.TRANSACTIONAL, triggeringOperation);

		// nest one transaction per package around the original callable
		for(final MDFOutermostPackage mdfOutermostPackage : mdfOutermostPackages) {
			// Captures the chain built so far before currentCallable is reassigned, so each
			// wrapper calls the previous layer rather than itself.
			final Callable<T_Result> toWrap = currentCallable;
			currentCallable = new Callable<T_Result>() {
				@Override
				public T_Result call() throws Exception {
					if (runScopeDisabled && mdfOutermostPackage.getMdfScopeHandler().isScopeActive()) {
						return (T_Result) mdfOutermostPackage.getMdfScopeHandler().runScopeDisabled(new ICallable() {
							
							@Override
							public Object call() throws Exception {
								return mdfOutermostPackage.runWithStates(toWrap, runStates, callableParameters);
							}
						});
					}
					else {
						return (T_Result) mdfOutermostPackage.runWithStates(toWrap, runStates, callableParameters);
					}
				}
			};
		}

		// The last package in iteration order becomes the outermost transaction, so packages A
		// then B give B(A(callable)). With an empty collection the callable runs directly, with no
		// transaction at all.
		return currentCallable.call();
	}

}
