/*
 * Builds an MDF undo-actions collector for a given GModelContext.
 */
package vellavex.operationsframework;

import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;

import vi.mdf.nodsl.modeling.util.context.GModelContext;

public interface IUndoActionsCollectorFactory {

    public IMDFUndoActionsCollector createUndoActionsCollector(GModelContext context);
}
