/*
 * Base for drawable map entries; frame and tick are the animation counters that subclasses advance
 * in update and read when painting.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Tile {
	protected int frame = 0, tick = 0;

	public abstract void paint(int x, int y, Graphics g);

	public abstract TileType getType();

	public abstract void update();
}
