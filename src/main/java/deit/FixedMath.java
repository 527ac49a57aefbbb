package deit;

/**
 * Helper static methods and constants to perform fixed math calculations.
 */
public abstract class FixedMath
{
	/**
	 * Values are signed 64-bit fixed point with 24 fraction bits, so 1.0 is 1 << 24 = 16777216 and
	 * the integer part has 39 bits.
	 */
	private static int fractionBits = 24;
	private static int decimalDigits = 8;
	private static long one = 1L << fractionBits;
	/**
	 * Masks the low 24 bits, which hold the fraction; 1.5 is 25165824 and masks to 8388608.
	 */
	private static long fracMask = (1L << fractionBits) - 1L; // Assuming that fractionBits is < 32
	/**
	 * Ten to the power decimalDigits; the decimal helpers carry the fraction as eight decimal
	 * digits.
	 */
	private static long decimalScale = 100000000L;

	private static long pi = 52707178L;
	private static long[] expConstants = new long[] { one, 45605201L, 123967790L, 336979391L, 916004956L };

	public static long fromInt( long n )
	{
		return n << fractionBits;
	}

	public static long parse( String value )
	{
		int i = 0;
		boolean negative = false;
		if ( value.charAt( 0 ) == '-' )
		{
			i = 1;
			negative = true;
		}

		int intPartEnd = value.length();
		String fractionPart = "-1";
		if ( (intPartEnd = value.indexOf( '.' )) >= 0 )
		{
			fractionPart = value.substring( intPartEnd + 1, value.length() );
			while ( fractionPart.length() < decimalDigits ) fractionPart += "0";
			if ( fractionPart.length() > decimalDigits ) fractionPart = fractionPart.substring( 0, decimalDigits );
		}
		else
		{
			intPartEnd = value.length();
		}

		long intVal = 0L;
		if ( i != intPartEnd )
		{
			intVal = Long.parseLong( value.substring( i, intPartEnd ) );
		}

		// Make rounding
		long fractionVal = Long.parseLong( fractionPart );
		// Adding one before scaling makes the truncating division land on or just above the
		// decimal value. With no dot, the "-1" fraction becomes 0 here, so whole numbers gain
		// nothing.
		fractionVal++;

		// Converts the eight-digit decimal fraction to 24 binary bits; 0.5 gives (50000001 << 24)
		// / 100000000 = 8388608.
		long result = ( intVal << fractionBits ) + (( fractionVal << fractionBits ) / decimalScale );

		// The sign is applied last, so the integer and fraction parts add as magnitudes; "-1.5"
		// gives the negative of the 1.5 result.
		return ( negative? -result : result );
	}

	private static String toDecimalString( long value )
	{
		boolean negative = false;
		if ( value < 0 )
		{
			negative = true;
			value = -value;
		}

		long left = ( value >> fractionBits ); // Integer part
		// Scales the 24-bit fraction to eight decimal digits; a fraction of 8388608 (0.5) gives
		// 50000000.
		long right = ( decimalScale * ( value & fracMask )) >> fractionBits; // Fractional part as decimal digits

		// Add leadings 0's
		String rightString = Long.toString( right );
		while ( rightString.length() < decimalDigits ) rightString = "0" + rightString;

		return ( negative? "-" : "" ) + Long.toString( left ) + "." + rightString;
	}

	/**
	 * Returns a formatted string repesenting this number with a given decimal precision. This string will NOT be simplified by removing any leading or trailing
	 * zeros.
	 * 
	 * @param value
	 *            Fixed point number to format
	 * @param decimalPrecision
	 *            Maximum decimal places to display
	 * 
	 * @return A formatted string representing this number
	 */
	public static String formatFixed( long value, int decimalPrecision )
	{
		if ( decimalPrecision > decimalDigits ) decimalPrecision = decimalDigits;
		String str = toDecimalString( roundToDecimals( value, decimalPrecision ));
		// Drops the unwanted trailing digits of the eight-digit fraction; a precision of 2 turns
		// "3.14159265" into "3.14".
		return str.substring( 0, str.length() -decimalDigits +decimalPrecision );
	}

	/**
	 * Returns a string repesenting this number with a given decimal precision. Unlike <code>formatFixed()</code>, this string WILL be simplified by removing any
	 * trailing zeros.
	 */
	public static String formatTrimmed( long value, int decimalPrecision )
	{
		if ( decimalPrecision > decimalDigits ) decimalPrecision = decimalDigits;
		String str = toDecimalString( roundToDecimals( value, decimalPrecision ) );
		// First remove unnessary decimals
		str = str.substring( 0, str.length() -decimalDigits +decimalPrecision );

		int lastDot = str.indexOf( "." );
		if ( lastDot < 0 ) return str;

		// Now remove trailing 0's and last '.' if needed...
		int end = str.length() -1;
		while ( str.charAt( end ) == '0' ) end--;
		if ( str.charAt( end ) == '.' ) end--; // Move pass the decimal point too

		return str.substring( 0, end +1 );
	}

	public static String formatFixedTrim( long value, int decimalPrecision, boolean trimTrailingZeros )
	{
		// Caps the precision at the eight available digits so the substring below stays inside the
		// string.
		if ( decimalPrecision > decimalDigits ) decimalPrecision = decimalDigits;
		String str = toDecimalString( roundToDecimals( value, decimalPrecision ) );
		// First remove unnessary decimals
		str = str.substring( 0, str.length() -decimalDigits +decimalPrecision );
		if ( !trimTrailingZeros ) return str;

		int lastDot = str.indexOf( "." );
		if ( lastDot < 0 ) return str;

		// Now remove trailing 0's and last '.' if needed...
		int end = str.length() -1;
		while ( str.charAt( end ) == '0' ) end--;
		if ( str.charAt( end ) == '.' ) end--; // Move pass the decimal point too

		return str.substring( 0, end +1 );
	}

	private static long max( long a, long b )
	{
		return ( a >= b ) ? a : b;
	}

	private static long roundToDecimals( long value, int fractionalDecimalPlaces )
	{
		// The loop starts at 10 and multiplies once per place, so scale is 10^(places+1); two
		// places give 1000 and a rounding step of 0.005.
		long scale = 10;
		for ( int i = 0; i < fractionalDecimalPlaces; i++ )
		{
			scale *= 10;
		}
		// Half of the last displayed decimal place
		long roundUp = divide( 5L << fractionBits, scale << fractionBits );

		// Rounds away from zero, so the truncating formatter gives symmetric results for negative
		// values.
		long p = ( value >= 0 ) ? roundUp : -roundUp;
		value += p;
		return value;
	}

	/**
	 * The multiplication of two fixed point numbers, producing a fixed point number result.
	 * 
	 * @param x
	 *            Fixed point number
	 * @param y
	 *            Fixed point number
	 * 
	 * @return The resulting, fixed point result
	 */
	public static long multiply( long x, long y )
	{
		boolean neg = false;
		int fracBits = fractionBits;
		long mask = fracMask;

		// Optimize for wholes
		if (( x & mask ) == 0 ) return (( x >> fracBits ) * y );
		else if (( y & mask ) == 0 ) return x * ( y >> fracBits );

		// Works on magnitudes and restores the sign at the end, so the shifts and masks below see
		// no negative values.
		if (( x < 0 && y > 0 ) || ( x > 0 && y < 0 )) neg = true;
		if ( x < 0 ) x = -x;
		if ( y < 0 ) y = -y;

		// Detect if in danger of overflow
		while ( ( max( x, y ) >= 1L << ( 63 - fracBits ) ) )
		{
			x >>= 1;
			y >>= 1;
			mask >>= 1;
			fracBits--;
		}

		long ix = x >> fracBits;		/* Get whole number */
		long iy = y >> fracBits;

		// Splits each operand into whole and fraction parts and sums the partial products so no
		// single product needs the full 128-bit result.
		long res = ( ix * iy << fracBits ) + (( ( x & mask ) * ( y & mask ) ) >> fracBits ) + (( ( x & ~mask ) * ( y & mask ) ) >> fracBits ) 
				+ (( ( x & mask ) * ( y & ~mask ) ) >> fracBits );

		// Shifts back up by the number of bits dropped so the result uses 24 fraction bits again.
		res = res << ( fractionBits - fracBits );
		// A negative magnitude means the product wrapped past the signed 64-bit range.
		if ( res < 0 ) throw new ArithmeticException( "Overflow" );
		return ( neg? -res : res );

	}

	/**
	 * The division of two fixed point numbers, producing a fixed point number result.
	 * 
	 * @param x
	 *            Fixed point numerator
	 * @param y
	 *            Fixed point denominator
	 * 
	 * @return The resulting, fixed point result
	 */
	public static long divide( long x, long y )
	{
		boolean neg = false;
		int fracBits = fractionBits;

		// Optimize for 1.0 divisor
		if ( y == one ) return x;

		// Optimize for wholes
		if (( y & fracMask ) == 0 ) return ( x / ( y >> fracBits ) );

		if (( x < 0 && y > 0 ) || ( x > 0 && y < 0 )) neg = true;
		if ( x < 0 ) x = -x;
		if ( y < 0 ) y = -y;

		while ( ( max( x, y ) >= 1L << ( 63 - fracBits ) ) )
		{
			x >>= 1;
			y >>= 1;
			fracBits--;
		}

		// Pre-shifting the numerator keeps the fraction bits in the quotient; the scaling loop
		// above keeps this shift from overflowing.
		x = (( x << fracBits ) / y ) << ( fractionBits - fracBits );

		return ( neg? -x : x );
	}
}
