/*
 * Builds the tile registry and game maps from bundled resource files. loadLevel reads the list of
 * type ids a level needs, decodes images.dat one image chunk at a time, crops tile images, groups
 * them into frame sets and creates TileType records in TileRegistry by id. loadMap then reads a
 * map file into a GameMap grid of TileStacks whose tiles refer to those registry types, so it
 * needs loadLevel to have run first. A negative questNo to loadLevel relies on mapInfo already
 * being set, as setMapInfo does.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class LevelLoader {
	/**
	 * Holds one decoded image chunk between loadImages and the cropping loop; it is set to null
	 * after each set.
	 */
	private Image levelImage;
	private GameCanvas app;
	/**
	 * Type ids the current level uses; isInMapInfo scans it, and only those ids get images and
	 * registry records.
	 */
	protected byte[] mapInfo = null;
	/**
	 * On the first load, registry entries are appended so each index equals its record position in
	 * game.dat; later loads overwrite by index.
	 */
	protected boolean firstLoad = true;
	/**
	 * Static, so all instances and getCells see the same Vector, and each constructor call
	 * replaces it; it holds the AnimatedTile instances created by loadMap.
	 */
	private static Vector cells;

	public LevelLoader(final GameCanvas canvas) {
		app = canvas;
		cells = new Vector();
	}

	/**
	 * Reads len bytes after skipping skipAmt bytes of images.dat and decodes them as one image; a
	 * failure is only printed and leaves levelImage unchanged.
	 */
	private final void loadImages(final int skipAmt, final int len) {
		try {
			final Object ref = new Object();
			final DataInputStream data = new DataInputStream(
					ref.getClass().getResourceAsStream("/images.dat"));
			byte[] buff = new byte[len];
			data.skipBytes(skipAmt);
			data.readFully(buff);
			levelImage = Image.createImage(buff, 0, buff.length);
			data.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A negative questNo keeps the current mapInfo. Exceptions are only printed, so a load that
	 * stops partway leaves the registry only partly filled.
	 */
	public final void loadLevel(final int questNo) throws Exception {
		try {
			if (questNo >= 0) {
				loadMapInfo(questNo);
			}
			final Object ref = new Object();
			final DataInputStream data = new DataInputStream(
					ref.getClass().getResourceAsStream("/game.dat"));
			final TileRegistry registry = TileRegistry.getInstance();
			byte numTiles;
			int i, j, arrayCounter = 0, imageOffset = 0;
			int[] breakPoint;
			byte numSets;
			byte numImages;
			registry.clearAll();
			System.gc();
			// The header is a byte count of image sets, then one short per set giving its byte
			// length in images.dat.
			breakPoint = new int[numSets = data.readByte()];
			for (i = 0; i < breakPoint.length; i++) {
				breakPoint[i] = data.readShort();
			}
			// Total count of tile image slots across all sets; slots that are not cropped stay
			// null.
			numImages = data.readByte();
			final Image[] levelImages = new Image[numImages];
			for (i = 0; i < numSets; i++) {
				// Chunks sit back to back, so the running offset is the sum of earlier lengths:
				// with lengths 1200 and 800 the second set skips 1200 bytes and reads 800.
				loadImages(imageOffset, breakPoint[i]);
				imageOffset += breakPoint[i];
				// Each tile record is an id byte plus x and y shorts; every record is read even
				// when not cropped, so the stream stays aligned, and slots are numbered across
				// sets by arrayCounter + j.
				for (j = 0, numTiles = data.readByte(); j < numTiles; j++) {
					int num;
					int x, y;
					num = data.readByte();
					x = data.readShort();
					y = data.readShort();
					if (isInMapInfo(num)) {
						if (registry.getTile(num) == null) {
							levelImages[arrayCounter + j] = app.cropImage(
									levelImage, x, y);
						} else {
							levelImages[arrayCounter + j] = null;
						}
					} else {
						levelImages[arrayCounter + j] = null;
					}
				}
				// After the loop j equals numTiles, so the next set's slots start right after this
				// one's.
				arrayCounter += j;
				levelImage = null;
				System.gc();
			}
			// numSets is reused here as the count of animation records.
			final FrameSet[] animationSets = new FrameSet[numSets = data
					.readByte()];
			for (i = 0; i < animationSets.length; i++) {
				byte numFrames, animationRate, stride;

				numFrames = data.readByte();
				animationRate = data.readByte();
				stride = data.readByte();
				final Image[] animationBuffer = new Image[numFrames];
				// In stride mode 1 the frames form four equal blocks; the second and fourth are
				// mirrored copies of the block before them and read no bytes. With 8 frames,
				// indexes 0, 1, 4 and 5 are read and 2, 3, 6 and 7 are mirrored.
				final int strideAmount = animationBuffer.length / 4;
				boolean imgsLoaded = true;
				for (j = 0; j < animationBuffer.length; j++) {
					if (stride == 1
							&& ((j >= strideAmount && j < strideAmount * 2) || (j >= strideAmount * 3 && j < strideAmount * 4))) {
						if (animationBuffer[j - strideAmount] != null) {
							animationBuffer[j] = GameCanvas
									.mirrorImage(animationBuffer[j
											- strideAmount]);
						} else {
							imgsLoaded = false;
						}
					} else {
						// Frame indexes are 1-based; a null image (one that was not cropped) marks
						// the set as incomplete.
						animationBuffer[j] = levelImages[data.readByte() - 1];
						if (animationBuffer[j] == null) {
							imgsLoaded = false;
						}
					}
				}
				// An incomplete set, or a stride value other than 1 or 2, leaves its animationSets
				// slot null. Passing 1 makes FrameSet split the frames into four facing blocks,
				// while passing 0 leaves its stride at 0.
				if (imgsLoaded) {
					if (stride == 1) {
						animationSets[i] = new FrameSet(animationBuffer,
								animationRate, 1);
					} else if (stride == 2) {
						animationSets[i] = new FrameSet(animationBuffer,
								animationRate, 0);
					}
				}
			}
			// numImages is reused as the count of type records, and i is both the type id and its
			// registry index.
			for (i = 0, numImages = data.readByte(); i < numImages; i++) {
				byte typeId;

				typeId = data.readByte();
				if (isInMapInfo(i)) {
					if (registry.getTile(i) == null) {
						int imgCounter, height, cost, value, damage;
						boolean blocking, animated, solid, breakable, hidden;
						cost = value = damage = imgCounter = 0;
						blocking = animated = solid = breakable = hidden = false;
						// The image index is 1-based; it selects an animation set for types 1 and
						// 2 and a single cropped image for type 3.
						imgCounter = data.readByte() - 1;
						height = data.readByte();
						blocking = toBool(data.readByte());
						animated = toBool(data.readByte());
						// Object records carry 8 extra bytes: solid, breakable, a 2-byte cost,
						// value, damage, one skipped byte and hidden.
						if (typeId == 2 || typeId == 3) {
							solid = toBool(data.readByte());
							breakable = toBool(data.readByte());
							cost = data.readShort();
							value = data.readByte();
							damage = data.readByte();
							data.readByte();
							hidden = toBool(data.readByte());
						}
						// A typeId other than 1, 2 or 3 leaves newType null, and that null is
						// still stored at this index.
						TileType newType = null;
						if (typeId == 1) {
							newType = new AnimatedTileType(
									animationSets[imgCounter], height, blocking,
									animated);
						} else if (typeId == 2) {
							newType = new MapObject(animationSets[imgCounter], height,
									blocking, animated, solid, cost, breakable,
									damage, hidden, value);
						} else if (typeId == 3) {
							newType = new MapObject(levelImages[imgCounter], height,
									blocking, animated, solid, cost, breakable,
									damage, hidden, value);
						}
						// clearAll at the start nulls entries without shrinking the list, so on
						// later loads setTile can write each index back.
						if (firstLoad) {
							registry.addTile(newType);
						} else {
							registry.setTile(newType, i);
						}
					} else {
						// Every record has 4 common bytes, and object records have 8 more, so
						// skipping 4 or 12 keeps the stream on the next typeId. A null placeholder
						// on the first load keeps the indexes in line with i.
						if (typeId == 2 || typeId == 3) {
							data.skipBytes(12);
						} else {
							data.skipBytes(4);
						}
						if (firstLoad) {
							registry.addTile(null);
						}
					}
				} else {
					if (typeId == 2 || typeId == 3) {
						data.skipBytes(12);
					} else {
						data.skipBytes(4);
					}
					if (firstLoad) {
						registry.addTile(null);
					}
				}
			}
			System.gc();
			data.close();
			// Only cleared after a full read, so a load that throws keeps appending on the next
			// call.
			firstLoad = false;
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an existing cell tile whose MapObject type equals the given one, so non-destructible
	 * objects share a single instance; a destructible match returns null so the caller makes its
	 * own tile.
	 */
	private final Tile findSharedTile(final int id, final TileType type) {
		final Enumeration i = cells.elements();
		Tile temp = null;
		TileType cur = null;
		while (i.hasMoreElements()) {
			if ((cur = (temp = (Tile) i.nextElement()).getType()) instanceof MapObject) {
				if (type.equals(cur)) {
					if (((MapObject) cur).isDestructible()) {
						return null;
					} else {
						return temp;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The map file holds a side byte, a time short and a skipped int, then side×side cells, each
	 * with a tile count and one type id per tile, followed by lists of start, animated, cleared,
	 * facing, selected and moving cells.
	 */
	public final GameMap loadMap(final GameMap map, final int questNo,
			final int stageWidth, final int stageHeight) throws Exception {
		cells.removeAllElements();
		final Object ref = new Object();
		final DataInputStream data = new DataInputStream(
				ref.getClass().getResourceAsStream(
						"/map_" + questNo + ".dat"));
		Tile tile = null;
		byte side = 0, x, y;
		short time;
		GameMap ret = null;
		side = data.readByte();
		time = data.readShort();
		data.readInt();
		if (map == null) {
			ret = new GameMap(side, app, stageWidth, stageHeight);
		} else {
			map.release();
			System.gc();
			ret = new GameMap(side, app, stageWidth, stageHeight);
		}
		System.gc();
		app.setTimer(time, false);
		byte blocks = 0;
		int amount = 0;
		for (int i = 0; i < side; i++) {
			for (int j = 0; j < side; j++) {
				blocks = data.readByte();
				// Each stack is created with room for five tiles.
				for (int g = 0; g < blocks; g++) {
					byte cellType = data.readByte();
					TileType type = TileRegistry.getInstance().getTile(cellType);
					tile = null;
					// MapObject types get a shared AnimatedTile and AnimatedTileType types get a
					// new DamageTile per cell.
					if (type instanceof MapObject) {
						if ((tile = findSharedTile(cellType, type)) == null) {
							tile = new AnimatedTile((MapObject) type);
							cells.addElement(tile);
						}
					} else if (type instanceof AnimatedTileType) {
						tile = new DamageTile((AnimatedTileType) type);
					}
					if (ret.getStack(i, j) == null) {
						ret.setStack(i, j, new TileStack(5));
					}
					ret.getStack(i, j).push(tile);
					// Stacks holding a hidden object are also registered with the map.
					if (type instanceof MapObject) {
						if (((MapObject) type).isHidden()) {
							ret.addHidden(ret.getStack(i, j));
						}
					}
				}
			}
		}
		// The start entry gives x, y and a depth counted from the bottom of the stack; the tile
		// found there must be a DamageTile.
		x = data.readByte();
		y = data.readByte();
		amount = data.readByte();
		tile = getTileAt(ret.getStack(x, y), amount);
		((DamageTile) tile).setActive(true);
		ret.setStartTile((DamageTile) tile, x, y);
		// Each animated entry gives x, y and a depth, and the tile found there must be an
		// AnimatedTile.
		for (int i = 0, c = data.readByte(); i < c; i++) {
			x = data.readByte();
			y = data.readByte();
			amount = data.readByte();
			tile = getTileAt(ret.getStack(x, y), amount);
			ret.addAnimatedTile((AnimatedTile) tile);
		}
		for (int i = 0, c = data.readByte(); i < c; i++) {
			x = data.readByte();
			y = data.readByte();
			ret.clearCell(x, y);
		}
		byte facing = 0;
		// The top tile must be a DamageTile, and setStartFacing also turns it that way.
		for (int i = 0, c = data.readByte(); i < c; i++) {
			x = data.readByte();
			y = data.readByte();
			facing = data.readByte();
			((DamageTile) ret.getStack(x, y).peek()).setStartFacing(facing);
		}
		// Only the top tile is checked, and only an AnimatedTile is marked.
		for (int i = 0, c = data.readByte(); i < c; i++) {
			x = data.readByte();
			y = data.readByte();
			if ((tile = ret.getStack(x, y).peek()) instanceof AnimatedTile) {
				((AnimatedTile) tile).setSelected(true);
			}
		}
		// Each mover record is x, y, depth, offsetX, offsetY, a loops flag, the first and last
		// frame, then a count byte and that many x,y pairs.
		for (int i = 0, c = data.readByte(); i < c; i++) {
			x = data.readByte();
			y = data.readByte();
			amount = data.readByte();
			TileStack stack = ret.getStack(x, y);
			tile = getTileAt(stack, amount);
			byte offsetX = data.readByte();
			byte offsetY = data.readByte();
			boolean loops = toBool(data.readByte());
			byte firstFrame = data.readByte();
			byte lastFrame = data.readByte();
			int[][] coords = new int[data.readByte()][2];
			for (int j = 0; j < coords.length; j++) {
				coords[j][0] = data.readByte();
				coords[j][1] = data.readByte();
			}
			// A non-null result means this type has a shared instance, so the mover gets its own
			// AnimatedTile, swapped in at the top of the stack and added to cells. The cast holds
			// because findSharedTile only matches MapObject types.
			if (findSharedTile(-1, tile.getType()) != null) {
				tile = new AnimatedTile((MapObject) tile.getType());
				cells.addElement(tile);
				stack.pop();
				stack.push(tile);
			}
			ret.addMover(x, y, tile, offsetX, offsetY, coords, firstFrame,
					lastFrame, loops);
		}
		data.close();
		return ret;
	}

	/**
	 * The info file is a count byte followed by that many id bytes; a failure is only printed and
	 * the previous mapInfo is kept.
	 */
	protected final void loadMapInfo(final int mapNo) {
		try {
			final Object ref = new Object();
			final DataInputStream data = new DataInputStream(
					ref.getClass().getResourceAsStream(
							"/map_info_" + mapNo + ".dat"));
			mapInfo = new byte[data.readByte()];
			for (int i = 0; i < mapInfo.length; i++) {
				mapInfo[i] = data.readByte();
			}
			data.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored ids are signed bytes, so only ids from -128 to 127 can match.
	 */
	protected final boolean isInMapInfo(final int id) {
		boolean flag = false;
		for (int i = 0; i < mapInfo.length; i++) {
			if (id == mapInfo[i]) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public final void setMapInfo(final byte[] info) throws Exception {
		mapInfo = info;
		// A negative number skips loadMapInfo, so the level is rebuilt from the given ids.
		loadLevel(-2);
	}

	// Returns the tile at the given depth, restoring the tiles above it
	protected final Tile getTileAt(final TileStack source, final int num) {
		Tile ret = null;
		// Depth counts from the bottom: with 4 tiles and num 1, len is 2, so two tiles are popped,
		// the tile at index 1 is peeked and the two are pushed back.
		final int len = source.size() - num - 1;
		final Tile[] stack = new Tile[len];
		for (int i = 0; i < len; i++) {
			stack[i] = source.pop();
		}
		ret = source.peek();
		// Pushing in reverse pop order restores the original order, and push recomputes each
		// height, so totalHeight ends where it began.
		for (int i = len - 1; i >= 0; i--) {
			source.push(stack[i]);
		}
		return ret;
	}

	/**
	 * Any nonzero byte counts as true.
	 */
	protected final boolean toBool(final int n) {
		if (n == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the live static Vector that loadMap fills.
	 */
	public static final Vector getCells() {
		return cells;
	}
}
