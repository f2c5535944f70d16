/*
 * Base for operations that create a child element under a model parent: it keeps the parent, cast
 * to MDFObject, and the composite reference through which the child is attached. The two
 * convenience constructors resolve that reference from the child class and an optional role name
 * through MDFObjectUtil, and pass null as the role name when none is given.
 */
package vellavex.operationsframework.operations;

import com.itiv.generalStore.utilities.mofmodel.MDFObjectUtil;

import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;

public abstract class AbstractCreateChildOperation extends AbstractModelOperation
{

    protected final MDFObject _parent;
    protected Reference _compositeRole;

    public AbstractCreateChildOperation(String label, RefObject parent, Reference compositeRole)
    {
        super(label);
        // A parent that is not an MDFObject fails here with a ClassCastException.
        _parent = (MDFObject)parent;
        _compositeRole = compositeRole;
    }

    public AbstractCreateChildOperation(String label, RefObject parent, Class<? extends MDFObject> creationClass, String roleName)
    {
        this(label, parent, MDFObjectUtil.getCompositReferenceFromParentToChild((MDFObject)parent, creationClass, roleName));
    }

    public AbstractCreateChildOperation(String label, RefObject parent, Class<? extends MDFObject> creationClass)
    {
        this(label, parent, MDFObjectUtil.getCompositReferenceFromParentToChild((MDFObject)parent, creationClass, null));
    }

    protected RefObject getParent()
    {
        return _parent;
    }

}
