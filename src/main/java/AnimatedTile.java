/*
 * Map tile for a MapObject type that draws its current frame image at the top-left of the given
 * point and steps through that type's frames. The loader can put one instance in several cells, so
 * update advances it at most once until resetAdvance clears the flag again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedTile extends Tile {
	protected TileType type;
	private boolean advanced = false;
	private boolean selected = false;

	public AnimatedTile(final MapObject type) {
		this.type = type;
	}

	public final void setSelected(final boolean value) {
		selected = value;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final TileType getType() {
		return type;
	}

	public final void paint(final int x, final int y, final Graphics g) {

		g.drawImage(getFrameImage(), x, y, Graphics.TOP | Graphics.LEFT);

	}

	public final void update() {
		// Only increment animation if it hasn't already been advanced this
		// cycle
		if (!advanced) {
			int maxTicks = type.getTicksPerFrame();
			// The frame changes on every (ticksPerFrame+1)th call: with a rate of 2, tick goes 0,
			// 1, 2, the next call resets it and moves the frame, and the frame wraps to 0 after
			// getFrameRange()-1.
			if (tick < maxTicks) {
				tick++;
			} else {
				tick = 0;
				int maxFrames = type.getFrameRange();
				if (frame < maxFrames - 1) {
					frame++;
				} else {
					frame = 0;
				}
			}
			advanced = true;
		}
	}

	public final void resetAdvance() {
		advanced = false;
	}

	/**
	 * Any frame other than 0 becomes 0, so this only flips between the first two frames.
	 */
	public final void toggleFrame() {
		if (frame == 0) {
			frame = 1;
		} else {
			frame = 0;
		}
	}

	public final Image getFrameImage() {
		return ((MapObject) type).getImage(frame);
	}
}
