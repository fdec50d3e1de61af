import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its image is chosen by frame and health, and while it flashes a countdown bar is drawn above it.
 */
public final class DamageTile extends Tile {
	protected TileType type;
	protected int health, maxHealth;
	protected boolean flashing;
	private int flashTimer = 0; // Counts down once per tick() call
	private boolean blinkOn = true;

	public DamageTile(final AnimatedTileType type) {
		this.type = type;
		this.health = 1;
		this.maxHealth = 1;
		this.flashing = false;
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
			int hpWidth = 20;
			int hpHeight = 5;
			int hpY = y - 5;

			// Background
			g.setColor(0x333333);
			g.fillRect(x, hpY, hpWidth, hpHeight);

			// Bar width follows the remaining flash time
			int currentHp = (flashTimer / 3) * 1000 / 1000;
			if (flashTimer > 40)
				g.setColor(0x00AE10); // Green
			else if (flashTimer > 20)
				g.setColor(0xCB8E17); // Amber
			else
				g.setColor(0xC00808); // Red

			g.fillRect(x, hpY, currentHp, hpHeight);
		}
	}

	public final void update() {
		int maxTicks = type.getFrameCount();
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
		return ((AnimatedTileType) type).getFrame(frame, health);
	}

	public final int getFrame() {
		return frame;
	}

	public final void setHealth(final int health) {
		this.health = health;
	}

	public final void setMaxHealth(final int maxHealth) {
		this.maxHealth = maxHealth;
		this.health = maxHealth;
	}

	public final void resetHealth() {
		this.health = maxHealth;
	}

	public final int getHealth() {
		return health;
	}

	public final boolean isActive() {
		return flashing;
	}

	public final void setActive(final boolean active) {
		flashing = active;
	}
}
