import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * What the scene asks of the app: its sounds, timer, lives, score and the background behind the
 * map.
 */
public interface Screen {

	void playChime();

	void drawText(String text, int x, int y, int anchor, Graphics g);

	int getTimer();

	void setTimer(int time, boolean warn);

	void loseLife();

	void finishLevel();

	void flashProgress();

	void collect(AnimatedTile tile, TimedEffect effect);

	void setRemaining(int remaining);

	void countMove();

	Vector getSharedTiles();

	void drawSceneBackground(Graphics g, int width, int height);

	void loadSceneBackground();

	void releaseSceneBackground();

}
