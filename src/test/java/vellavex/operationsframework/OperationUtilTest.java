/*
 * Checks OperationUtil's queries over operations and their nesting. The first test executes a
 * composite of two renames, each on its own repository. It expects both repositories and delta
 * models, all three operations, and the composite's id as its UUID. The second builds, without
 * executing, a composite inside a composite holding a Cleanup and a SavePointOperation. It expects
 * the invisible-undo and savepoint checks to see through the nesting, and null input or a cancel
 * status to give empty or false results.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.CompositeOperation;
import vellavex.operationsframework.operations.DummyOperation;
import vellavex.operationsframework.operations.IInvisibleUndoOperation;
import vellavex.operationsframework.operations.SavePointOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J43: analysis of operations with OperationUtil.
 */
class OperationUtilTest extends FrameworkTestBase {

	/** An operation only for undo. */
	static class Cleanup extends DummyOperation implements IInvisibleUndoOperation {
	}

	@Test
	void analysesAnExecutedCompositeOverTwoRepositories() throws Exception {
		MDFRepository first = openRepository(), second = openRepository();
		MDFObject engine = createObject(first, "Engine"), pump = createObject(second, "Pump");
		AbstractModelOperation renameEngine = operation(first, "rename engine", () -> engine.refSetValue(NAME, "Motor"));
		AbstractModelOperation renamePump = operation(second, "rename pump", () -> pump.refSetValue(NAME, "Valve"));
		CompositeOperation composite = new CompositeOperation("rename both");
		composite.add(renameEngine);
		composite.add(renamePump);

		assertTrue(OperationUtil.isOperationSuccessful(history.execute(composite, null, null)));
		// Repositories and delta models are collected from the children's contexts; the composite
		// itself was given none.
		assertEquals(Set.of(first, second), Set.copyOf(OperationUtil.getRepositories(composite)));
		assertEquals(Set.of(first.getDeltaModel(), second.getDeltaModel()), Set.copyOf(OperationUtil.getDeltaModels(composite)));
		assertEquals(Set.of(composite, renameEngine, renamePump), Set.copyOf(OperationUtil.getAllOperations(composite)));
		assertEquals(composite.getId(), OperationUtil.getOperationUuid(composite));
		assertTrue(OperationUtil.isSameOrContainsOperation(composite, renamePump));
		// Containment works one way only: a child does not contain its composite.
		assertFalse(OperationUtil.isSameOrContainsOperation(renamePump, composite));
		assertFalse(OperationUtil.isInvisibleUndoOperation(composite) || OperationUtil.isSavepointOperation(composite));
	}

	@Test
	void nestedOperationsAreFoundAtEveryDepthAndNullGivesNothing() {
		UndoContext context = new UndoContext();
		Cleanup cleanup = new Cleanup();
		SavePointOperation savePoint = new SavePointOperation();
		CompositeOperation inner = new CompositeOperation("inner"), outer = new CompositeOperation("outer");
		inner.add(cleanup);
		inner.add(savePoint);
		outer.add(inner);

		assertTrue(OperationUtil.isSavepointOperation(outer));
		assertTrue(OperationUtil.isInvisibleUndoOperation(outer));
		// The context-aware check stays false until Cleanup is given the context on the next line.
		assertFalse(OperationUtil.isInvisibleUndoOperation(outer, context));
		OperationUtil.addUndoContexts(cleanup, new UndoContext[] { context });
		assertTrue(OperationUtil.isInvisibleUndoOperation(outer, context));
		assertTrue(OperationUtil.isOperationOfInstanceContained(outer, IInvisibleUndoOperation.class));
		// SavePointOperation is expected to count as a DummyOperation too; results follow the
		// order the children were added.
		assertEquals(List.of(cleanup, savePoint), OperationUtil.getOpearationsRecursive(List.of(outer), DummyOperation.class));
		// Composites are searched through but are not themselves returned, even when asked for by
		// their own class.
		assertEquals(List.of(), OperationUtil.getOpearationsRecursive(List.of(outer), CompositeOperation.class));
		// None of these operations has a repository context, so no repositories are found.
		assertEquals(Set.of(), Set.copyOf(OperationUtil.getRepositories(outer)));
		assertEquals(Set.of(), Set.copyOf(OperationUtil.getAllOperations(null)));
		assertFalse(OperationUtil.isOperationOfInstanceContained((IUndoableOperation) null, DummyOperation.class));
		assertFalse(OperationUtil.isOperationSuccessful(Status.CANCEL_STATUS));
	}
}
