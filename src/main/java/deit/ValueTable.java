package deit;

import java.util.Vector;

/**
 * A two-dimensional table of fixed point values addressed by row and column key names.
 */
public final class ValueTable
{
	public String title;
	public String label;
	public long maxValue;
	public long minValue;
	public String[] rowKeys;
	public String[] colKeys;
	public long[][] values; // fixed point values, indexed [ row ][ column ]

	public ValueTable( String title, String label, long minValue, long maxValue, String[] rowKeys, String[] colKeys )
	{
		this.title = title;
		this.label = label;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.rowKeys = rowKeys;
		this.colKeys = colKeys;
		this.values = new long[ this.rowKeys.length ][ this.colKeys.length ];
	}

	public String rangeText()
	{
		StringBuffer res = new StringBuffer();
		// Formats both bounds with two decimal places, for example "0.50-1.25".
		res.append( FixedMath.formatFixed( minValue, 2 ) );
		res.append( "-" );
		res.append( FixedMath.formatFixed( maxValue, 2 ) );
		return res.toString();
	}

	// Case-insensitive lookup; returns 0 when either key is not found
	public long lookup( String rowKey, String colKey )
	{
		int ci = 0;
		int ri = 0;
		for ( ; ci < colKeys.length; ci++ )
		{
			if ( colKeys[ ci ].toLowerCase().equals( colKey.toLowerCase() ) )
			{
				break;
			}
		}
		for ( ; ri < rowKeys.length; ri++ )
		{
			if ( rowKeys[ ri ].toLowerCase().equals( rowKey.toLowerCase() ) )
			{
				break;
			}
		}

		// A key that is not found leaves its index at the array length, which this check detects.
		if ( ci < colKeys.length && ri < rowKeys.length )
		{
			return values[ ri ][ ci ];
		}
		else
		{
			return 0L;
		}
	}

	// Fills the values row by row from the string tokens starting at index; returns the index after the last token read
	public int parseValues( Vector tokens, int index )
	{
		for ( int ri = 0; ri < rowKeys.length; ri++ )
		{
			for ( int ci = 0; ci < colKeys.length; ci++ )
			{
				// Expects at least rows times columns tokens from index on; fewer throw from
				// elementAt.
				long val = FixedMath.parse( ( String ) tokens.elementAt( index ) );
				index++;
				values[ ri ][ ci ] = val;
			}
		}
		return index;
	}
}
