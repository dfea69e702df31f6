/*
 * Holds one value whose updates through set() are allowed only when every configured condition
 * passes, while forceSet() and setUsingOverride() bypass the conditions. The value methods are
 * synchronized on the instance, so the willSet() check and the assignment in set() happen under
 * one lock.
 */
package cattura.utils.data_structures;

import cattura.utils.validators.Validate;

import java.util.Arrays;
import java.util.EnumSet;

public class ModifyIf<T>
{
	public static enum CONDITION
	{
		DIFFERENT,
		NOT_NULL
	}
	
	private T _t;
	private EnumSet<CONDITION> _conditions = EnumSet.noneOf(CONDITION.class);
	
	public ModifyIf()
	{
	}
	public ModifyIf(T t)
	{
		_t = t;
	}
	public ModifyIf(T t, CONDITION... conditions)
	{
		EnumSet<CONDITION> temp = EnumSet.noneOf(CONDITION.class);
		temp.addAll(Arrays.asList(conditions));
		_t = t;
		setConditions(temp);
	}
	public ModifyIf(T t, EnumSet<CONDITION> conditions)
	{
		_t = t;
		setConditions(conditions);
	}
	
	public final EnumSet<CONDITION> getConditions()
	{
		return _conditions;
	}
	
	public final EnumSet<CONDITION> setConditions(EnumSet<CONDITION> conditions)
	{
		// A null argument becomes an empty set, meaning set() accepts any value; a non-null set is
		// stored as given, not copied.
		return _conditions = (conditions == null) ? EnumSet.noneOf(CONDITION.class) : conditions;
	}
	
	public final synchronized T get()
	{
		return _t;
	}
	
	public final synchronized boolean set(T t)
	{
		if (!willSet(t))
		{
			return false;
		}
		
		_t = t;
		return true;
	}
	
	public final synchronized boolean setUsingOverride(T t, boolean... conditions)
	{
		if (!Validate.isValid(conditions))
		{
			return false;
		}
		
		_t = t;
		return true;
	}
	
	public final synchronized boolean forceSet(T t)
	{
		_t = t;
		return true;
	}
	
	public final boolean isValid()
	{
		return Validate.isValid(_t);
	}
	
	private boolean isDifferent(T t)
	{
		// Compares references, so an equal but distinct object counts as different: with DIFFERENT
		// set, set(x) fails only when x is the very object already held.
		return (_t != t);
	}
	
	private boolean isNotNull(T t)
	{
		return (t != null);
	}
	
	public final synchronized boolean willSet(T t)
	{
		for (CONDITION condition : _conditions)
		{
			if ((condition == CONDITION.DIFFERENT) && (!isDifferent(t)))
			{
				return false;
			}
			
			if ((condition == CONDITION.NOT_NULL) && (!isNotNull(t)))
			{
				return false;
			}
		}
		
		return true;
	}
}
