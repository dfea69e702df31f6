/*
 * Lets the value be set through set() only once; a value given to the constructor does not count,
 * so new ModifyOnce(a).set(b) succeeds and a later set(c) returns false.
 */
package cattura.utils.data_structures;

public class ModifyOnce<T>
{
	private final Object LOCK = new Object();
	private T _t;
	private boolean _hasBeenModified = false;
	
	public ModifyOnce()
	{
	}
	public ModifyOnce(T t)
	{
		_t = t;
	}
	
	public final T get()
	{
		synchronized (LOCK)
		{
			return _t;
		}
	}
	
	public final boolean set(T t)
	{
		synchronized (LOCK)
		{
			if (_hasBeenModified)
			{
				return false;
			}
			else
			{
				_hasBeenModified = true;
				_t = t;
				return true;
			}
		}
	}
	
	public final T setAndGet(T t)
	{
		T val = get();
		set(t);
		
		return val;
	}
	
	public final boolean hasBeenModified()
	{
		synchronized (LOCK)
		{
			return _hasBeenModified;
		}
	}
}
