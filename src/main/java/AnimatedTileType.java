import javax.microedition.lcdui.Image;

/**
 * Its images come from a FrameSet indexed by frame and facing; the base image is always
 * null.
 */
public final class AnimatedTileType extends TileType {
	private FrameSet frames;

	public AnimatedTileType(final FrameSet frames, final int height,
			final boolean blocking, final boolean animated) {
		super(null, height, blocking, animated);
		this.frames = frames;
	}

	public final boolean hasFrames() {
		return true;
	}

	public final Image getFrame(final int frame, final int variant) {
		return frames.getImage(frame, variant);
	}

	public final int getTicksPerFrame() {
		if (frames == null) {
			return 0;
		}
		return frames.getRate();
	}

	/**
	 * The cycle length is one variant block, and a stride of 0 keeps frame at 0.
	 */
	public final int getFrameRange() {
		if (frames == null) {
			return 1;
		}
		return frames.getStride();
	}

	public final void dispose() {
		super.dispose();
		if (frames != null) {
			frames.clearImages();
		}
	}
}
