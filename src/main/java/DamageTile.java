import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its image is chosen by frame and facing, and while it flashes a countdown bar is drawn above it.
 */
public final class DamageTile extends Tile {
	protected TileType type;
	protected int facing, startFacing;
	protected boolean active;
	private int flashTimer = 0; // Counts down once per tick() call
	private boolean blinkOn = true;

	public DamageTile(final AnimatedTileType type) {
		this.type = type;
		this.facing = 1;
		this.startFacing = 1;
		this.active = false;
	}

	public final void startFlash() {
		// This lasts 60 tick() calls, which paint() maps onto a bar 20 pixels wide.
		flashTimer = 60;
	}

	public final void stopFlash() {
		flashTimer = 0;
		blinkOn = true; // Reset to visible
	}

	public final boolean isFlashing() {
		return flashTimer > 0;
	}

	public final TileType getType() {
		return type;
	}

	public final void paint(final int x, final int y, final Graphics g) {
		// Frame image, skipped on blink-off updates
		if (blinkOn) {
			g.drawImage(getFrameImage(), x, y, Graphics.TOP | Graphics.LEFT);
		}

		// Countdown bar shown while the flash timer runs
		if (flashTimer > 0) {
			int barWidth = 20;
			int barHeight = 5;
			int barY = y - 5;

			// Background
			g.setColor(0x333333);
			g.fillRect(x, barY, barWidth, barHeight);

			// Bar width follows the remaining flash time
			int barLength = flashTimer / 3;
			if (flashTimer > 40)
				g.setColor(0x00AE10); // Green
			else if (flashTimer > 20)
				g.setColor(0xCB8E17); // Amber
			else
				g.setColor(0xC00808); // Red

			g.fillRect(x, barY, barLength, barHeight);
		}
	}

	public final void update() {
		int maxTicks = type.getTicksPerFrame();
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

		// Blink while flashing
		if (flashTimer > 0) {
			blinkOn = !blinkOn;
		}
	}

	/**
	 * Only this method counts down the flash. Visibility is restored when the timer reaches
	 * exactly zero.
	 */
	public final void tick() {
		flashTimer--;
		if (flashTimer == 0) {
			blinkOn = true;
		}
	}

	public final Image getFrameImage() {
		return ((AnimatedTileType) type).getFrame(frame, facing);
	}

	public final int getFrame() {
		return frame;
	}

	public final void setFacing(final int facing) {
		this.facing = facing;
	}

	public final void setStartFacing(final int startFacing) {
		this.startFacing = startFacing;
		this.facing = startFacing;
	}

	public final void resetFacing() {
		this.facing = startFacing;
	}

	public final int getFacing() {
		return facing;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(final boolean active) {
		this.active = active;
	}
}
