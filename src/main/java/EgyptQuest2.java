import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EgyptQuest2 extends MIDlet {
	protected GameCanvas canvas;

	/**
	 * A resume after pauseApp shows the same canvas again, so the game goes on where it was.
	 */
	public final void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		final Display d = Display.getDisplay(this);
		d.setCurrent(canvas);
	}

	public final void pauseApp() {
	}

	/**
	 * Canvas resources and every registered tile type are released before the platform is told the
	 * MIDlet has finished.
	 */
	public final void destroyApp(final boolean unconditional) {
		if (canvas != null) {
			canvas.releaseResources();
		}
		TileRegistry.getInstance().clearAll();
		canvas = null;
		System.gc();
		notifyDestroyed();
	}
}
