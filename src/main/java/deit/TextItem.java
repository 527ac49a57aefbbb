/*
 * Text component that sizes itself from its font and padding and paints either one string or,
 * after wrapText, a list of lines, aligned left, centered or right. wrapText fills items and sets
 * wrapped. From then on paint and setHeight use the lines, and setStyle no longer resizes, so the
 * wrapped width survives a font change. paint draws in the item's own color or the theme text
 * color, then sets the engine viewport to the component bounds.
 */
package deit;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextItem extends Component
{
	/**
	 * Null until wrapText runs; when non-null it replaces text for drawing and for height.
	 */
	public Vector items = null;
    public String text = "";
    
    private boolean wrapped = false;
    
    /**
     * Any value other than 1 or 2 draws left aligned.
     */
    public int alignment = 0;
    
    /**
     * -1 means no own color, so paint falls back to Theme.textColor.
     */
    private int color = -1;
    
    public TextItem()
    {
        this.text = "";

        this.padding.copyFrom(Theme.padding);

        this.setHeight(0, 0);
        this.setWidth(0, 0);
    }
    
    public TextItem(String text)
    {
        this.text = text;

        this.padding.copyFrom(Theme.padding);

        this.setStyle(Theme.fontStyle);
        this.setHeight(0, 0);
        this.setWidth(0, 0);
    }

    public final void setStyle(TextFont tl)
    {
        this.style = tl;
        if (!this.wrapped)
        {
            this.setHeight(0, 0);
            this.setWidth(0, 0);
        }
    }

    public final void drawSelf(Graphics g)
    {
    	
    }

    public void paint(Graphics g)
    {
        this.resetClip();

        if (this.color != -1)
        {
            g.setColor(this.color);
        }
        else
        {
            g.setColor(Theme.textColor);
        }
        int offset;
        if (this.items == null)
        {
        	offset = this.left;
        	// 1 = centered, 2 = right aligned
        	if (this.alignment == 1)
        	{
        		// Example: left 10, width 100 and text 40 wide give 10 + 50 - 20 = 40; right
        		// alignment below gives 10 + 100 - 40 = 70.
        		offset = this.left + width / 2 - this.style.textWidth(this.text) / 2;
        	}
        	else if (this.alignment == 2)
        	{
        		offset = this.left + width - this.style.textWidth(this.text);
        	}
            this.style.drawText(g,this.text,offset,this.top);
        }
        else
        {
            // Lines are stacked one font height apart, starting at top, with no padding added.
            offset = this.top;
            for (int i = 0; i < items.size(); i++)
            {
            	String str = (String) items.elementAt(i);
            	int lineX = this.left;
            	if (this.alignment == 1)
            	{
            		lineX = this.left + width / 2 - this.style.textWidth(str) / 2;
            	}
            	else if (this.alignment == 2)
            	{
            		lineX = this.left + width - this.style.textWidth(str);
            	}
                this.style.drawText(g,str, lineX, offset);
                offset += this.style.getHeight();
            }
        }

        Engine.setViewport(this.bounds);
    }

    public void tick()
    {
    	
    }

    /**
     * With lines present, the height is font height times line count, with no padding; a single
     * line adds padding.width and padding.height. Max is applied before min, so a min larger than
     * the max wins; zero disables either bound.
     */
    public final void setHeight(int minDim, int maxDim)
    {
    	if (this.items == null)
        {
    		this.height = this.style.getHeight() + this.padding.width + this.padding.height;
        }
    	else
    	{
    		this.height = this.style.getHeight() * items.size();
    	}

        if (maxDim > 0 && this.height > maxDim) this.height = maxDim;
        if (minDim > 0 && this.height < minDim) this.height = minDim;
    }

    public final void setWidth(int minDim, int maxDim)
    {
        // Width always measures text, even after wrapping, and adds padding.x and padding.y; e.g.
        // text 40 wide with padding 2 and 2 gives 44, cut to 30 by a max of 30.
        this.width = this.style.textWidth(this.text) + this.padding.x + this.padding.y;

        if (maxDim > 0 && this.width > maxDim) this.width = maxDim;
        if (minDim > 0 && this.width < minDim) this.width = minDim;
    }
    
    
    /**
     * Greedy word wrap into items against maxDim less horizontal padding. Text with newlines is
     * split into lines first and each line is wrapped; lines without spaces are kept whole; text
     * with neither spaces nor newlines becomes one item. It sets width but not height, so
     * setHeight must run afterwards to size for the lines.
     */
    public void wrapText(int maxDim)
    {
    	this.width = maxDim;
    	
    	items = new Vector(); 
    	
    	int height = this.style.getHeight();
    	
    	// Carriage returns become spaces, so they never reach a stored line as raw characters.
    	this.text = this.text.replace('\r', ' ');
    	
    	if (this.text.indexOf(' ') != -1 ||
    	    this.text.indexOf('\n') != -1)
    	{
    		if (this.text.indexOf('\n') != -1)
    		{
    			
    			String token;

    			StringSplitter lines = new StringSplitter(this.text, '\n');
    			
    		    
    			while (lines.hasMoreElements())
    			{
    				token = (String)lines.nextElement();
    				
    				
    				if (token.indexOf(' ') == -1)
    				{
    					items.addElement(token);
    					
    					continue;
    				}
		                
		        	StringSplitter st = new StringSplitter(token, ' ');
		        	
		        	String s = (String) st.nextElement();
		        	
		        	while (st.hasMoreElements()) 
		        	{
		        	    String word = (String) st.nextElement();
		        	    
		        	    // A word joins the line only if the joined text is strictly narrower than
		        	    // the limit. E.g. with limit 50, "ab cd" at 40 fits, but "ab cd ef" at 60
		        	    // does not, so "ab cd" is stored and "ef" starts the next line. A single
		        	    // word wider than the limit still gets its own line.
		        	    if (this.style.textWidth(s + " " + word) < this.width - this.padding.x - this.padding.y)
		        	    {
		        	    	s += (" " + word);
		        	    }
		        	    else
		        	    {
		        	    	items.addElement(s);
		        	    	s = word;
		        	    }
		        	}
		        	// Stores the last partial line of this input line.
		        	items.addElement(s);
    				
    			}
    		}
    		else
    		{
    			StringSplitter st = new StringSplitter(this.text, ' ');
            	
            	String s = (String) st.nextElement();
            	
            	while (st.hasMoreElements())
            	{
            		String word = (String) st.nextElement();
            		
            		// Same fitting rule as for newline-separated text.
            		if (this.style.textWidth(s + " " + word) < this.width - this.padding.x - this.padding.y)
            		{
            			s += (" " + word);
            		}
            		else
            		{
            			this.items.addElement(s);
            			s = word;
            		}
            		
            	}
            	this.items.addElement(s);
    		}	
    	}
    	else
    	{
    		items.addElement(this.text);
    	}
    	
    	for (int i = 0; i < items.size(); i ++)
    	{
    		String line = (String) items.elementAt(i);
    		this.style.textWidth(line);
    	}
    	
    	// Marks the item so setStyle keeps the wrapped width.
    	this.wrapped = true;
    	return;
    	
    }
}
