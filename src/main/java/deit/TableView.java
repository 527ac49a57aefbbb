/*
 * A scrolling grid widget that arranges a two-dimensional array of Components, with optional
 * header rows, left-side cells, alternating row fills, grid lines and scrollbars. layout()
 * measures every cell into rowHeights and colWidths, then updateScrollbars, updateRowOffsets and
 * updateColOffsets derive the cumulative offsets that both tick and paint read. tick() moves the
 * selection on arrow keys, skipping rows and columns marked with markRowSelected/markColSelected,
 * eases viewX/viewY toward the target offsets and adjusts scrollX/scrollY to keep the selected
 * cell in view. paint draws fills, the selection, grid lines, headers and scrollbars, then
 * unpressed cells and finally pressed cells on top. setCells must run before selection, tick or
 * paint, since those index the offset arrays that layout builds.
 */
package deit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TableView extends Component {

	private Component[] rowHeaders = null;
	private int rowHeaderHeight = 0;
	private Component[] colHeaders = null;
	private int colHeaderHeight = 0;

	private boolean rowsWrapDefault = true;
	private boolean colsWrapDefault = true;

	private boolean showVScrollbar = false;
	private boolean showHScrollbar = false;
	private int scrollbarSize = 4;
	private int totalRowHeight = 0;
	private int totalColWidth = 0;
	/**
	 * updateScrollbars recomputes both track lengths from height and width; this starting value
	 * only reflects the inherited savedH at construction.
	 */
	private int vTrackLength = savedH - scrollbarSize + 1;
	private int hTrackLength = savedW - scrollbarSize + 1;

	/**
	 * Assigning this directly skips layout, so the size and offset arrays keep describing the old
	 * cells until setCells or layout runs.
	 */
	public Component[][] cells = new Component[0][0]; // row, column
	/**
	 * Holds one more entry than there are rows: entry i is the summed height of the rows before i,
	 * and the last entry is the total content height.
	 */
	private int[] rowOffsets = new int[0];
	private int[] colOffsets = new int[0];
	private int[] rowHeights = new int[0];
	private int[] colWidths = new int[0];
	/**
	 * One per row; enabled false makes moveUp, moveDown and selectRow step past that row.
	 */
	private ListState[] rowStates = new ListState[0];
	/**
	 * True marks a row or column to skip; rowEnabled is kept across layouts and rowStates are
	 * rebuilt from it, while colEnabled is read directly by horizontal navigation.
	 */
	private boolean[] rowEnabled = null;
	private boolean[] colEnabled = null;

	public boolean drawSelectionFill = false;

	public boolean dirty = false;
	/**
	 * When true, tick eases the view toward the new target instead of jumping to it, except right
	 * after a wrap.
	 */
	public boolean keepCursorPosition = true;

	public boolean selectionEnabled = true;
	/**
	 * Set by the move methods when they wrap past an edge; tick then snaps the view and clears it.
	 */
	private boolean wrapped = false;
	private boolean laidOut = false;
	public int selectedRow = 0;
	public int selectedColumn = 0;
	/**
	 * viewX/viewY are the selection's drawn offsets inside the content, easing toward
	 * targetX/targetY; scrollX/scrollY are zero or negative, and offset plus scroll gives the
	 * on-screen position.
	 */
	private int viewY = 0;
	private int viewX = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	/**
	 * paint picks the colour from the index of the row's end offset, so the first row (i = 1) uses
	 * oddRowColor.
	 */
	private int evenRowColor = 0xffffff;
	private int oddRowColor = 0xf5f4f2;

	public boolean drawRowLines = true;
	public boolean drawColLines = true;
	public boolean drawOuterBorder = true;

	/**
	 * Stay true while the view is still easing; tick keeps scrolling and dropping keys until both
	 * are false, then presses the selected cell.
	 */
	private boolean rowChanged = false;
	private boolean colChanged = false;
	private int targetY = 0;
	private int targetX = 0;

	/**
	 * wrapRows lets moveLeft and moveRight wrap around a row; wrapCols lets moveUp and moveDown
	 * wrap around the rows.
	 */
	boolean wrapRows = false, wrapCols = false;
	// -1 means no cursor tile; the selection is filled instead
	private int cursorStyle = -1;
	private boolean cursorHidden = true;

	/**
	 * Copy of padding taken on the first layout; every later layout restores padding from it
	 * before adding header sizes, so repeated layouts do not add insets twice.
	 */
	private Rect headerBounds = null;
	/**
	 * Scratch rectangle used to save and restore Engine.viewport around header and scrollbar
	 * drawing.
	 */
	private Rect clipState = new Rect();

	/**
	 * setStyle runs before laidOut is set, so here it only stores the style without laying
	 * anything out.
	 */
	public TableView() {
		keepCursorPosition = Theme.isLargeScreen();
		setStyle(Theme.fontStyle);
	}

	public TableView(Component[][] cells0) {
		keepCursorPosition = Theme.isLargeScreen();
		setStyle(Theme.fontStyle);
		setCells(cells0);
	}

	public TableView(Component bounds) {
		super(bounds);
		keepCursorPosition = Theme.isLargeScreen();
		setStyle(Theme.fontStyle);
	}

	/**
	 * Follows rowHeights, which layout sizes to cells.length; it is 0 until cells are set.
	 */
	public final int getRowCount() {
		if (rowHeights != null) {
			return rowHeights.length;
		} else {
			return 0;
		}
	}

	/**
	 * Before layout the arrays are empty, so any row is out of range and ignored; afterwards the
	 * mark takes effect at once through rowStates and survives relayouts through rowEnabled.
	 */
	public final void markRowSelected(int row) {
		if (row >= 0 && row < rowHeights.length) {
			rowEnabled[row] = true;
			rowStates[row].enabled = false;
		}
	}

	/**
	 * Only moveLeft, moveRight and selectColumn consult colEnabled; out-of-range columns are
	 * ignored.
	 */
	public final void markColSelected(int col) {
		if (col >= 0 && col < colWidths.length) {
			colEnabled[col] = true;
		}
	}

	/**
	 * Each string becomes a TextItem at its natural size, and the tallest one sets
	 * rowHeaderHeight, which layout adds to the top inset. Headers sit above the grid, one per
	 * column, and layout reads rowHeaders[c] for every column, so the array needs at least one
	 * entry per column.
	 */
	public final void setRowHeaders(String[] rowHeaders0) {
		rowHeaderHeight = 0;
		rowHeaders = new Component[rowHeaders0.length];
		for (int i = 0; i < rowHeaders0.length; i++) {
			rowHeaders[i] = new TextItem(rowHeaders0[i]);
			rowHeaders[i].setStyle(style);
			rowHeaders[i].setHeight(0, 0);
			rowHeaders[i].setWidth(0, 0);
			rowHeaders[i].parent = this;
			if (rowHeaders[i].height > rowHeaderHeight) {
				rowHeaderHeight = rowHeaders[i].height;
			}
		}
	}

	/**
	 * leftWidth becomes the widest entry and layout adds it to the left inset; layout reads
	 * leftCells[r] for every row, so one entry per row is needed.
	 */
	public final void setLeftCellStrings(String[] leftCells0) {
		leftWidth = 0;
		leftCells = new Component[leftCells0.length];
		for (int i = 0; i < leftCells0.length; i++) {
			leftCells[i] = new TextItem(leftCells0[i]);
			leftCells[i].setStyle(style);
			leftCells[i].setHeight(0, 0);
			leftCells[i].setWidth(0, 0);
			leftCells[i].parent = this;
			if (leftCells[i].width > leftWidth) {
				leftWidth = leftCells[i].width;
			}
		}
	}

	/**
	 * Null entries are replaced with empty TextItems in the caller's array as well.
	 * colHeaderHeight becomes the tallest header and layout adds it to the bottom inset, since
	 * paint draws these below the grid.
	 */
	public final void setColHeaders(Component[] colHeaders0) {
		colHeaderHeight = 0;
		colHeaders = new Component[colHeaders0.length];
		for (int i = 0; i < colHeaders0.length; i++) {
			if (colHeaders0[i] == null) {
				colHeaders0[i] = new TextItem("");
			}
			colHeaders[i] = colHeaders0[i];
			colHeaders[i].setStyle(style);
			colHeaders[i].setHeight(0, 0);
			colHeaders[i].setWidth(0, 0);
			colHeaders[i].parent = this;
			if (colHeaders[i].height > colHeaderHeight) {
				colHeaderHeight = colHeaders[i].height;
			}
		}
	}

	/**
	 * When true, updateScrollbars may show a vertical scrollbar once the rows overflow.
	 */
	public final void setRowsFixed(boolean fixed) {
		rowsWrapDefault = fixed;
	}

	public final void setColsFixed(boolean fixed) {
		colsWrapDefault = fixed;
	}

	/**
	 * Null or empty input is ignored and the previous cells stay. The column count is taken from
	 * the first row, and layout reads that many columns from every row.
	 */
	public final void setCells(Component[][] cells0) {
		if (cells0 == null || cells0.length == 0) {
			return;
		}
		cells = cells0;
		// A selection past the new cells starts again at the first cell.
		if (selectedRow >= cells.length || selectedColumn >= cells[0].length) {
			selectedRow = 0;
			selectedColumn = 0;
		}
		layout();
	}

	/**
	 * selectRow and selectColumn may step off the first row or column if it is marked to skip.
	 */
	public final void resetPosition() {
		selectRow(0);
		selectColumn(0);
		scrollX = 0;
		scrollY = 0;
		layout();
	}

	/**
	 * Splits the total evenly by integer division: 100 over 3 rows gives 33 each, and the
	 * remainder is dropped. With no rows the division throws ArithmeticException.
	 */
	public final void setRowHeight(int rowHeight) {
		int heightPerRow = rowHeight / rowHeights.length;
		height = rowHeight + 2;
		for (int i = 0; i < cells.length; i++) {
			rowHeights[i] = heightPerRow;
		}
		updateRowOffsets();
	}

	public final void layout() {
		showVScrollbar = false;
		showHScrollbar = false;
		if (headerBounds == null) {
			headerBounds = new Rect(padding);
		} else {
			padding.copyFrom(headerBounds);
		}
		// From here padding fields serve as insets: width is the top inset, height the bottom, x
		// the left and y the right, and the rest of the class reads them that way.
		if (rowHeaders != null) {
			padding.width = headerBounds.width + rowHeaderHeight;
		}
		if (colHeaders != null) {
			padding.height = headerBounds.height + colHeaderHeight;
		}
		if (leftCells != null) {
			padding.x = headerBounds.x + leftWidth;
		}

		int r, c;
		Component c0;

		// Every cell is reset to unpressed and fixed and measured only if it has no size yet; the
		// table itself presses the selected cell through focusCell.
		for (r = 0; r < cells.length; r++) {
			for (c = 0; c < cells[r].length; c++) {
				c0 = cells[r][c];
				if (c0 != null) {
					c0.parent = this;
					c0.setStyle(style);
					c0.setPosition(0, 0);
					if (c0.height == 0) {
						c0.setHeight(0, 0);
					}
					if (c0.width == 0) {
						c0.setWidth(0, 0);
					}
					c0.enabled = false;
					c0.fixed = true;
					c0.pressed = false;
				}
			}
		}

		rowHeights = new int[cells.length];
		colWidths = new int[cells[0].length];
		// Marks in rowEnabled and colEnabled survive a relayout when the count is unchanged.
		// rowStates are always rebuilt, with the marked rows disabled again.
		if (rowEnabled == null || rowEnabled.length != rowHeights.length) {
			rowEnabled = new boolean[rowHeights.length];
		}
		if (colEnabled == null || colEnabled.length != colWidths.length) {
			colEnabled = new boolean[colWidths.length];
		}
		rowStates = new ListState[rowHeights.length];
		for (int i = 0; i < rowStates.length; i++) {
			rowStates[i] = new ListState(this);
			rowStates[i].enabled = !rowEnabled[i];
		}
		// A row is as tall as its tallest cell or left cell, plus one pixel for its grid line:
		// cells 12 and 15 high with lines on give 16.
		for (r = 0; r < cells.length; r++) {
			rowHeights[r] = 0;

			if (leftCells != null) {
				rowHeights[r] = leftCells[r].height;
			}

			for (c = 0; c < cells[r].length; c++) {
				c0 = cells[r][c];
				if (c0 != null) {
					if (c0.height > rowHeights[r]) {
						rowHeights[r] = c0.height;
					}
				}
			}
			rowHeights[r] += drawRowLines ? 1 : 0;
		}
		// A column is as wide as its widest cell, row header or column header, plus one pixel for
		// the column line.
		for (c = 0; c < cells[0].length; c++) {
			colWidths[c] = 0;
			if (rowHeaders != null) {
				colWidths[c] = rowHeaders[c].width;
			}
			if (colHeaders != null && colHeaders[c].width > colWidths[c]) {
				colWidths[c] = colHeaders[c].width;
			}
			for (r = 0; r < rowHeights.length; r++) {
				c0 = cells[r][c];
				if (c0 != null) {
					if (c0.width > colWidths[c]) {
						colWidths[c] = c0.width;
					}
				}
			}
			colWidths[c] += drawColLines ? 1 : 0;
		}
		// Row offsets must be built before column offsets, because updateColOffsets also reads
		// rowOffsets[selectedRow].
		updateScrollbars();
		updateRowOffsets();
		updateColOffsets();
		laidOut = true;
	}

	/**
	 * First removes any scrollbar inset from the previous call, so the overflow tests start from
	 * the bare insets. Adding a horizontal bar grows the bottom inset and can cause vertical
	 * overflow: height 100, top inset 10 and rows totalling 90 fit, but a horizontal bar leaves
	 * 86, so the vertical bar appears too.
	 */
	private void updateScrollbars() {
		if (showVScrollbar) {
			showVScrollbar = false;
			padding.y -= scrollbarSize;
		}
		if (showHScrollbar) {
			showHScrollbar = false;
			padding.height -= scrollbarSize;
		}

		totalRowHeight = 0;
		for (int i = 0; i < rowHeights.length; i++) {
			totalRowHeight += rowHeights[i];
		}
		totalColWidth = 0;
		for (int i = 0; i < colWidths.length; i++) {
			totalColWidth += colWidths[i];
		}
		if (rowsWrapDefault) {
			if (totalRowHeight > height - (padding.width + padding.height)) {
				showVScrollbar = true;
				padding.y += scrollbarSize;
			}
		}
		if (colsWrapDefault) {
			if (totalColWidth > width - (padding.y + padding.x)) {
				showHScrollbar = true;
				padding.height += scrollbarSize;
				if (!showVScrollbar && rowsWrapDefault) {
					if (totalRowHeight > height - (padding.width + padding.height)) {
						showVScrollbar = true;
						padding.y += scrollbarSize;
					}
				}
			}
		}

		// Each track is shortened by scrollbarSize - 1 so the two bars do not overlap at the
		// corner, and runs full length when the other bar is hidden.
		vTrackLength = height - scrollbarSize + 1;
		hTrackLength = width - scrollbarSize + 1;
		if (!showVScrollbar) {
			hTrackLength = width;
		}
		if (!showHScrollbar) {
			vTrackLength = height;
		}
	}

	/**
	 * Besides the prefix sums, this snaps both view and target to the selected cell, cancelling
	 * any easing in progress.
	 */
	private void updateColOffsets() {
		colOffsets = new int[colWidths.length + 1];
		colOffsets[0] = 0;
		for (int i = 1; i < colOffsets.length; i++) {
			colOffsets[i] = colOffsets[i - 1] + colWidths[i - 1];
		}
		clampLastColumn();
		viewX = colOffsets[selectedColumn];
		targetX = viewX;
		viewY = rowOffsets[selectedRow];
		targetY = viewY;
	}

	/**
	 * Prefix sums: heights 16, 16 and 20 give offsets 0, 16, 32 and 52.
	 */
	private void updateRowOffsets() {
		rowOffsets = new int[rowHeights.length + 1];
		rowOffsets[0] = 0;
		for (int i = 1; i < rowOffsets.length; i++) {
			rowOffsets[i] = rowOffsets[i - 1] + rowHeights[i - 1];
		}
	}

	/**
	 * Recomputing the offsets also runs clampLastColumn, which may widen the last column again.
	 */
	private void setColWidth(int col, int w) {
		if (col >= 0 && col < colWidths.length) {
			colWidths[col] = w;
			updateColOffsets();
		}
	}

	/**
	 * Measures each cell at its natural width, counting the row header but not the column header,
	 * then forces every cell in the column to the resulting width and rechecks the scrollbars.
	 */
	public final void autoSizeColumn(int col) {
		int colWidth = 0;
		if (rowHeaders != null) {
			colWidth = rowHeaders[col].width;
		}
		for (int r = 0; r < cells.length; r++) {
			Component c0 = cells[r][col];
			if (c0 != null) {
				c0.setWidth(0, 0);
				if (c0.width > colWidth) {
					colWidth = c0.width;
				}
			}
		}
		setColWidth(col, colWidth + (drawColLines ? 1 : 0));
		alignColumnWidths(col);
		updateScrollbars();
	}

	/**
	 * Same measurement as autoSizeColumn, but cells are only capped at the column width, not
	 * stretched to it.
	 */
	public final void autoSizeColumnAligned(int col) {
		int colWidth = 0;
		if (rowHeaders != null) {
			colWidth = rowHeaders[col].width;
		}
		for (int r = 0; r < cells.length; r++) {
			Component c0 = cells[r][col];
			if (c0 != null) {
				c0.setWidth(0, 0);
				if (c0.width > colWidth) {
					colWidth = c0.width;
				}
			}
		}
		setColWidth(col, colWidth + (drawColLines ? 1 : 0));
		for (int r = 0; r < cells.length; r++) {
			Component c0 = cells[r][col];
			if (c0 != null) {
				c0.setWidth(0, colWidths[col]);
			}
		}
		updateScrollbars();
	}

	public final void setRowWrap(boolean wrap) {
		wrapRows = wrap;
	}

	public final void setColWrap(boolean wrap) {
		wrapCols = wrap;
	}

	/**
	 * No bounds check. A skipped row moves the selection down from row 0 and up otherwise; the
	 * move methods keep the selection where it was if they find no usable row. rowChanged makes
	 * the next tick bring the row into view and press its cell.
	 */
	public final void selectRow(int row) {
		selectedRow = row;
		if (!rowStates[selectedRow].enabled) {
			if (row == 0) {
				moveDown();
			} else {
				moveUp();
			}
		}
		rowChanged = true;
		targetY = rowOffsets[selectedRow];
		viewY = rowOffsets[selectedRow];
	}

	/**
	 * Like selectRow, but colChanged is not set, so horizontal scrolling waits for the next
	 * change.
	 */
	public final void selectColumn(int col) {
		selectedColumn = col;
		if (colEnabled[selectedColumn]) {
			if (col == 0) {
				moveRight();
			} else {
				moveLeft();
			}
		}
		targetX = colOffsets[selectedColumn];
		viewX = colOffsets[selectedColumn];
	}

	/**
	 * Stretches the last column when the content is narrower than the inner width: width 120 with
	 * insets 0 and 4 and columns totalling 100 pushes the last offset to 116, growing that column
	 * by 16.
	 */
	private void clampLastColumn() {
		if (colOffsets[colOffsets.length - 1] < width - padding.x - padding.y) {
			colOffsets[colOffsets.length - 1] = width - padding.x - padding.y;
			colWidths[colWidths.length - 1] = colOffsets[colOffsets.length - 1] - colOffsets[colOffsets.length - 2];
		}
	}

	/**
	 * Equal minimum and maximum force every cell in the column to exactly the column width.
	 */
	public final void alignColumnWidths(int col) {
		for (int r = 0; r < cells.length; r++) {
			Component c0 = cells[r][col];
			if (c0 != null) {
				c0.setWidth(colWidths[col], colWidths[col]);
			}
		}
	}

	/**
	 * Only cells get the new style here; headers and left cells keep the style they were given
	 * when set. Once laid out, the table is relaid out, sized to the screen less 4 pixels in each
	 * direction, and the view is snapped to the selection.
	 */
	public final void setStyle(TextFont textStyle) {
		super.setStyle(textStyle);
		int r, c;
		Component c0;
		for (r = 0; r < cells.length; r++) {
			for (c = 0; c < cells[r].length; c++) {
				if (cells[r][c] != null) {
					c0 = cells[r][c];
					c0.setStyle(textStyle);
				}
			}
		}
		if (laidOut) {
			layout();
			setHeight(0, Engine.screenHeight - 4);
			setWidth(0, Engine.screenWidth - 4);
			viewX = colOffsets[selectedColumn];
			viewY = rowOffsets[selectedRow];
			targetX = viewX;
			targetY = viewY;
		}
	}

	/**
	 * Returns whether the selection moved. At the left edge it wraps to the last column when
	 * wrapRows is set, otherwise it stays put and returns false. A skipped column is passed over
	 * by recursion, and if that recursion fails the column from before this step is restored.
	 */
	private boolean moveLeft() {
		selectedColumn--;
		if (selectedColumn < 0) {
			if (wrapRows) {
				selectedColumn = (colWidths != null ? colWidths.length : 0) - 1;
				wrapped = true;
			} else {
				selectedColumn++;
				return false;
			}
		}

		if (colEnabled[selectedColumn]) {
			int prev = selectedColumn + 1;
			if (!moveLeft()) {
				selectedColumn = prev;
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * The right edge is the length of the selected row rather than colWidths.
	 */
	private boolean moveRight() {
		selectedColumn++;
		if (selectedColumn >= cells[selectedRow].length) {
			if (wrapRows) {
				selectedColumn = 0;
				wrapped = true;
			} else {
				selectedColumn--;
				return false;
			}
		}

		if (colEnabled[selectedColumn]) {
			int prev = selectedColumn - 1;
			if (!moveRight()) {
				selectedColumn = prev;
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Mirrors moveRight for rows, with wrapCols allowing a wrap to row 0 and rowStates marking
	 * rows to skip.
	 */
	private boolean moveDown() {
		selectedRow++;
		if (selectedRow >= cells.length) {
			if (wrapCols) {
				selectedRow = 0;
				wrapped = true;
			} else {
				selectedRow--;
				return false;
			}
		}

		if (!rowStates[selectedRow].enabled) {
			int prev = selectedRow - 1;
			if (!moveDown()) {
				selectedRow = prev;
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Mirrors moveDown upward, wrapping to the last row when wrapCols is set.
	 */
	private boolean moveUp() {
		selectedRow--;
		if (selectedRow < 0) {
			if (wrapCols) {
				selectedRow = getRowCount() - 1;
				wrapped = true;
			} else {
				selectedRow++;
				return false;
			}
		}

		if (!rowStates[selectedRow].enabled) {
			int prev = selectedRow + 1;
			if (!moveUp()) {
				selectedRow = prev;
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Only pressed cells are ticked, which is normally just the selected one.
	 */
	public final void tick() {
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c] != null) {
					if (cells[r][c].isPressed()) {
						cells[r][c].tick();
					}
				}
			}
		}
		// The old position is captured first so blurCell releases the cell that was selected
		// before any key moved it.
		int row = selectedRow;
		int col = selectedColumn;

		// Each key counts only if the move succeeds, and releasing it makes one press move a
		// single step.
		if (Engine.isKeyDown(Canvas.DOWN) && moveDown()) {
			blurCell(row, col);
			rowChanged = true;
			targetY = rowOffsets[selectedRow];
			if (!keepCursorPosition || wrapped) {
				viewY = targetY;
				wrapped = false;
			}
			Engine.releaseKey(Canvas.DOWN);
		}
		if (Engine.isKeyDown(Canvas.UP) && moveUp()) {
			blurCell(row, col);
			rowChanged = true;
			targetY = rowOffsets[selectedRow];
			if (!keepCursorPosition || wrapped) {
				viewY = targetY;
				wrapped = false;
			}
			Engine.releaseKey(Canvas.UP);
		}

		if (Engine.isKeyDown(Canvas.LEFT) && moveLeft()) {
			blurCell(row, col);
			colChanged = true;
			targetX = colOffsets[selectedColumn];
			if (!keepCursorPosition || wrapped) {
				viewX = targetX;
				wrapped = false;
			}
			Engine.releaseKey(Canvas.LEFT);
		}

		if (Engine.isKeyDown(Canvas.RIGHT) && moveRight()) {
			blurCell(row, col);
			colChanged = true;
			targetX = colOffsets[selectedColumn];
			if (!keepCursorPosition || wrapped) {
				viewX = targetX;
				wrapped = false;
			}
			Engine.releaseKey(Canvas.RIGHT);
		}
		// While the view is still easing, all keys are cleared every tick, so presses made during
		// the animation are dropped.
		if (rowChanged || colChanged) {
			Engine.clearKeys();
		}

		// Engine.approach gives the next view value; once it equals the target, that axis is
		// settled.
		if (rowChanged || colChanged) {
			viewY = Engine.approach(viewY, targetY);
			if (viewY == targetY) {
				rowChanged = false;
			}
			viewX = Engine.approach(viewX, targetX);
			if (viewX == targetX) {
				colChanged = false;
			}
			// The new cell is pressed only after both axes settle.
			if (!colChanged && !rowChanged) {
				focusCell(selectedRow, selectedColumn);
			}

			// amt is the selected row's top relative to the visible area. A row above the top
			// scrolls into view by that amount. A row that fits but whose bottom passes the usable
			// height scrolls up by the overflow: usable 80, amt 70 and row height 16 lower scrollY
			// by 6. If that would lift the row above the top, or the row is taller than the table,
			// the row is aligned to the top instead.
			int amt;
			if ((amt = viewY + scrollY) < 0) {
				scrollY -= amt;
			} else if (rowHeights[selectedRow] <= height) {
				if (amt + rowHeights[selectedRow] > height - padding.width - padding.height) {
					int newScroll = scrollY - (amt + rowHeights[selectedRow] - (height - padding.width - padding.height));
					if (viewY + newScroll >= 0) {
						scrollY = newScroll;
					} else {
						scrollY = -rowOffsets[selectedRow];
						viewY = rowOffsets[selectedRow];
					}
				}
			} else {
				scrollY = -rowOffsets[selectedRow];
				viewY = rowOffsets[selectedRow];
			}

			// Same rules horizontally, with the usable width being width minus the left and right
			// insets.
			if ((amt = viewX + scrollX) < 0) {
				scrollX -= amt;
			} else if (colWidths[selectedColumn] <= width - padding.x - padding.y) {
				if (amt + colWidths[selectedColumn] > width - padding.x - padding.y) {
					int newScroll = scrollX - (amt + colWidths[selectedColumn] - (width - padding.x - padding.y));
					if (viewX + newScroll >= 0) {
						scrollX = newScroll;
					} else {
						scrollX = -colOffsets[selectedColumn];
						viewX = colOffsets[selectedColumn];
					}
				}
			} else {
				scrollX = -colOffsets[selectedColumn];
				viewX = colOffsets[selectedColumn];
			}
		}
	}

	private void focusCell(int row, int col) {
		if (cells[row][col] != null) {
			cells[row][col].press();
		}
	}

	private void blurCell(int row, int col) {
		if (cells[row][col] != null) {
			cells[row][col].release();
		}
	}

	/**
	 * Unfixed tables fill their background; enabled ones get a border, in the focus colour while
	 * pressed.
	 */
	public final void drawSelf(Graphics g) {
		Engine.clipToViewport(g);

		if (!fixed) {
			g.setColor(Theme.colorBackground);
			Engine.fillPanel(g, left, top, width, height);
		}

		if (enabled) {
			if (isPressed()) {
				g.setColor(Theme.focusColor);
			} else {
				g.setColor(Theme.borderColor);
			}
			Engine.drawBorder(g, left, top, width, height);
		}
	}

	/**
	 * One per row, drawn in a strip leftWidth wide to the left of the grid; set by
	 * setLeftCellStrings.
	 */
	public Component[] leftCells = null;
	public int leftWidth;

	public final void paint(Graphics g) {
		int y, x;
		// y tracks the top of row i - 1. Rows ending at or above the top are skipped, the loop
		// stops at the first row starting below the bottom, and fills reach leftWidth further left
		// to cover the left cells.
		if (drawOuterBorder) {
			x = 0;
			if (leftCells != null) {
				x = leftWidth;
			}
			y = top + scrollY;
			for (int i = 1; i < rowOffsets.length; i++) {
				int y2 = top + rowOffsets[i] + scrollY;
				if (y2 <= top) {
					y = y2;
				} else {
					if (y >= top + height) {
						break;
					}
					if (i % 2 == 0) {
						g.setColor(evenRowColor);
					} else {
						g.setColor(oddRowColor);
					}
					Engine.fillPanel(g, left - x, y, width + x, y2 - y);
					y = y2;
				}
			}
		}
		// With cursorStyle -1 the selection is filled: either the whole row from scrollX, or just
		// the selected cell, inset one pixel past each grid line and no wider than the table.
		if (isPressed() && cells.length > 0 && selectionEnabled) {
			if (cursorStyle == -1) {
				if (drawSelectionFill) {
					int space0 = drawRowLines ? 1 : 0;
					g.setColor(Theme.selectionColor);
					Engine.fillPanel(g, left + scrollX, top + viewY + scrollY + space0, width - scrollX, rowHeights[selectedRow] - space0);
				} else {
					int space0 = drawRowLines ? 1 : 0;
					int space1 = drawColLines ? 1 : 0;
					int w = colWidths[selectedColumn];
					if (w > width) {
						w = width;
					}
					g.setColor(Theme.selectionColor);
					Engine.fillPanel(g, space1 + left + scrollX + viewX, space0 + top + scrollY + viewY, w - space1, rowHeights[selectedRow] - space0);
				}
			} else if (!cursorHidden) {
				paintCursor(g);
			}
		}

		Engine.clipToViewport(g);

		// Lines are drawn only for boundaries strictly below the top and above the bottom.
		if (drawRowLines) {
			g.setColor(Theme.gridColor);
			for (int i = 1; i < rowOffsets.length; i++) {
				if ((y = top + rowOffsets[i] + scrollY) > top) {
					if (y >= top + height) {
						break;
					}
					g.drawLine(savedX + headerBounds.x, y, left + width, y);
				}
			}
		}
		if (drawColLines) {
			g.setColor(Theme.gridColor);
			for (int i = 1; i < colOffsets.length; i++) {
				if ((x = left + colOffsets[i] + scrollX) > left) {
					if (x >= left + width) {
						break;
					}
					g.drawLine(x, savedY + headerBounds.width, x, top + height);
				}
			}
		}

		// paint headers first, so cells can be drawn on top of the headers
		int i;

		// Headers lie outside the table's area, so the viewport is saved and the clip reset before
		// drawing them, then restored.
		clipState.copyFrom(Engine.viewport);
		Engine.resetClip(g);
		// Row headers sit above the grid, one per column, following colOffsets and the horizontal
		// scroll; only those overlapping the visible width are rendered, with the inherited clip
		// shifted up by rowHeaderHeight around each render.
		if (rowHeaders != null) {
			for (i = 0; i < rowHeaders.length; i++) {
				x = left + colOffsets[i] + scrollX;
				y = top - rowHeaderHeight;
				if (rowHeaders[i] == null) {
					continue;
				}
				if (x < left + width && x + colWidths[i] > left) {
					clip.y -= rowHeaderHeight;
					rowHeaders[i].render(g, x, y);
					clip.y += rowHeaderHeight;
				}
			}
			Engine.resetClip(g);
			g.setColor(0x000000);
			g.drawLine(left - leftWidth, top - 1, left + width, top - 1);
		}

		// Left cells follow the vertical scroll and are rendered only when their row overlaps the
		// visible height.
		if (leftCells != null) {
			for (i = 0; i < leftCells.length; i++) {
				x = left - leftWidth;
				y = top + rowOffsets[i] + scrollY;
				if (leftCells[i] == null) {
					continue;
				}
				if (y < top + height && y + rowHeights[i] > top) {
					clip.x -= leftWidth;
					leftCells[i].render(g, x, y);
					clip.x += leftWidth;
				}
			}
			Engine.resetClip(g);
			g.setColor(0x000000);
			g.drawLine(left - 1, top - rowHeaderHeight, left - 1, top + height);
		}
		Engine.setViewport(clipState);

		clipState.copyFrom(Engine.viewport);
		Engine.resetClip(g);
		// Column headers are drawn below the grid at top + height, following the horizontal
		// scroll.
		if (colHeaders != null) {
			for (i = 0; i < colHeaders.length; i++) {
				x = left + colOffsets[i] + scrollX;
				y = top + height;
				if (colHeaders[i] == null) {
					continue;
				}
				if (x < left + width && x + colWidths[i] > left) {
					clip.height += colHeaderHeight;
					colHeaders[i].render(g, x, y);
					clip.height -= colHeaderHeight;
				}
			}
			Engine.resetClip(g);
			g.setColor(0x000000);
			g.drawLine(left - leftWidth, top + height, left + width, top + height);
		}
		Engine.setViewport(clipState);

		clipState.copyFrom(Engine.viewport);
		Engine.resetClip(g);
		// The thumb's position and length scale scroll and height by track / total: track 100,
		// total 400, scrollY -200 and height 100 give a thumb at 50 that is 25 long. Tracks of 4
		// pixels or less are not drawn.
		if (showVScrollbar) {
			if (vTrackLength > 4) {
				y = -scrollY * vTrackLength / totalRowHeight;
				int sh;
				if ((sh = height * vTrackLength / totalRowHeight) > vTrackLength) {
					sh = vTrackLength;
				}
				g.setColor(0xfcba0d);
				Engine.fillPanel(g, savedX + savedW - scrollbarSize, savedY + y, scrollbarSize, sh);
				g.setColor(Theme.borderColor);
				Engine.drawBorder(g, savedX + savedW - scrollbarSize, savedY, scrollbarSize, vTrackLength);
			}
		}
		if (showHScrollbar) {
			if (hTrackLength > 4) {
				x = -scrollX * hTrackLength / totalColWidth;
				int sw;
				if ((sw = width * hTrackLength / totalColWidth) > hTrackLength) {
					sw = hTrackLength;
				}
				g.setColor(0xfcba0d);
				Engine.fillPanel(g, savedX + x, savedY + savedH - scrollbarSize, sw, scrollbarSize);
				g.setColor(Theme.borderColor);
				Engine.drawBorder(g, savedX, savedY + savedH - scrollbarSize, hTrackLength, scrollbarSize);
			}
		}
		Engine.setViewport(clipState);

		// draw non-pressed cells
		x = left;
		y = top;
		// Unpressed cells are drawn first and pressed ones in a second pass, so the focused cell
		// draws over its neighbours. A cell is drawn when its column-by-row rectangle overlaps the
		// table.
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				int tx = x + colOffsets[c] + scrollX;
				int ty = y + rowOffsets[r] + scrollY;
				if (cells[r][c] == null || cells[r][c].isPressed()) {
					continue;
				}
				if (tx < x + width && ty < y + height && tx + colWidths[c] > x && ty + rowHeights[r] > y) {
					// hAlign 1 centers the cell and 2 aligns it right. A column width of 40 and a
					// cell width of 20 give an offset of 10.
					if (cells[r][c].hAlign == 1) {
						tx += colWidths[c] / 2 - cells[r][c].width / 2;
					} else if (cells[r][c].hAlign == 2) {
						tx += colWidths[c] - cells[r][c].width;
					}
					// vAlign follows the same scheme vertically.
					if (cells[r][c].vAlign == 1) {
						ty += rowHeights[r] / 2 - cells[r][c].height / 2;
					} else if (cells[r][c].vAlign == 2) {
						ty += rowHeights[r] - cells[r][c].height;
					}
					cells[r][c].render(g, tx, ty);
				}
			}
		}

		// draw pressed cells
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				int tx = x + colOffsets[c] + scrollX;
				int ty = y + rowOffsets[r] + scrollY;
				if (cells[r][c] == null || !cells[r][c].isPressed()) {
					continue;
				}
				if (tx < x + width && ty < y + height && tx + colWidths[c] > x && ty + rowHeights[r] > y) {
					if (cells[r][c].hAlign == 1) {
						tx += colWidths[c] / 2 - cells[r][c].width / 2;
					} else if (cells[r][c].hAlign == 2) {
						tx += colWidths[c] - cells[r][c].width;
					}
					if (cells[r][c].vAlign == 1) {
						ty += rowHeights[r] / 2 - cells[r][c].height / 2;
					} else if (cells[r][c].vAlign == 2) {
						ty += rowHeights[r] - cells[r][c].height;
					}

					cells[r][c].render(g, tx, ty);
				}
			}
		}
		// With a cursor tile, cursorHidden decides whether paintCursor runs here above the cells
		// or earlier beneath them.
		if (isPressed() && cells.length > 0 && selectionEnabled) {
			if (cursorStyle != -1) {
				if (cursorHidden) {
					paintCursor(g);
				}
			}
		}
	}

	/**
	 * Places the tile at the selected cell's on-screen position, one pixel past each grid line
	 * that is drawn.
	 */
	private void paintCursor(Graphics g) {
		int larger = drawColLines ? 1 : 0;
		int smaller = drawRowLines ? 1 : 0;
		Engine.resetClip(g);
		Engine.drawTile(g, cursorStyle, viewX + left + scrollX + larger, viewY + top + scrollY + smaller);
	}

	/**
	 * Only viewY is snapped to the selected row; scrollY is left as is.
	 */
	public final void resetScrollY() {
		viewY = rowOffsets[selectedRow];
	}

	/**
	 * No bounds check; an empty slot returns null.
	 */
	public final Component getCell(int row, int col) {
		return cells[row][col];
	}

	/**
	 * The natural height is the content height plus the top and bottom insets, clamped to maxH and
	 * then minH, so minH wins; zero or negative bounds are ignored. Rows totalling 52 with insets
	 * 10 and 0 give 62, and maxH 50 cuts that to 50.
	 */
	public final void setHeight(int minH, int maxH) {
		if (rowOffsets.length > 0) {
			height = rowOffsets[rowOffsets.length - 1] + padding.width + padding.height;
		}
		if (maxH > 0 && height > maxH) {
			height = maxH;
		}
		if (minH > 0 && height < minH) {
			height = minH;
		}
		layout();
	}

	/**
	 * Works like setHeight with the left and right insets, and also stretches the last column to
	 * the new width before relayout.
	 */
	public final void setWidth(int minW, int maxW) {
		if (colOffsets.length > 0) {
			width = colOffsets[colOffsets.length - 1] + padding.x + padding.y;
		}
		if (maxW > 0 && width > maxW) {
			width = maxW;
		}
		if (minW > 0 && width < minW) {
			width = minW;
		}
		clampLastColumn();
		layout();
	}

	/**
	 * Pressing the table also presses the selected cell, and release below releases it.
	 */
	public final void press() {
		super.press();
		focusCell(selectedRow, selectedColumn);
	}

	public final void release() {
		super.release();
		blurCell(selectedRow, selectedColumn);
	}

	/**
	 * paint reads vAlign as 1 for centred and 2 for bottom-aligned within the row.
	 */
	public final void resetAllVAlign(int align) {
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c] != null) {
					cells[r][c].vAlign = align;
				}
			}
		}
	}

	public final void resetColumnAlign(int align) {
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c] != null) {
					cells[r][c].hAlign = align;
				}
			}
		}
	}

	/**
	 * Out-of-range columns are ignored, as in resetColumnVAlign.
	 */
	public final void setColumnAlign(int align, int col) {
		if (col >= 0 && col < colWidths.length) {
			for (int r = 0; r < cells.length; r++) {
				if (cells[r][col] != null) {
					cells[r][col].hAlign = align;
				}
			}
		}
	}

	public final void resetColumnVAlign(int align, int col) {
		if (col >= 0 && col < colWidths.length) {
			for (int r = 0; r < cells.length; r++) {
				if (cells[r][col] != null) {
					cells[r][col].vAlign = align;
				}
			}
		}
	}
}
