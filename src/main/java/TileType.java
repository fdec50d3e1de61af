/*
 * Abstract description shared by every tile of one kind: its image, its stacking height and its
 * blocking and animated flags are set once in the constructor. Subclasses supply the frame count
 * and rate, and extend dispose to release their frames.
 */
import javax.microedition.lcdui.Image;

public abstract class TileType {
	protected Image image;
	protected int height;
	protected boolean blocking, animated;

	public TileType(final Image image, final int height, final boolean blocking,
			final boolean animated) {
		this.image = image;
		this.height = height;
		this.blocking = blocking;
		this.animated = animated;
	}

	public final Image getImage() {
		return image;
	}

	public final int getHeight() {
		return height;
	}

	public final boolean isBlocking() {
		return blocking;
	}

	public final boolean isAnimated() {
		return animated;
	}

	public abstract boolean hasFrames();

	public abstract int getTicksPerFrame();

	public abstract int getFrameRange();

	/**
	 * Drops the image reference; subclasses call this before clearing their own frame images.
	 */
	public void dispose() {
		image = null;
	}
}
