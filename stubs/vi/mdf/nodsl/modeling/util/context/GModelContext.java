/*
 * Stand-in for the application's GModelContext: the context a repository is opened in.
 */
package vi.mdf.nodsl.modeling.util.context;

import com.itiv.generalStore.model.IAddOnContext;
import com.itiv.generalStore.model.IContext;

import ru.novosoft.mdf.ext.MDFObject;

import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;

/** The context of a model repository. */
public class GModelContext implements IContext {

	private final String _id;
	private final IOutermostPackage<MDFObject> _outermostPackage;

	/**
	 * @param id the context id
	 * @param outermostPackage the repository opened in the context
	 */
	public GModelContext(String id, IOutermostPackage<MDFObject> outermostPackage) {
		_id = id;
		_outermostPackage = outermostPackage;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public IOutermostPackage<MDFObject> getOutermostPackage() {
		return _outermostPackage;
	}

	/** The context of a repository that adds to the repository of an original context. */
	public static class AddOn extends GModelContext implements IAddOnContext {

		private final String _originalContextId;

		/**
		 * @param id the context id
		 * @param outermostPackage the repository opened in the context
		 * @param originalContextId the id of the context this one adds to
		 */
		public AddOn(String id, IOutermostPackage<MDFObject> outermostPackage, String originalContextId) {
			super(id, outermostPackage);
			_originalContextId = originalContextId;
		}

		@Override
		public String getOriginalContextId() {
			return _originalContextId;
		}
	}
}
