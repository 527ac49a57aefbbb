package deit;

/**
 * A structure that represents a rectangle in a two-dimensional space
 */
public final class Rect
{
	public int x, y, width, height;

	/**
	 * Creates a (0, 0, 0, 0) rectangle.
	 */
	public Rect()
	{
		this.height = this.width = this.y = this.x = 0;
	}

	/**
	 * Creates a rectangle with the specified parameters.
	 * 
	 * @param x
	 *            The X coordinate of the rectangle's upper-left corner
	 * @param y
	 *            The Y coordinate of the rectangle's upper-left corner
	 * @param width
	 *            The rectangle's width
	 * @param height
	 *            The rectangle's height
	 */
	public Rect( int x, int y, int width, int height )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Copy constructor
	 */
	public Rect( Rect other )
	{
		this.x = other.x;
		this.y = other.y;
		this.width = other.width;
		this.height = other.height;
	}

	/**
	 * Sets the rectangle coordinates to the specified arguments.
	 * 
	 * @param x
	 *            The X coordinate of the upper-left corner
	 * @param y
	 *            The Y coordinate of the upper-left corner
	 * @param width
	 *            The new rectangle width
	 * @param height
	 *            The new rectangle height
	 */
	public final void set( int x, int y, int width, int height )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Copies the coordinates from the supplied argument values to the rectangle coordinates.
	 * 
	 * @param r
	 *            The rectangle to copy from
	 */
	public final void copyFrom( Rect r )
	{
		this.x = r.x;
		this.y = r.y;
		this.width = r.width;
		this.height = r.height;
	}

	/**
	 * Clips the rectangle so it fits inside the supplied rectangle.
	 * 
	 * @param r
	 *            The rectangle to use as a clip
	 */
	public final void clip( Rect r )
	{
		if ( x < r.x )
		{
			width -= ( r.x - x );
			x = r.x;
		}
		// The left edge is fixed first, so this test sees the already-shrunk width and trims only
		// what still extends past the right edge.
		if ( x + width > r.x + r.width )
		{
			width -= ( ( x + width ) - ( r.x + r.width ) );
		}
		if ( y < r.y )
		{
			height -= ( r.y - y );
			y = r.y;
		}
		if ( y + height > r.y + r.height )
		{
			height -= ( ( y + height ) - ( r.y + r.height ) );
		}
	}

	/**
	 * Returns a String representing the rectangle
	 * 
	 * @return A String representing the rectangle
	 */
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( '(' );
		sb.append( x );
		sb.append( ',' );
		sb.append( y );
		sb.append( ',' );
		sb.append( width );
		sb.append( ',' );
		sb.append( height );
		sb.append( ')' );
		return sb.toString();
	}
}
