/**
 * Shared singleton list of tile types, where the index is the type id read from game.dat. getTile
 * returns null past the current size, and clearAll disposes each type and nulls its slot but keeps
 * the size, so ids stay valid for setTile on the next load.
 */
public final class TileRegistry {
	private static TileRegistry instance = null;
	private ObjectList objects = new ObjectList();
	public static byte playerTileId = 11, cols = 13;

	private TileRegistry() {
	}

	public static final TileRegistry getInstance() {
		if (instance == null) {
			instance = new TileRegistry();
		}
		return instance;
	}

	public final TileType getTile(final int index) {
		if (index >= objects.size()) {
			return null;
		}
		return (TileType) objects.get(index);
	}

	public final void addTile(final TileType type) {
		objects.add(type);
	}

	public final void setTile(final TileType type, final int index) {
		objects.set(type, index);
	}

	public final void clearAll() {
		final Object[] items = objects.getItems();
		final int len = items.length;
		for (int i = 0; i < len; i++) {
			TileType type;
			if ((type = (TileType) items[i]) != null) {
				type.dispose();
				objects.set(null, i);
			}
		}
	}

}
