import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Boots MicroEmulator in this JVM without a window (java.awt.headless=true, set by the pom) on the
 * 128x128 device of stubs/device and starts the MIDlet EgyptQuest2 through the emulator's own
 * MIDlet class loader, so the game's getResourceAsStream idiom works as in the window.
 *
 * Once the canvas is shown the emulator's event thread is stopped, and the test drives the game
 * alone, in that thread's order: keys go to the canvas's keyPressed/keyReleased, and a frame is one
 * paint(g) onto a 128x128 screen image kept from frame to frame like the emulator's screen buffer
 * (the game redraws only what changed). The Runnable the game queues with callSerially no longer
 * runs, so a game that asked to exit only shows it in its field exitRequested.
 *
 * Game classes live in that class loader: fields are read and set by name (get, set), methods
 * called by name (call). Each new GameHarness is a fresh emulator: new class loader (fresh statics)
 * and an empty in-memory record store, so make one per test for a fresh store; RecordStore reads
 * the current one.
 */
public final class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The game's GameCanvas. */
	public final Canvas canvas;
	public final Image screen;

	public GameHarness() throws Exception {
		MIDletAccess before = MIDletBridge.getMIDletAccess();
		Headless.main(new String[] { "--quiet", "--device", "device/device128.xml", "EgyptQuest2" });
		DisplayAccess access = null;
		for (int i = 0; i < 200 && (access == null || !(access.getCurrent() instanceof Canvas)); i++) {
			MIDletAccess midlet = MIDletBridge.getMIDletAccess();
			access = midlet == null || midlet == before ? null : midlet.getDisplayAccess();
			Thread.sleep(25);
		}
		if (access == null || !(access.getCurrent() instanceof Canvas)) {
			throw new IllegalStateException("the game did not show its canvas");
		}
		this.canvas = (Canvas) access.getCurrent();
		Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
		dispatcher.setAccessible(true);
		((EventDispatcher) dispatcher.get(access.getDisplay())).cancel();
		// Waits out an event in progress: the cancelled thread ends, and the idle event threads of
		// earlier emulators (their launcher) wait.
		for (int i = 0; i < 200 && eventInProgress(); i++) {
			Thread.sleep(10);
		}
		this.screen = Image.createImage(128, 128);
	}

	private static boolean eventInProgress() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(EventDispatcher.EVENT_DISPATCHER_NAME) && t.getState() != Thread.State.WAITING) {
				return true;
			}
		}
		return false;
	}

	public void press(int keyCode) throws Exception {
		invoke(this.canvas, Canvas.class.getDeclaredMethod("keyPressed", int.class), keyCode);
	}

	public void release(int keyCode) throws Exception {
		invoke(this.canvas, Canvas.class.getDeclaredMethod("keyReleased", int.class), keyCode);
	}

	/** A key pressed and released between two frames. */
	public void key(int keyCode) throws Exception {
		press(keyCode);
		release(keyCode);
	}

	/** One step in play: the key, then frames enough for the step to end. */
	public void step(int keyCode) throws Exception {
		key(keyCode);
		frames(8);
	}

	/** From boot to play on level n: Start game, then New game (n = 1) or the chooser at n. */
	public void startLevel(int n) throws Exception {
		framesUntil("screenState", 4, 400);
		if (n > 1) {
			set("maxLevel", Integer.valueOf(n));
		}
		key(FIRE);
		key(FIRE);
		framesUntil("screenState", 2, 10);
	}

	/** Record id of the game's record store "values", as a string. */
	public static String record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("values", false);
		String value = new String(store.getRecord(id));
		store.closeRecordStore();
		return value;
	}

	/** The screen's pixels (RGB) in that rectangle. */
	public int[] pixels(int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		this.screen.getRGB(rgb, 0, w, x, y, w, h);
		return rgb;
	}

	public void frames(int n) throws Exception {
		Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		for (int i = 0; i < n; i++) {
			invoke(this.canvas, paint, this.screen.getGraphics());
		}
	}

	/** Runs frames until the field equals value or max frames passed; true when it got there. */
	public boolean framesUntil(String field, Object value, int max) throws Exception {
		for (int i = 0; i < max && !value.equals(get(field)); i++) {
			frames(1);
		}
		return value.equals(get(field));
	}

	public Object get(String field) throws Exception {
		return get(this.canvas, field);
	}

	/** An int field of the canvas. */
	public int num(String field) throws Exception {
		return ((Integer) get(field)).intValue();
	}

	/** A field of the scene (GameMap), e.g. col, row, mode, mapView. */
	public Object scene(String field) throws Exception {
		return get(get("scene"), field);
	}

	/** The player's cell, "col,row". */
	public String at() throws Exception {
		return scene("col") + "," + scene("row");
	}

	public void set(String field, Object value) throws Exception {
		field(this.canvas.getClass(), field).set(this.canvas, value);
	}

	public static void set(Object target, String field, Object value) throws Exception {
		field(target.getClass(), field).set(target, value);
	}

	public static Object get(Object target, String field) throws Exception {
		return field(target.getClass(), field).get(target);
	}

	/** Calls a method of the canvas that takes no arguments. */
	public Object call(String method) throws Exception {
		for (Class<?> c = this.canvas.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == 0) {
					return invoke(this.canvas, m);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Writes the screen as it is now to a PNG file, for looking at it while writing a test. */
	public void shot(String file) throws Exception {
		ImageIO.write((BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) this.screen).getImage(), "png",
				new File(file));
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// declared higher up
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static Object invoke(Object target, Method m, Object... args) throws Exception {
		m.setAccessible(true);
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
		}
	}
}
