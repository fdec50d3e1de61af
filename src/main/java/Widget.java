/**
 * Abstract base for on-screen widgets that holds layout geometry and visible, enabled, focused and
 * dirty flags, which all start false; subclasses decide readiness and lay themselves out.
 */
public abstract class Widget {
	protected int x, y, width, height, offsetX, offsetY, padding, spacing, margin, depth;
	protected boolean visible = false, enabled = false, focused = false, dirty = false;

	public Widget(final GameMap parent) {
	}

	protected final void clearDirty() {
		dirty = false;
	}

	protected boolean isEnabled() {
		return enabled;
	}

	protected void setEnabled(final boolean e) {
		enabled = e;
	}

	public abstract boolean isReady();

	public abstract void layout();

}
