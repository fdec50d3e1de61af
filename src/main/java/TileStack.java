/*
 * Fixed-capacity stack of tiles for one map cell, with index 0 at the bottom. Each paint method
 * adds up heights from the bottom, so a tile is drawn at the base y minus its own height and the
 * heights below it: with heights 10 and 6, the tiles land at y-10 and y-16.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Tiles are drawn upward from a base point, and each entry's height in pixels is its type's height
 * truncated to a byte.
 */
public final class TileStack {
	private Tile[] cells;
	private byte[] heights;
	private int totalHeight;
	private int count;

	public TileStack(final int rows) {
		cells = new Tile[rows];
		heights = new byte[rows];
		totalHeight = 0;
		count = 0;
	}

	public final void clear() {
		cells = null;
		heights = null;
	}

	public final void paintStack(final int x, final int y, final Graphics g) {
		int heightSum = 0;
		for (int i = 0; i < count; i++) {
			heightSum += heights[i];
			cells[i].paint(x, y - heightSum, g);
		}
	}

	/**
	 * Only the top tileCount tiles are moved by the offset and lifted by scrollPos; the rest are
	 * drawn in place.
	 */
	public final void paintWithOffset(final int baseX, final int baseY,
			final int offsetX, final int offsetY, final int scrollPos,
			final Graphics g, final int tileCount) {
		int heightSum = 0;
		for (int i = 0; i < count; i++) {
			heightSum += heights[i];
			if (i >= count - tileCount) {
				cells[i].paint(baseX + offsetX, baseY - heightSum + offsetY
						- scrollPos, g);
			} else {
				cells[i].paint(baseX, baseY - heightSum, g);
			}
		}
	}

	/**
	 * Heights still build up from the bottom, so the top tiles land where paintStack would put
	 * them.
	 */
	public final void paintTop(final int baseX, final int baseY,
			final Graphics g, final int tileCount) {
		int heightSum = 0;
		for (int i = 0; i < count; i++) {
			heightSum += heights[i];
			if (i >= count - tileCount) {
				cells[i].paint(baseX, baseY - heightSum, g);
			}
		}
	}

	public final int getHeight() {
		return totalHeight;
	}

	/**
	 * This is the backing array, so slots at and above size() are null.
	 */
	public final Tile[] getCells() {
		return cells;
	}

	public final Tile peek() {
		if (count > 0) {
			return cells[count - 1];
		}
		return null;
	}

	/**
	 * Pushing past the capacity given to the constructor throws ArrayIndexOutOfBoundsException.
	 */
	public final void push(final Tile cell) {
		cells[count] = cell;
		heights[count] = (byte) cell.getType().getHeight();
		totalHeight += heights[count];
		count++;
	}

	/**
	 * Returns null on an empty stack.
	 */
	public final Tile pop() {
		if (count - 1 < 0) {
			return null;
		}
		if (cells[count - 1] != null) {
			final Tile ret = cells[count - 1];
			totalHeight -= heights[count - 1];
			cells[count - 1] = null;
			heights[count - 1] = 0;
			count--;
			return ret;
		}
		return null;
	}

	public final int size() {
		return count;
	}
}
