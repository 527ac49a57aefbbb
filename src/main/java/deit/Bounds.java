/*
 * Plain rectangle: left/top position, width, height and a visibility flag that starts out visible.
 */
package deit;

public class Bounds 
{
	public int left;
	public int top;
	public int width;
	public int height;
	
	public boolean visible = true;
	
	public final void setPosition(int x, int y)
	{
		this.left = x;
		this.top = y;
	}
	
	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

}
