import javax.microedition.lcdui.Image;

public final class FrameSet {
	protected Image[] images;
	protected int rate;
	protected int stride = 0;

	/**
	 * Only stride 1 sets a block size, a quarter of the images; for example, 16 images give blocks
	 * of 4. Any other value leaves stride at 0.
	 */
	public FrameSet(final Image[] images, final int rate, final int stride) {
		this.images = images;
		this.rate = rate;
		if (stride == 1) {
			this.stride = images.length / 4;
		}
	}

	public final int getRate() {
		return rate;
	}

	public final void clearImages() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	public final int getStride() {
		return stride;
	}

	/**
	 * Facing selects the block: 1 is the first, 4 the second, 2 the third and 3 the fourth. For
	 * example, stride 4, facing 2 and frame 1 give index 9; any other facing gives index 0.
	 */
	public final Image getImage(final int frame, final int facing) {
		int index = 0;
		if (facing == 1) {
			index = frame;
		} else if (facing == 4) {
			index = stride + frame;
		} else if (facing == 2) {
			index = stride * 2 + frame;
		} else if (facing == 3) {
			index = stride * 3 + frame;
		}
		if (index >= images.length) {
			return null;
		}
		return images[index];
	}

	public final Image getImage(final int frame) {
		if (frame >= images.length) {
			return null;
		}
		return images[frame];
	}

	public final int getLength() {
		return images.length;
	}
}
