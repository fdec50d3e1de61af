import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This is the contract for a game screen: lifecycle hooks, drawing, input, score and item access.
 */
public interface Screen {

	void onShow();

	void drawText(String title, int x, int y, int i, Graphics g);

	int getScore();

	void setState(int i, boolean b);

	void onKey();

	void onPause();

	void onResume();

	void bind(AnimatedTile monsterTile, TimedEffect timedEffect);

	void select(int index);

	void onExit();

	Vector getItems();

	void draw(Graphics g, int i, int j);

	void onWake();

	void onFinish();

}
