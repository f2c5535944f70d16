/*
 * Checks CreateFileOperation, which the create helper runs on the shared history against an owner
 * object whose outermost package is the context. A successful run puts new file objects in the
 * owner's "documents" feature. Undo takes them out of the repository and leaves the feature null,
 * and redo brings the same objects back. Refused runs report an error and leave nothing created,
 * whether the cause is a clashing name, a repeated name or a repository without a file manager.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import vellavex.host.HostServices;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.operationsframework.operations.CreateFileOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J38: files created by an undoable operation, and the cases in which the operation creates none.
 */
class CreateFileOperationTest extends FrameworkTestBase {

	/** A file type of the model. */
	interface Document extends MDFFile {
	}

	/** Its class proxy. */
	interface DocumentClass extends MDFClass<Document> {
	}

	/**
	 * Returns the operation whatever the execute status, so callers learn of a refusal only
	 * through getCreatedFiles throwing.
	 */
	private static CreateFileOperation create(MDFObject owner, String... names) throws Exception {
		CreateFileOperation operation = new CreateFileOperation(owner, Document.class, "documents", names);
		operation.addContext(owner.mdfGetOutermostPackage());
		history.execute(operation, null, null);
		return operation;
	}

	@Test
	void createdFilesAreUndoneAndRedone() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject owner = createObject(repository, "Engine");
		List<MDFFile> files = create(owner, "specs/a.txt", "b.txt").getCreatedFiles();
		// Only the last path segment becomes the name, so "specs/a.txt" gives "a.txt", and the
		// order of the arguments is kept.
		assertEquals(List.of("a.txt", "b.txt"), files.stream().map(file -> file.refGetValue(NAME)).toList());
		assertEquals(files, owner.refGetValue("documents"));

		assertTrue(history.undo(repository.getUndoManager(), null, null).isOK());
		assertFalse(files.stream().anyMatch(repository::contains));
		assertNull(owner.refGetValue("documents"));
		assertTrue(history.redo(repository.getUndoManager(), null, null).isOK());
		assertTrue(files.stream().allMatch(repository::contains));
		assertEquals(files, owner.refGetValue("documents"));
	}

	@Test
	void refusedCreationsCreateNothing() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject owner = createObject(repository, "Engine");
		create(owner, "a.txt");
		// Refused because its last segment, "a.txt", matches the file already created, although
		// the folder differs.
		CreateFileOperation duplicate = create(owner, "other/a.txt");
		assertEquals(IStatus.ERROR, history.execute(new CreateFileOperation(owner, Document.class, new String[] { "c.txt", "c.txt" }),
				null, null).getSeverity());
		assertThrows(IllegalStateException.class, duplicate::getCreatedFiles);
		assertEquals(1, repository.getOwnedObjects(owner, Document.class).size());
		// With no names the operation succeeds and reports an empty list rather than throwing.
		assertEquals(List.of(), create(owner).getCreatedFiles());

		MDFRepository withoutFiles = HostServices.attachUndoContext(new MDFRepository("withoutFiles") {
			@Override
			public IMDFFileManager getFileManager() {
				return null;
			}
		});
		// Fails even with no names to create, since the null file manager alone makes the run
		// fail.
		CreateFileOperation noManager = new CreateFileOperation(createObject(withoutFiles, "Pump"), Document.class, new String[0]);
		noManager.addContext(withoutFiles);
		assertEquals(IStatus.ERROR, history.execute(noManager, null, null).getSeverity());
		assertThrows(IllegalStateException.class, noManager::getCreatedFiles);
	}
}
