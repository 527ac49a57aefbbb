package deit;

import javax.microedition.lcdui.Graphics;

/**
 * A progress bar drawn in one of four styles; value is mapped linearly from the range [min, max]
 * to pixels.
 */
public final class ProgressBar extends Bounds
{
	// NOTE style is only set by the constructors.
	public int min;
	public int max;
	public int value;
	public int borderColor;
	public int fillColor;
	private int backColor;
	// There are the following styles of progress bar:
	// style = 0 - standard progess bar, fullfilled with fill color from left to right
	// overflow fill color is back color
	// style = 1 - the same as before plus border
	// style = 2 - border, fill color inside it scaled to width-3, height-3
	// style == 3 - just a fill color
	private byte style;
	private boolean dirty;

	public ProgressBar()
	{
		style = 2;
		dirty = false;
		min = 0;
		max = 100;
		value = 0;
		borderColor = 16777215;
		fillColor = 13684991;
		backColor = 16777215;
	}

	/**
	 * Every argument except totalWidth and y is replaced by a constant: style 1, x 9, height 3 and
	 * range 0 to 10.
	 */
	public ProgressBar( int x, int y, int totalWidth, int height, byte style, int min, int max, int value )
	{
		this.style = 1;
		dirty = false;
		borderColor = 16777215;
		fillColor = 13684991;
		backColor = 16777215;
		setPosition( 9, y );
		setSize( totalWidth, 3 );
		this.min = 0;
		this.max = 10;
		this.value = 0;
	}

	public final void paint( Graphics g )
	{
		if ( !visible )
		{
			System.out.println( "ProgressBar paint with bVisible == false" );
		}

		// Skips drawing when the bar lies wholly off screen.
		if ( left + width < 0 || left > Engine.screenWidth
				|| top + height < 0 || top > Engine.screenHeight )
		{
			return;
		}
		// Resets the clip to the whole screen, so any clip set by the caller is lost after
		// painting.
		g.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight );

		// draw
		switch ( style )
		{
			case 0: // No Border
			{
				 // Draw value from min to max
				int numPixels = ( value - min ) * width / ( max - min );
				// Draw background
				g.setColor( backColor );
				g.fillRect( left, top, width, height );
				// Draw value from min to max
				g.setColor( fillColor );
				g.fillRect( left, top, numPixels, height );
			}
			break;

			case 1:
			{
				// Draw border
				g.setColor( borderColor );
				g.drawLine( left + 1, top, left + width - 1, top );
				g.drawLine( left + 1, top + height, left + width - 1, top + height );
				g.drawLine( left, top + 1, left, top + height - 1 );
				g.drawLine( left + width, top + 1, left + width, top + height - 1 );
				// Draw background
				g.setColor( backColor );
				g.fillRect( left + 1, top + 1, width - 1, height - 1 );
				
				// Clamp value to the range
				if ( value <= min )
				{
					value = min;
				}
				if ( value >= max )
				{
					value = max;
				}
				
				// The fill spans width - 1 pixels inside the border; with a range of 0 to 10,
				// width 101 and value 5 it is 50 pixels.
				int numPixels = ( value - min ) * ( width - 1 ) / (( max - min ) == 0 ? 1 : ( max - min ) );
				// Draw value from min to max
				g.setColor( fillColor );
				g.fillRect( left + 1, top + 1, numPixels, height - 1 );
			}
			break;

			case 2:
			{
				// Draw border
				g.setColor( borderColor );
				g.drawRect( left, top, width, height );
				
				// Style 2 does not clamp, so a value outside the range gives a fill wider than the
				// bar or negative.
				int numPixels = ( value - min ) * ( width - 3 ) / (( max - min ) == 0 ? 1 : ( max - min ) );
				// Draw value from min to max
				g.setColor( fillColor );
				g.fillRect( left + 2, top + 2, numPixels, height - 3 );
			}
			break;
			
			case 3:
			{
				// Draw just a fill color
				// Clamp value to the range
				if ( value <= min )
				{
					value = min;
				}
				if ( value >= max )
				{
					value = max;
				}
				
				int numPixels = ( value - min ) * ( width - 1 ) / (( max - min ) == 0 ? 1 : ( max - min ) );
				// Draw value from min to max
				g.setColor( fillColor );
				g.fillRect( left, top, numPixels, height );
			}
			break;
		}
	}
}
