import javax.microedition.lcdui.Image;

/**
 * Data shared by one kind of tile and kept in TileRegistry; every cell of that kind points at the
 * same instance.
 */
public abstract class TileType {
	protected Image image;
	protected int id;
	protected boolean blocking, animated;

	public TileType(final Image image, final int id, final boolean blocking,
			final boolean animated) {
		this.image = image;
		this.id = id;
		this.blocking = blocking;
		this.animated = animated;
	}

	public final Image getImage() {
		return image;
	}

	public final int getId() {
		return id;
	}

	public final boolean isBlocking() {
		return blocking;
	}

	public final boolean isAnimated() {
		return animated;
	}

	public abstract boolean hasFrames();

	public abstract int getFrameCount();

	public abstract int getFrameRange();

	/**
	 * Dropping the image lets its memory be reclaimed while the type object itself stays
	 * registered.
	 */
	public void dispose() {
		image = null;
	}
}
