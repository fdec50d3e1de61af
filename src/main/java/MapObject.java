/*
 * Tile type for map objects that carry gameplay values (solid, destructible, cost, damage, hidden,
 * value) with either one image or a FrameSet. The FrameSet constructor uses frame 0 as the base
 * image, so getImage() works for both kinds.
 */
import javax.microedition.lcdui.Image;

public final class MapObject extends TileType {
	private boolean solid, destructible, hidden;
	private int cost, damage, value;
	private FrameSet frames;

	public MapObject(final Image image, final int height, final boolean blocking,
			final boolean animated, final boolean solid, final int cost,
			final boolean destructible, final int damage, final boolean hidden,
			final int value) {
		super(image, height, blocking, animated);
		this.solid = solid;
		this.destructible = destructible;
		this.damage = damage;
		this.value = value;
		this.cost = cost;
		this.hidden = hidden;
	}

	/**
	 * frames must not be null, since its first image is read here.
	 */
	public MapObject(final FrameSet frames, final int height,
			final boolean blocking, final boolean animated,
			final boolean solid, final int cost, final boolean destructible,
			final int damage, final boolean hidden, final int value) {
		super(frames.getImage(0), height, blocking, animated);
		this.solid = solid;
		this.frames = frames;
		this.destructible = destructible;
		this.damage = damage;
		this.value = value;
		this.cost = cost;
		this.hidden = hidden;
	}

	public final boolean isSolid() {
		return solid;
	}

	public final boolean isDestructible() {
		return destructible;
	}

	public final int getDamage() {
		return damage;
	}

	public final boolean isHidden() {
		return hidden;
	}

	public final int getValue() {
		return value;
	}

	public final int getCost() {
		return cost;
	}

	public final boolean hasFrames() {
		if (frames == null) {
			return false;
		}
		return true;
	}

	/**
	 * With no frame set, every frame index gives the base image.
	 */
	public final Image getImage(final int frame) {
		if (frames == null) {
			return getImage();
		}
		return frames.getImage(frame);
	}

	public final int getTicksPerFrame() {
		if (frames == null) {
			return 0;
		}
		return frames.getRate();
	}

	/**
	 * Counts every image in the set, with no facing blocks, so AnimatedTile cycles through all of
	 * them.
	 */
	public final int getFrameRange() {
		if (frames == null) {
			return 1;
		}
		return frames.getLength();
	}

	public final void dispose() {
		super.dispose();
		if (frames != null) {
			frames.clearImages();
		}
	}
}
