package deit;

/**
 * Class that represents special "null" value.
 * 
 * This class cannot be instantiated from outside the class.
 */
final class NullValue
{
	private NullValue() {}

	/** The one instance, handed out as JsonMap.NULL. */
	static final NullValue INSTANCE = new NullValue();
	
	/**
	 * Compares with another object.
	 * Anything that is not <code>null</code> or this instance
	 * is considered not equal to <code>null</code>
	 * 
	 * @param o Object to compare with.
	 * @return <code>true</code> iff <code>o</code> is <code>null</code>
	 *         or this instance.
	 */
	public final boolean equals(Object o)
	{
		// This equality holds with plain null as well as with this instance, so it is not
		// symmetric with null.
		if (o == null || o == this)
		{
			return true;
		}
		
		return false;
	}
	
	public final String toString()
	{
		return "null";
	}
}
