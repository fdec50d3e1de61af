/**
 * An object taken from the map, waiting to be put back on its cell; the canvas ages it once a game
 * tick.
 */
public final class TimedEffect {
	private int delay, column, row;

	public TimedEffect(final int delay, final int column, final int row) {
		this.delay = delay;
		this.column = column;
		this.row = row;
	}

	public final int getDelay() {
		return delay;
	}

	public final void setDelay(final int delay) {
		this.delay = delay;
	}

	public final int getColumn() {
		return column;
	}

	public final int getRow() {
		return row;
	}
}
