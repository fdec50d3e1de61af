import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene: a side x side grid of TileStacks drawn isometrically, back to front, with the player,
 * the movers, the hidden objects and the level timer. Cell (c, r) has its base point at
 * ((c - r) * 12, (c + r) * 6). Everything the scene decides is reported to the app through Screen.
 */
public final class GameMap {
	/**
	 * Cell steps for facing 1 (up-left), 2 (down-left), 3 (down-right) and 4 (up-right), the
	 * facings that pick the player's image block.
	 */
	private static final int[] COL_STEP = {0, -1, 0, 1, 0};
	private static final int[] ROW_STEP = {0, 0, 1, 0, -1};
	/**
	 * Facing for up, down, left and right in each mode; switchMode swaps the axes.
	 */
	private static final int[][] KEY_FACING = {{1, 3, 2, 4}, {4, 2, 1, 3}};
	/**
	 * Frames one step takes at speed levels 0..4.
	 */
	private static final int[] STEP_FRAMES = {6, 5, 4, 3, 2};
	private static final int MOVER_FRAMES = 8;
	private static final int SECOND_FRAMES = 16;
	private static final int MESSAGE_FRAMES = 20;
	private static final int RESPAWN_DELAY = 40;
	private Screen app;
	private TileStack[][] stacks;
	private Tile[][] taken;
	private int side, width, height;
	private int viewX, viewY, viewWidth, viewHeight;
	private DamageTile player;
	/**
	 * col and row are the cell whose stack holds the player. A step towards the front moves the
	 * player there at once (early) and draws it back towards where it came from; a step towards
	 * the back moves it when the step ends, so the player is always drawn with the later cell.
	 */
	private int startCol, startRow, col, row, targetCol, targetRow;
	private boolean stepping = false, early = false;
	private int stepFrame, stepFrames, stepX, stepY;
	private ObjectList animated = new ObjectList();
	private ObjectList damageTiles = new ObjectList();
	private ObjectList hiddenStacks = new ObjectList();
	private ObjectList hiddenTiles = new ObjectList();
	/**
	 * Movers, kept in three parallel lists: the tile, its path and its state {column, row, path
	 * index, direction, offsetX, offsetY, firstFrame, lastFrame, loops}.
	 */
	private ObjectList moverTiles = new ObjectList();
	private ObjectList moverPaths = new ObjectList();
	private ObjectList moverStates = new ObjectList();
	private boolean running = false, active = true, built = false, mapView = false,
			musicEnabled = false;
	private boolean up, down, left, right;
	/**
	 * The last direction key pressed, kept until a step is tried, so a key released before the
	 * next frame still gives one step.
	 */
	private int pending = -1;
	private int mode = 0, speedLevel = 0, frameCount = 0, messageTimer = 0;
	private String message1 = "", message2 = "";
	private Image stopImage, background;

	public GameMap(final int side, final Screen app, final int width, final int height) {
		this.side = side;
		this.app = app;
		this.width = width;
		this.height = height;
		this.stacks = new TileStack[side][side];
		this.taken = new Tile[side][side];
		setMargins(0, 0, 0, 0);
	}

	public final TileStack getStack(final int c, final int r) {
		return this.stacks[c][r];
	}

	public final void setStack(final int c, final int r, final TileStack stack) {
		this.stacks[c][r] = stack;
	}

	/**
	 * The player tile stays in the stack of the cell it stands on.
	 */
	public final void setStartTile(final DamageTile tile, final int c, final int r) {
		this.player = tile;
		this.startCol = this.col = c;
		this.startRow = this.row = r;
	}

	public final DamageTile getPlayer() {
		return this.player;
	}

	public final void addAnimatedTile(final AnimatedTile tile) {
		this.animated.add(tile);
	}

	public final void addHidden(final TileStack stack) {
		this.hiddenStacks.add(stack);
	}

	public final void clearCell(final int c, final int r) {
		if (this.stacks[c][r] != null) {
			this.stacks[c][r].clear();
		}
		this.stacks[c][r] = null;
	}

	public final void addMover(final int c, final int r, final Tile tile, final int offsetX,
			final int offsetY, final int[][] coords, final int firstFrame, final int lastFrame,
			final boolean loops) {
		this.moverTiles.add(tile);
		this.moverPaths.add(coords);
		this.moverStates.add(new int[] {c, r, 0, 1, offsetX, offsetY, firstFrame, lastFrame,
				loops ? 1 : 0});
	}

	/**
	 * Order: left, bottom, right, top.
	 */
	public final void setMargins(final int left, final int bottom, final int right, final int top) {
		this.viewX = left;
		this.viewY = top;
		this.viewWidth = this.width - left - right;
		this.viewHeight = this.height - top - bottom;
	}

	public final void setBackground(final Image image) {
		this.background = image;
	}

	public final void setStopImage(final Image image) {
		this.stopImage = image;
	}

	public final Image getStopImage() {
		return this.stopImage;
	}

	public final void setMusicEnabled(final boolean enabled) {
		this.musicEnabled = enabled;
	}

	public final void setActive(final boolean active) {
		this.active = active;
	}

	public final void setSpeedLevel(final int level) {
		this.speedLevel = level;
	}

	public final int getSpeedLevel() {
		return this.speedLevel;
	}

	public final void endFastMode() {
		this.speedLevel = 0;
	}

	public final void toggleMapView() {
		this.mapView = !this.mapView;
	}

	public final boolean isMapView() {
		return this.mapView;
	}

	public final void switchMode() {
		this.mode = 1 - this.mode;
	}

	public final void showMessage(final String first, final String second) {
		this.message1 = first;
		this.message2 = second;
		this.messageTimer = MESSAGE_FRAMES;
	}

	public final void setUp(final boolean held) {
		this.up = held;
		if (held) {
			this.pending = 0;
		}
	}

	public final void setDown(final boolean held) {
		this.down = held;
		if (held) {
			this.pending = 1;
		}
	}

	public final void setLeft(final boolean held) {
		this.left = held;
		if (held) {
			this.pending = 2;
		}
	}

	public final void setRight(final boolean held) {
		this.right = held;
		if (held) {
			this.pending = 3;
		}
	}

	public final void releaseKeys() {
		this.up = this.down = this.left = this.right = false;
	}

	/**
	 * The first start takes the hidden objects off their stacks and collects the DamageTiles that
	 * are not movers; every start puts the player back on its start cell.
	 */
	public final void start() {
		if (!this.built) {
			for (int i = 0; i < this.hiddenStacks.size(); i++) {
				this.hiddenTiles.add(((TileStack) this.hiddenStacks.get(i)).pop());
			}
			for (int c = 0; c < this.side; c++) {
				for (int r = 0; r < this.side; r++) {
					if (this.stacks[c][r] != null) {
						final Tile[] cells = this.stacks[c][r].getCells();
						for (int i = 0; i < this.stacks[c][r].size(); i++) {
							if (cells[i] instanceof DamageTile && !this.moverTiles.contains(cells[i])) {
								this.damageTiles.add(cells[i]);
							}
						}
					}
				}
			}
			this.built = true;
		}
		abandon();
		moveTile(this.player, this.col, this.row, this.startCol, this.startRow);
		this.col = this.startCol;
		this.row = this.startRow;
		this.player.resetFacing();
		this.messageTimer = 0;
		this.frameCount = 0;
		this.running = true;
		this.app.loadSceneBackground();
	}

	public final void stop() {
		this.running = false;
		this.app.releaseSceneBackground();
	}

	public final void abandon() {
		this.stepping = false;
		this.pending = -1;
		releaseKeys();
	}

	public final void release() {
		for (int c = 0; c < this.side; c++) {
			for (int r = 0; r < this.side; r++) {
				clearCell(c, r);
			}
		}
		this.animated.clear();
		this.damageTiles.clear();
		this.hiddenStacks.clear();
		this.hiddenTiles.clear();
		this.moverTiles.clear();
		this.moverPaths.clear();
		this.moverStates.clear();
		this.stopImage = null;
		this.background = null;
		this.running = false;
		this.app.releaseSceneBackground();
	}

	public final boolean isBusy() {
		return this.stepping || !this.running;
	}

	public final boolean isFree(final int c, final int r) {
		return (c != this.col || r != this.row) && moverAt(c, r) < 0
				&& !isTakeable(this.stacks[c][r].peek());
	}

	public final void respawn(final int c, final int r) {
		if (this.taken[c][r] != null) {
			this.stacks[c][r].push(this.taken[c][r]);
			this.taken[c][r] = null;
		}
	}

	public final int getRemaining() {
		int count = 0;
		for (int c = 0; c < this.side; c++) {
			for (int r = 0; r < this.side; r++) {
				if (this.stacks[c][r] != null) {
					final Tile top = this.stacks[c][r].peek();
					if (top instanceof AnimatedTile && ((AnimatedTile) top).isSelected()) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Acts on the cell the player faces: a destructible object there breaks, another DamageTile
	 * there starts to flash.
	 */
	public final void fire() {
		final int face = this.player.getFacing();
		final int c = this.col + COL_STEP[face];
		final int r = this.row + ROW_STEP[face];
		if (c < 0 || r < 0 || c >= this.side || r >= this.side || this.stacks[c][r] == null) {
			return;
		}
		final Tile top = this.stacks[c][r].peek();
		if (top instanceof DamageTile) {
			((DamageTile) top).startFlash();
		} else if (((MapObject) top.getType()).isDestructible()) {
			this.stacks[c][r].pop();
			this.app.playChime();
		}
	}

	/**
	 * Intersects the caller's clip with the view. While running and active, one frame of play is
	 * advanced first.
	 */
	public final void paint(final Graphics g) {
		if (this.running && this.active) {
			advance();
		}
		g.clipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
		if (this.mapView) {
			paintOverview(g);
		} else {
			g.setColor(0);
			this.app.drawSceneBackground(g, this.width, this.height);
			int ox = 0, oy = 0;
			if (this.stepping) {
				if (this.early) {
					ox = -this.stepX * (this.stepFrames - this.stepFrame) / this.stepFrames;
					oy = -this.stepY * (this.stepFrames - this.stepFrame) / this.stepFrames;
				} else {
					ox = this.stepX * this.stepFrame / this.stepFrames;
					oy = this.stepY * this.stepFrame / this.stepFrames;
				}
			}
			final int tx = this.viewX + this.viewWidth / 2 - cellX(this.col, this.row) - 12 - ox;
			final int ty = this.viewY + this.viewHeight / 2 - cellY(this.col, this.row)
					+ this.stacks[this.col][this.row].getHeight() - oy;
			g.translate(tx, ty);
			for (int c = 0; c < this.side; c++) {
				for (int r = 0; r < this.side; r++) {
					final TileStack stack = this.stacks[c][r];
					final int mover = moverAt(c, r);
					if (stack == null) {
						continue;
					} else if (c == this.col && r == this.row) {
						stack.paintWithOffset(cellX(c, r), cellY(c, r), ox, oy, 0, g, 1);
					} else if (mover >= 0) {
						final int[] state = (int[]) this.moverStates.get(mover);
						stack.paintWithOffset(cellX(c, r), cellY(c, r), state[4], state[5], 0, g, 1);
					} else {
						stack.paintStack(cellX(c, r), cellY(c, r), g);
					}
				}
			}
			g.translate(-tx, -ty);
		}
		if (!this.running && this.stopImage != null) {
			g.drawImage(this.stopImage, this.viewX + this.viewWidth / 2, this.viewY + this.viewHeight
					/ 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (this.messageTimer > 0) {
			this.messageTimer--;
			g.setColor(16777215);
			this.app.drawText(this.message1, this.viewX + this.viewWidth / 2, this.viewY + 4,
					Graphics.TOP | Graphics.HCENTER, g);
			this.app.drawText(this.message2, this.viewX + this.viewWidth / 2, this.viewY + 16,
					Graphics.TOP | Graphics.HCENTER, g);
		}
	}

	/**
	 * One small square a cell over the background image, coloured by what is on the cell.
	 */
	private final void paintOverview(final Graphics g) {
		if (this.background != null) {
			g.drawImage(this.background, this.viewX, this.viewY, Graphics.TOP | Graphics.LEFT);
		}
		final int size = Math.min(this.viewWidth, this.viewHeight) / this.side;
		final int x = this.viewX + (this.viewWidth - size * this.side) / 2;
		final int y = this.viewY + (this.viewHeight - size * this.side) / 2;
		for (int c = 0; c < this.side; c++) {
			for (int r = 0; r < this.side; r++) {
				if (this.stacks[c][r] != null) {
					g.setColor(cellColour(c, r));
					g.fillRect(x + c * size, y + r * size, size - 1, size - 1);
				}
			}
		}
	}

	private final int cellColour(final int c, final int r) {
		final Tile top = this.stacks[c][r].peek();
		if (c == this.col && r == this.row) {
			return 16777215;
		} else if (moverAt(c, r) >= 0) {
			return 16719904;
		} else if (top instanceof DamageTile) {
			return 12599488;
		}
		final MapObject type = (MapObject) top.getType();
		if (type.isBlocking() || type.isSolid()) {
			return 8413248;
		} else if (type.isHidden()) {
			return 2162464;
		} else if (type.getDamage() > 0) {
			return 16744448;
		} else if (((AnimatedTile) top).isSelected()) {
			return 16766720;
		} else if (isTakeable(top)) {
			return 4243711;
		}
		return 13148256;
	}

	/**
	 * One frame of play: animation, the timer once a second, the movers, then the player's step.
	 * A callback that stops the scene ends the frame.
	 */
	private final void advance() {
		animate();
		this.frameCount++;
		if (this.frameCount % SECOND_FRAMES == 0) {
			final int time = this.app.getTimer() - 1;
			this.app.setTimer(time, time <= 5);
			if (time <= 0) {
				this.app.loseLife();
				return;
			}
		}
		if (this.frameCount % MOVER_FRAMES == 0) {
			moveMovers();
			if (!this.running) {
				return;
			}
		}
		if (this.stepping) {
			this.stepFrame++;
			if (this.stepFrame >= this.stepFrames) {
				finishStep();
			}
			return;
		}
		int key = this.pending;
		if (this.up) {
			key = 0;
		} else if (this.down) {
			key = 1;
		} else if (this.left) {
			key = 2;
		} else if (this.right) {
			key = 3;
		}
		this.pending = -1;
		if (key >= 0) {
			startStep(KEY_FACING[this.mode][key]);
		}
	}

	private final void animate() {
		for (int i = 0; i < this.animated.size(); i++) {
			((Tile) this.animated.get(i)).update();
		}
		for (int i = 0; i < this.moverTiles.size(); i++) {
			final Tile tile = (Tile) this.moverTiles.get(i);
			final int[] state = (int[]) this.moverStates.get(i);
			tile.update();
			if (tile.frame < state[6] || tile.frame > state[7]) {
				tile.frame = state[6];
			}
		}
		for (int i = 0; i < this.damageTiles.size(); i++) {
			final DamageTile tile = (DamageTile) this.damageTiles.get(i);
			tile.update();
			if (tile.isFlashing()) {
				tile.tick();
			}
		}
		final Enumeration items = this.app.getSharedTiles().elements();
		while (items.hasMoreElements()) {
			((AnimatedTile) items.nextElement()).resetAdvance();
		}
	}

	/**
	 * The player turns to the direction even when the step is refused. An object taken is popped
	 * before the player arrives.
	 */
	private final void startStep(final int face) {
		this.player.setFacing(face);
		final int c = this.col + COL_STEP[face];
		final int r = this.row + ROW_STEP[face];
		if (!canEnter(c, r)) {
			return;
		}
		final TileStack from = this.stacks[this.col][this.row];
		final TileStack to = this.stacks[c][r];
		final Tile top = to.peek();
		if (isTakeable(top)) {
			to.pop();
			this.taken[c][r] = top;
			this.app.collect((AnimatedTile) top, new TimedEffect(RESPAWN_DELAY, c, r));
			if (((AnimatedTile) top).isSelected()) {
				final int remaining = getRemaining();
				this.app.setRemaining(remaining);
				this.app.flashProgress();
				if (remaining == 0) {
					reveal();
				}
			}
		}
		this.stepX = cellX(c, r) - cellX(this.col, this.row);
		this.stepY = cellY(c, r) - to.getHeight() - cellY(this.col, this.row) + from.getHeight()
				- this.player.getType().getHeight();
		this.targetCol = c;
		this.targetRow = r;
		this.stepFrame = 0;
		this.stepFrames = STEP_FRAMES[this.speedLevel];
		this.stepping = true;
		this.early = c + r > this.col + this.row;
		if (this.early) {
			moveTile(this.player, this.col, this.row, c, r);
			this.col = c;
			this.row = r;
		}
	}

	/**
	 * Ends on the target cell: a damaging object under the player kills it, an appeared hidden
	 * object finishes the level.
	 */
	private final void finishStep() {
		this.stepping = false;
		moveTile(this.player, this.col, this.row, this.targetCol, this.targetRow);
		this.col = this.targetCol;
		this.row = this.targetRow;
		this.app.countMove();
		final TileStack stack = this.stacks[this.col][this.row];
		if (stack.size() > 1) {
			final TileType under = stack.getCells()[stack.size() - 2].getType();
			if (under instanceof MapObject && ((MapObject) under).getDamage() > 0) {
				this.app.loseLife();
			} else if (under instanceof MapObject && ((MapObject) under).isHidden()) {
				this.app.finishLevel();
			}
		}
	}

	private final boolean canEnter(final int c, final int r) {
		if (c < 0 || r < 0 || c >= this.side || r >= this.side || this.stacks[c][r] == null
				|| moverAt(c, r) >= 0) {
			return false;
		}
		final TileStack stack = this.stacks[c][r];
		final Tile[] cells = stack.getCells();
		for (int i = 0; i < stack.size(); i++) {
			final TileType type = cells[i].getType();
			if (type.isBlocking() || type instanceof MapObject && ((MapObject) type).isSolid()
					|| cells[i] instanceof DamageTile && !((DamageTile) cells[i]).isFlashing()) {
				return false;
			}
		}
		return true;
	}

	private final boolean isTakeable(final Tile tile) {
		if (!(tile instanceof AnimatedTile)) {
			return false;
		}
		final MapObject type = (MapObject) tile.getType();
		return !type.isSolid() && type.getValue() >= 0 && type.getValue() <= 2;
	}

	/**
	 * Puts the hidden objects back; on the player's cell the object goes under the player.
	 */
	private final void reveal() {
		for (int i = 0; i < this.hiddenStacks.size(); i++) {
			final TileStack stack = (TileStack) this.hiddenStacks.get(i);
			final Tile top = stack.peek();
			if (top == this.player) {
				stack.pop();
			}
			stack.push((Tile) this.hiddenTiles.get(i));
			if (top == this.player) {
				stack.push(this.player);
			}
		}
		this.hiddenStacks.clear();
		this.hiddenTiles.clear();
		if (this.musicEnabled) {
			this.app.playChime();
		}
	}

	/**
	 * Each mover steps to the next cell of its path. A mover that would step onto the player
	 * kills it when it does damage, and otherwise waits.
	 */
	private final void moveMovers() {
		for (int i = 0; i < this.moverStates.size(); i++) {
			final int[] state = (int[]) this.moverStates.get(i);
			final int[][] path = (int[][]) this.moverPaths.get(i);
			if (path.length < 2) {
				continue;
			}
			int next = state[2] + state[3];
			if (next >= path.length) {
				if (state[8] == 1) {
					next = 0;
				} else {
					state[3] = -1;
					next = state[2] - 1;
				}
			} else if (next < 0) {
				state[3] = 1;
				next = 1;
			}
			final int c = path[next][0];
			final int r = path[next][1];
			final Tile tile = (Tile) this.moverTiles.get(i);
			if (c == this.col && r == this.row || this.stepping && c == this.targetCol
					&& r == this.targetRow) {
				if (tile.getType() instanceof MapObject
						&& ((MapObject) tile.getType()).getDamage() > 0) {
					this.app.loseLife();
					return;
				}
			} else if (this.stacks[c][r] != null && moverAt(c, r) < 0) {
				moveTile(tile, state[0], state[1], c, r);
				state[0] = c;
				state[1] = r;
				state[2] = next;
			}
		}
	}

	private final int moverAt(final int c, final int r) {
		for (int i = 0; i < this.moverStates.size(); i++) {
			final int[] state = (int[]) this.moverStates.get(i);
			if (state[0] == c && state[1] == r) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The tile must be the top of the first stack.
	 */
	private final void moveTile(final Tile tile, final int fromC, final int fromR, final int toC,
			final int toR) {
		if (fromC != toC || fromR != toR) {
			this.stacks[fromC][fromR].pop();
			this.stacks[toC][toR].push(tile);
		}
	}

	private final int cellX(final int c, final int r) {
		return (c - r) * 12;
	}

	private final int cellY(final int c, final int r) {
		return (c + r) * 6;
	}
}
