package vellavex.operationsframework.operations;

/**
 * Defines the interface to a copy operation. The copy operation is defined by a list
 * of model objects.
 *
 */
public interface ICopyOperation extends IMoveCopyOperation {}
