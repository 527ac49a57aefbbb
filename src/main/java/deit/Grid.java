/*
 * Collects rows of components added through addRow and turns them into a rectangular array for
 * layout. buildGrid first records the tallest cell height for each row and the widest cell width
 * for each column. It then sizes the array by those counts and fills it through getCell, which
 * yields null wherever a row is shorter than the widest row.
 */
package deit;

import java.util.Vector;

public final class Grid
{
	/**
	 * Rows in the order addRow created them; each ComponentRow keeps its cells in its items
	 * vector.
	 */
	private Vector rows = new Vector();
	/**
	 * Per-row and per-column maxima as Integer objects; they are fields, so they persist and only
	 * grow across buildGrid calls.
	 */
	private Vector rowHeights = new Vector();
	private Vector columnWidths = new Vector();
	
	public final ComponentRow addRow()
	{
		ComponentRow r = new ComponentRow(this);
		
		this.rows.addElement(r);
		
		return r;
	}

	private Component getCell(int r, int c)
	{
		Component cell = null;
		
		// Out-of-range positions give null instead of throwing, so a short row pads the grid with
		// nulls.
		if (r < this.rows.size() && c < ((ComponentRow)this.rows.elementAt(r)).items.size())
		{
			cell = (Component)((ComponentRow)this.rows.elementAt(r)).items.elementAt(c);
		}
		
		return cell;
	}
	
	private static final int elementAsInt(Vector v, int i)
	{
		return ((Integer)v.elementAt(i)).intValue();
	}
	
	public final Component[][] buildGrid()
	{
		for (int r = 0; r < this.rows.size(); r++)
		{
			ComponentRow row = (ComponentRow)this.rows.elementAt(r);
			// Every row gets its height entry, so an empty row keeps the later rows at their index.
			if (r >= this.rowHeights.size())
			{
				this.rowHeights.addElement(new Integer(0));
			}
			for (int c = 0; c < row.items.size(); c++)
			{
				Component cell = this.getCell(r, c);
				
				// The first pass tracks the cell height for the row-height maximum.
				int size = cell.height;
				if (r >= this.rowHeights.size())
				{
					this.rowHeights.addElement(new Integer(size));
				}
				else
				{
					if (elementAsInt(this.rowHeights, r) < size)
					{
						this.rowHeights.setElementAt(new Integer(size), r);
					}
				}
				size = cell.width;
				if (c >= this.columnWidths.size())
				{
					this.columnWidths.addElement(new Integer(size));
				}
				else
				{
					if (elementAsInt(this.columnWidths, c) < size)
					{
						this.columnWidths.setElementAt(new Integer(size), c);
					}
				}
			}
		}
		
		// Example: rows holding 2 and 3 items give a 2 by 3 array whose cell [0][2] is null.
		Component[][] cells = new Component[this.rowHeights.size()][this.columnWidths.size()];
		
		for (int r = 0; r < this.rowHeights.size(); r++)
		{
			for (int c = 0; c < this.columnWidths.size(); c++)
			{
				cells[r][c] = getCell(r, c);
			}
		}
		
		return cells;
	}
}
