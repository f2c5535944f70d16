package vellavex.operationsframework;

import vellavex.deltamodel.IDeltaModel;
import vellavex.operationsframework.operations.CompositeOperation;
import vellavex.operationsframework.operations.ICompositeOperation;
import vellavex.operationsframework.operations.IIdentifiableOperation;
import vellavex.operationsframework.operations.IInvisibleUndoOperation;
import vellavex.operationsframework.operations.SavePointOperation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;

public class OperationUtil {

	/**
	 * Extracts the undo manager as an undo action collector from the undo context
	 * given.
	 * 
	 * @param undoContext The undo context
	 * @return Returns the undo manager associated with the undo context or null if
	 *         it doesn't belong to the framework.
	 */
	public static IMDFUndoActionsCollector extractUndoActionsCollectorFromUndoContext(IUndoContext undoContext) {
		MDFUndoManager undoManager = extractUndoManagerFromUndoContext(undoContext);
		// The cast cannot fail on a non-null manager only if MDFUndoManager implements
		// IMDFUndoActionsCollector; a null from the lookup passes through unchanged.
		return (IMDFUndoActionsCollector) undoManager;
	}

	/**
	 * Extracts the undo manager from the undo context given.
	 * 
	 * @param undoContext The undo context the undo manager will be extracted from
	 * @return Returns the undo manager associated with the undo context or null if
	 *         it doesn't belong to the framework.
	 */
	public static MDFUndoManager extractUndoManagerFromUndoContext(IUndoContext undoContext) {
		if (undoContext instanceof MDFUndoManager) {
			return (MDFUndoManager) undoContext;
		}
		return null;
	}

	/**
	 * Returns all repositories touched by the operation
	 * 
	 * @param operation the operation that will be analyzed
	 * @return all repositories touched by the operation
	 */
	public static Collection<MDFOutermostPackage> getRepositories(IUndoableOperation operation) {
		// A set, so two contexts sharing one repository yield it once; contexts that are not
		// action collectors or have no repository add nothing.
		Collection<MDFOutermostPackage> repositories = new HashSet<MDFOutermostPackage>();
		IUndoContext[] undoContexts = operation.getContexts();
		for (IUndoContext undoContext : undoContexts) {
			if (undoContext instanceof IMDFUndoActionsCollector) {
				IMDFUndoActionsCollector actionsCollector = (IMDFUndoActionsCollector) undoContext;
				MDFOutermostPackage repository = actionsCollector.getRepository();
				if (repository != null) {
					repositories.add(repository);
				}
			}
		}
		return repositories;
	}

	public static boolean isInvisibleUndoOperation(IUndoableOperation operation) {
		return isInvisibleUndoOperation(operation, null);
	}

	public static boolean isInvisibleUndoOperation(IUndoableOperation operation, IUndoContext context) {
		if (operation instanceof IInvisibleUndoOperation) {
			// Without a context any invisible operation counts; with one, it must also carry that
			// context.
			return context == null ? true : operation.hasContext(context);
		}
		// Only CompositeOperation is searched here, not every ICompositeOperation, so other
		// composites count as visible.
		if (operation instanceof CompositeOperation) {
			List<IUndoableOperation> operations = ((CompositeOperation) operation).getOperations();
			for (IUndoableOperation op : operations) {
				if (isInvisibleUndoOperation(op, context)) {
					// one invisible element is enough
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Checks if an operation of a particular interface is contained in an
	 * operation. If operation given is null, this method returns false.
	 * 
	 * @param originalOperation The operation which will be checked
	 * @param interfaceToCheck  The interface which will be checked
	 * @return true if this instance contains the specified interface, otherwise
	 *         false
	 */
	public static boolean isOperationOfInstanceContained(IUndoableOperation originalOperation,
			Class<?> interfaceToCheck) {
		if (originalOperation == null) {
			return false;
		}
		Collection<IUndoableOperation> allOperations = getAllOperations(originalOperation);
		return isOperationOfInstanceContained(allOperations, interfaceToCheck);
	}

	/**
	 * Checks if an operation of a particular interface is contained in the
	 * collection given.
	 *
	 * @param allOperations  The collection that will be checked
	 * @param interfaceClass The interface which will be checked
	 * @return true if this instance contains the specified interface, otherwise
	 *         false
	 */
	public static boolean isOperationOfInstanceContained(Collection<IUndoableOperation> allOperations,
			Class<?> interfaceClass) {
		for (IUndoableOperation operation : allOperations) {
			// Matches subclasses and implementations too, not only the exact class.
			if (interfaceClass.isAssignableFrom(operation.getClass())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the operation itself and all operations contained in it, recursively
	 * through nested composite operations.
	 * 
	 * @param operation The operation which will be split
	 * @return The operation and all operations contained in it.
	 */
	public static Collection<IUndoableOperation> getAllOperations(IUndoableOperation operation) {
		// A set, so an operation reachable twice through nesting appears once; a null operation
		// gives an empty set.
		Collection<IUndoableOperation> retVal = new HashSet<IUndoableOperation>();
		if (operation == null) {
			return retVal;
		}
		retVal.add(operation);
		if (operation instanceof ICompositeOperation) {
			ICompositeOperation compositeOperation = (ICompositeOperation) operation;
			List<IUndoableOperation> operations = compositeOperation.getOperations();
			for (IUndoableOperation innerOperation : operations) {
				Collection<IUndoableOperation> innerOperations = getAllOperations(innerOperation);
				retVal.addAll(innerOperations);
			}
		}
		return retVal;
	}

	public static void addUndoContexts(IUndoableOperation operation, IUndoContext[] contextsToAdd) {
		if (operation == null) {
			return;
		}
		// Null or empty input leaves the operation untouched.
		if (contextsToAdd == null || contextsToAdd.length == 0) {
			return;
		}
		for (IUndoContext undoContext : contextsToAdd) {
			operation.addContext(undoContext);
		}
	}

	public static <T extends IUndoableOperation> List<T> getOpearationsRecursive(
			Collection<IUndoableOperation> operations, Class<T> operationType) {
		return getOperationsRecursiveStream(operations, operationType).collect(Collectors.toList());
	}

	public static <T extends IUndoableOperation> Stream<T> getOperationsRecursiveStream(
			Collection<IUndoableOperation> operations, Class<T> operationType) {
		// Composites are flattened depth first and never returned themselves, so a
		// CompositeOperation matches operationType only through its leaves.
		return operations.stream().map(o -> {
			if (o instanceof CompositeOperation) {
				return getOpearationsRecursive(((CompositeOperation) o).getOperations(), operationType);
			} else {
				return Collections.singletonList(o);
			}
		}).flatMap(Collection::stream).filter(operationType::isInstance).map(operationType::cast);
	}

	public static boolean isSameOrContainsOperation(IUndoableOperation operationToCheck,
			IUndoableOperation operationToFind) {
		// For a composite the search covers all nested levels, while a plain operation matches
		// only by identity.
		if (operationToCheck instanceof CompositeOperation) {
			Collection<IUndoableOperation> containedOperations = getAllOperations(operationToCheck);
			if (containedOperations.contains(operationToFind)) {
				return true;
			}
		}
		if (operationToFind == operationToCheck) {
			return true;
		}
		return false;
	}

	/**
	 * Fails with ClassCastException if the registered history is not an
	 * ExtendableOperationHistory, and with NullPointerException if none is registered.
	 */
	public static boolean hasRecursiveOperation(IUndoContext undoContext) {
		return ((ExtendableOperationHistory) OperationsFrameworkActivator.getOperationHistory())
				.isInnerOperationRunning(undoContext);
	}

	/**
	 * Only the first context whose collector is the given one decides the result; later contexts
	 * are not checked.
	 */
	public static boolean isRecursiveOperation(IUndoContext[] undoContexts, IMDFUndoActionsCollector collector) {
		for (IUndoContext undoContext : undoContexts) {
			if (collector == OperationUtil.extractUndoActionsCollectorFromUndoContext(undoContext)) {
				return OperationUtil.hasRecursiveOperation(undoContext);
			}
		}
		return false;
	}

	public static boolean isOperationSuccessful(IStatus status) {
		// OK, INFO and WARNING count as success; ERROR and CANCEL do not.
		if (status.getSeverity() <= IStatus.WARNING) {
			return true;
		}
		return false;
	}

	static boolean containsSameContext(IUndoableOperation operation, IUndoContext context) {
		// neither the operation nor the context may be null
		Objects.requireNonNull(operation);
		Objects.requireNonNull(context);

		IUndoContext[] contexts = operation.getContexts();
		for (IUndoContext possiblySameContext : contexts) {
			// Uses equals, unlike hasContext, which may also match contexts that merely match this
			// one.
			if (context.equals(possiblySameContext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when the operation matches the context through hasContext but holds no context
	 * equal to it.
	 */
	static boolean containsAsChildContext(IUndoableOperation operation, IUndoContext context) {
		if (containsSameContext(operation, context) == false) {
			if (operation.hasContext(context)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSavepointOperation(IUndoableOperation operation) {
		if (operation instanceof SavePointOperation) {
			return true;
		}
		// Unlike isInvisibleUndoOperation, every ICompositeOperation is searched, at any depth.
		if (operation instanceof ICompositeOperation) {
			List<IUndoableOperation> operations = ((ICompositeOperation) operation).getOperations();
			for (IUndoableOperation op : operations) {
				if (isSavepointOperation(op)) {
					return true;
				}
			}
		}
		return false;
	}

	public static Collection<IDeltaModel> getDeltaModels(IUndoableOperation operation) {
		String operationUuid = getOperationUuid(operation);
		Collection<IDeltaModel> result = new HashSet<IDeltaModel>();
		// Operations without an id yield an empty set even if they touch repositories.
		if (operationUuid != null) {
			Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(operation);
			for (MDFOutermostPackage mdfOutermostPackage : repositories) {
				IDeltaModel deltaModel = mdfOutermostPackage.getDB().getDeltaModel();
				if (deltaModel != null) {
					result.add(deltaModel);
				}
			}
		}
		return result;
	}

	public static String getOperationUuid(IUndoableOperation operation) {
		if (operation instanceof IIdentifiableOperation) {
			return ((IIdentifiableOperation) operation).getId();
		} else {
			return null;
		}
	}

}
