/*
 * Contract for attribute-conflict resolvers: canResolve answers per artifact and attribute, and
 * resolveConflict receives a Conflict holding the attribute with its ancestor, mine and incoming
 * values.
 */
package vellavex.operationsframework;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFAttributeInfo;

public interface IAttributeConflictResolution
{
	


	public static class Conflict<V>
	{
		
		private final MDFObject _affectedArtifact;
		private final MDFAttributeInfo _attribute;
		private final V _ancestorValue;
		private final V _mineValue;
		private final V _incomingValue;
		
		/**
		 * Values are stored as passed, nulls included; nothing is checked.
		 */
		public Conflict(MDFObject affectedArtifact,MDFAttributeInfo attribute, V ancestorValue, V mineValue,
				V incomingValue)
		{			
			this._affectedArtifact=affectedArtifact;
			this._attribute=attribute;
			this._mineValue = mineValue;
			this._ancestorValue=ancestorValue;
			this._incomingValue = incomingValue;		
		}

		/**
		 * Returns this same object retyped after checking that the attribute's feature type is
		 * valueType or a subtype; for a String attribute, cast(String.class) succeeds and
		 * cast(Integer.class) throws ClassCastException.
		 */
		@SuppressWarnings("unchecked")
		public  <U extends V> Conflict<U> cast(Class<U> valueType)
		{
			if (!valueType.isAssignableFrom(_attribute.getFeatureType()))
			{
				String message = String.format("Can't cast Conflict<%s> to Conflict<%s>",_attribute.getFeatureType().getSimpleName(),valueType.getSimpleName());
				throw new ClassCastException(message);
			}
			return (Conflict<U>) this;
		}

		
		public V getAncestorValue()
		{
			return _ancestorValue;
		}

		
		public V getMineValue()
		{
			return _mineValue;
		}

		
		public V getIncomingValue()
		{
			return _incomingValue;
		}
		public MDFObject getAffectedArtifact()
		{
			return _affectedArtifact;
		}
		public MDFAttributeInfo getAttribute()
		{
			return _attribute;
		}
		
	}
	
	public boolean canResolve(MDFObject affectedArtifact,MDFAttributeInfo attribute);
	
	void resolveConflict(Conflict<Object> conflict);
	
	

}
