// Generator of the game's data files: writes every file the game reads into src/main/resources
// (texts, tile pictures and types, levels, placeholder HUD pictures) from tools/text.txt and
// tools/levels.txt, and checks that each level can be won. Run from the repository root:
//     java tools/MakeData.java
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Unchecked casts are needed for the generic array of stacks built in level().
 */
@SuppressWarnings("unchecked")
public class MakeData {
    /**
     * out() creates this directory, but png() does not, so main runs text() first.
     */
    static final String OUT = "src/main/resources/";
    // Tile types by index: record kind (1 animated sprite, 2 framed object, 3 object), height id,
    // blocking, solid, breakable, cost, value (0 score, 1 coolant, 2 time, 3 none), damage,
    // hidden, colour.
    static final int[][] T = {
        {3, 4, 0, 0, 0, 0, 3, 0, 0, 0xD8C088},    // 0 sand floor
        {3, 4, 0, 0, 0, 0, 3, 0, 0, 0x8A7A66},    // 1 dark floor
        {3, 6, 1, 1, 0, 0, 3, 0, 0, 0xA88858},    // 2 low wall
        {3, 24, 1, 1, 0, 0, 3, 0, 0, 0xC8B490},   // 3 pillar
        {3, 4, 0, 0, 0, 0, 3, 0, 0, 0x5FA8A0},    // 4 mosaic floor
        {3, 4, 0, 0, 0, 0, 3, 0, 0, 0xB86A58},    // 5 red floor
        {3, 2, 0, 0, 0, 0, 3, 1, 0, 0x707078},    // 6 spikes
        {3, 10, 0, 1, 1, 0, 3, 0, 0, 0xC89860},   // 7 cracked block
        {2, 6, 0, 0, 0, 100, 0, 0, 0, 0xF0C820},  // 8 treasure
        {3, 20, 1, 1, 0, 0, 3, 0, 0, 0x7C9C7C},   // 9 statue
        {3, 4, 0, 0, 0, 0, 3, 0, 0, 0xB8AC90},    // 10 floor
        {1, 9, 0, 0, 0, 0, 3, 0, 0, 0xD8C070},    // 11 player
        {2, 5, 0, 0, 0, 0, 3, 1, 0, 0x206848},    // 12 scarab
        {3, 4, 0, 0, 0, 0, 3, 0, 0, 0x6078B8},    // 13 blue floor
        {3, 8, 0, 0, 0, 10, 2, 0, 0, 0xE0B050},   // 14 hourglass
        {3, 8, 0, 0, 0, 0, 1, 0, 0, 0x4090E0},    // 15 water jar
        {3, 2, 0, 0, 0, 0, 3, 0, 1, 0x302018},    // 16 exit
        {3, 12, 1, 1, 0, 0, 3, 0, 0, 0xD0A060},   // 17 sandstone wall
        {3, 4, 0, 0, 0, 0, 3, 0, 0, 0x78A868},    // 18 green floor
        {3, 12, 1, 1, 0, 0, 3, 0, 0, 0x98704C},   // 19 wall
        {3, 12, 1, 1, 0, 0, 3, 0, 0, 0xD8B840},   // 20 gold wall
        {1, 10, 0, 0, 0, 0, 3, 0, 0, 0xE8E4D0}};  // 21 mummy guard
    /**
     * Type indices with special drawing or level meaning. The guard, 21, is used as a literal.
     */
    static final int PLAYER = 11, TREASURE = 8, EXIT = 16, SCARAB = 12;

    /**
     * The PNG pictures are written after text(), tiles() and levels() have created OUT through
     * out().
     */
    public static void main(String[] a) throws Exception {
        text();
        tiles();
        levels();
        pic("HUDLEFT.dat", 14, 100, 0x4A3020);
        pic("HUDTOP.dat", 99, 14, 0x4A3020);
        pic("HUDBACK.dat", 128, 28, 0x004E49);
        pic("ARROW.dat", 5, 5, 0xF0E040);
        pic("blitz_complete.png", 100, 86, 0x203040);
        pic("inback_6colors.png", 64, 64, 0x24201C);
        // The heat icon is four 21 x 19 frames stacked from blue to red, the size PlayTest
        // compares at the HUD.
        BufferedImage b = img(21, 76);
        int[] heat = {0x2060E0, 0x20C060, 0xE0C020, 0xE02020};
        for (int i = 0; i < 4; i++) box2(0, i * 19, 21, 19, heat[i]);
        png(b, OUT + "KEFF.dat");
        // The title is a dark box with a gold triangle on it. The stop sign is a red box with two
        // white bars.
        b = img(96, 34);
        box2(0, 0, 96, 34, 0x203060);
        poly(0xC8A040, 48, 4, 78, 30, 18, 30);
        png(b, OUT + "TITLE.dat");
        b = img(60, 20);
        box2(0, 0, 60, 20, 0xC03030);
        box(24, 5, 4, 10, 0xFFFFFF);
        box(32, 5, 4, 10, 0xFFFFFF);
        png(b, OUT + "STOP.dat");
    }

    // ---- texts: export_EN.dat and export.dat_<GROUP>_EN.dat ----
    static void text() throws IOException {
        // LinkedHashMap keeps the groups in file order, which is the order written to the index.
        Map<String, List<String[]>> groups = new LinkedHashMap<>();
        List<String[]> cur = null;
        List<Integer> limits = new ArrayList<>();
        // Each '@n' line must carry the count at its position here, in order. A mismatch aborts
        // the run with "help order".
        int[] slots = {8, 16, 14, 15, 12, 21, 7, 6, 19, 10, 8};
        int block = 0;
        for (String l : Files.readAllLines(Paths.get("tools/text.txt"))) {
            if (l.isBlank() || l.startsWith("#")) continue;
            if (l.startsWith("[")) {
                // A "[NAME]" line opens group NAME, and the lines that follow fill it.
                groups.put(l.substring(1, l.length() - 1), cur = new ArrayList<>());
            } else if (l.startsWith("@")) {
                if (Integer.parseInt(l.substring(1)) != slots[block]) throw new Error("help order: " + l);
                // The first '@' only switches to help mode. Each later one records the lines
                // gathered so far, so eleven markers give ten limits.
                if (block++ > 0) limits.add(cur.size());
            } else if (block > 0) {
                // After the first '@', every plain line, in any group, is stored under key "H"
                // plus its index in that group.
                cur.add(new String[] {"H" + cur.size(), l});
            } else {
                // A line splits at its first space into key and value, and one pair of surrounding
                // quotes is removed. For example, TITLE "Hi there" gives TITLE and Hi there.
                int s = l.indexOf(' ');
                String v = l.substring(s + 1).trim();
                if (v.startsWith("\"")) v = v.substring(1, v.length() - 1);
                cur.add(new String[] {l.substring(0, s), v});
            }
        }
        // Eleven blocks give the ten limits; the help scrolls to line count - 4 at most.
        if (limits.size() != 10 || limits.get(9) > groups.get("TEXT_Help").size() - 4)
            throw new Error("help: 11 blocks needed, the last of 4 lines or more");
        // The index file holds "EN", the group count, then each group's name and a byte: 10, the
        // number of help limits, for TEXT_Help and 0 for the others.
        DataOutputStream idx = out("export_EN.dat");
        idx.writeUTF("EN");
        idx.writeInt(groups.size());
        for (String g : groups.keySet()) {
            boolean help = g.equals("TEXT_Help");
            idx.writeUTF(g);
            idx.writeByte(help ? 10 : 0);
            // Each group file holds the count, then all keys, then all values in the same order,
            // and for help the ten limits.
            DataOutputStream d = out("export.dat_" + g + "_EN.dat");
            d.writeInt(groups.get(g).size());
            for (String[] kv : groups.get(g)) d.writeUTF(kv[0]);
            for (String[] kv : groups.get(g)) d.writeUTF(kv[1]);
            if (help) for (int n : limits) d.writeInt(n);
            d.close();
        }
        idx.close();
    }

    // ---- tiles: images.dat (one PNG strip a type) and game.dat ----
    static void tiles() throws IOException {
        // images.dat is the strips' PNGs end to end. Their lengths go into game.dat so that the
        // file can be split again.
        ByteArrayOutputStream strips = new ByteArrayOutputStream();
        List<byte[]> pngs = new ArrayList<>();
        List<List<BufferedImage>> all = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < T.length; i++) {
            List<BufferedImage> l = draw(i, T[i][1], T[i][9]);
            all.add(l);
            count += l.size();
            int h = 0;
            for (BufferedImage b : l) h += b.getHeight();
            // Every frame is 24 wide and stacked top to bottom in one strip for each type.
            BufferedImage s = new BufferedImage(24, h, BufferedImage.TYPE_INT_ARGB);
            h = 0;
            for (BufferedImage b : l) {
                s.getGraphics().drawImage(b, 0, h, null);
                h += b.getHeight();
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(s, "png", o);
            pngs.add(o.toByteArray());
            strips.write(o.toByteArray());
        }
        Files.write(Paths.get(OUT + "images.dat"), strips.toByteArray());
        // game.dat starts with the type count and each strip PNG's length written in 16 bits, then
        // the total frame count.
        DataOutputStream d = out("game.dat");
        d.writeByte(T.length);
        for (byte[] p : pngs) d.writeShort(p.length);
        d.writeByte(count);
        int[] first = new int[T.length];
        // Frame ids start at 1 and run across all types, and first[i] is type i's first id. Types
        // 0 to 7 have one frame each, so first[8] is 9.
        int id = 1;
        for (int i = 0; i < T.length; i++) {
            first[i] = id;
            d.writeByte(all.get(i).size());
            int y = 0;
            for (BufferedImage b : all.get(i)) {
                d.writeByte(i);
                d.writeShort(y);
                // Each frame records its type and its top and bottom rows in the strip. Player
                // frames are 17 high (h 9 + 8), so they span 0-17, 17-34, 34-51 and 51-68.
                d.writeShort(y += b.getHeight());
                id++;
            }
        }
        // Animation sets: player, treasure, scarab, guard. Stride-1 sets list only their first and
        // third blocks; the loader mirrors the others.
        int[][] sets = {{8, 3, 1, 0, 1, 2, 3}, {2, 4, 2, 0, 1}, {2, 2, 2, 0, 1}, {4, 6, 1, 0, 1}};
        // setType links each animation set to its tile type.
        int[] setType = {PLAYER, TREASURE, SCARAB, 21};
        d.writeByte(sets.length);
        for (int s = 0; s < sets.length; s++) {
            d.writeByte(sets[s][0]);
            d.writeByte(sets[s][1]);
            d.writeByte(sets[s][2]);
            // The first three numbers are written as they are, and the rest become global frame
            // ids. For the treasure set {2, 4, 2, 0, 1}, this gives 2, 4, 2, 9, 10.
            for (int j = 3; j < sets[s].length; j++) d.writeByte(first[setType[s]] + sets[s][j]);
        }
        d.writeByte(T.length);
        for (int i = 0; i < T.length; i++) {
            int[] t = T[i];
            int set = 0;
            while (set < 4 && setType[set] != i) set++;
            d.writeByte(t[0]);
            // Kind-3 types store their frame id. The others store their 1-based set number, which
            // is 1 to 4 because every kind-1 and kind-2 type in T has a set.
            d.writeByte(t[0] == 3 ? first[i] : set + 1);
            d.writeByte(t[1]);
            d.writeByte(t[2]);
            d.writeByte(t[0] == 3 ? 0 : 1);
            // Records for kind 1 (player, guard) end here. The others add solid, breakable, cost
            // as a short, value kind, damage, a zero byte and hidden.
            if (t[0] != 1) {
                d.writeByte(t[3]);
                d.writeByte(t[4]);
                d.writeShort(t[5]);
                d.writeByte(t[6]);
                d.writeByte(t[7]);
                d.writeByte(0);
                d.writeByte(t[8]);
            }
        }
        d.close();
    }

    // The images of type i (height h): a block is 24 x (h + 12), its top face a 24x12 diamond;
    // an object stands on the floor face that lies at rows h..h+12 of its image.
    static List<BufferedImage> draw(int i, int h, int c) {
        List<BufferedImage> l = new ArrayList<>();
        // The player gets four frames: 0 and 1 from the back, 2 and 3 from the front, with odd
        // frames stepping. The guard gets one back frame and one front frame.
        if (i == PLAYER || i == 21) {
            for (int f = 0; f < (i == PLAYER ? 4 : 2); f++) {
                boolean back = f < (i == PLAYER ? 2 : 1), step = f % 2 == 1 && i == PLAYER;
                l.add(img(24, h + 8));
                // y puts the figure's top at h - 9: row 0 for the player (h 9) and row 1 for the
                // guard (h 10).
                int y = h - 9, skin = i == PLAYER ? 0xF0C090 : c;
                box(step ? 8 : 9, y + 13, 2, 4, 0x604028);
                box(step ? 14 : 13, y + 13, 2, 4, 0x604028);
                box(8, y + 7, 8, 7, back ? dk(c, 80) : c);
                oval(8, y + 1, 8, 7, back ? dk(skin, 60) : skin);
                if (i == PLAYER) {
                    box(9, y, 6, 2, 0x7A5030);
                    box(4, y + 2, 13, 1, 0x7A5030);
                } else {
                    // Bandage stripes are drawn every third row across the guard's body.
                    for (int s = y + 3; s < y + 14; s += 3) box(8, s, 8, 1, 0xA8A490);
                    box(back ? 6 : 4, y + 8, 4, 2, back ? dk(c, 80) : c);
                }
                if (back) box(7, y + 4, 1, 2, dk(skin, 80));
                else {
                    box(9, y + 4, 1, 1, i == PLAYER ? 0 : 0xE00000);
                    box(11, y + 4, 1, 1, i == PLAYER ? 0 : 0xE00000);
                    box(7, y + 5, 1, 1, skin);
                }
            }
        } else if (i == TREASURE) {
            // Treasure has two frames, and the second adds a white sparkle cross.
            for (int f = 0; f < 2; f++) {
                l.add(img(24, h + 8));
                poly(dk(c, 70), 6, 7, 18, 7, 12, 13);
                poly(c, 6, 7, 12, 2, 18, 7);
                if (f == 1) {
                    box(16, 1, 1, 5, 0xFFFFFF);
                    box(14, 3, 5, 1, 0xFFFFFF);
                }
            }
        } else if (i == SCARAB) {
            for (int f = 0; f < 2; f++) {
                l.add(img(24, h + 8));
                // The three legs shift one pixel in frame 1, which makes a two-frame walk.
                for (int x = 8; x < 17; x += 4) box(x + f, 5 + 1, 1, 7, 0x102010);
                oval(7, 5, 10, 7, c);
                oval(4, 7, 4, 4, dk(c, 60));
                box(12, 6, 1, 5, dk(c, 60));
            }
        } else if (i == 6 || i == EXIT) {
            l.add(img(24, h + 12));
            // Spikes and the exit are a floor diamond with an inner darker diamond. Spikes add
            // three points at x 6, 12 and 18, and the exit adds three short bars.
            poly(i == 6 ? c : 0xD8B840, 0, 8, 12, 2, 24, 8, 12, 14);
            poly(dk(c, 70), 3, 8, 12, 3, 21, 8, 12, 13);
            for (int x = 6; x < 19; x += 6) {
                if (i == 6) poly(0xD0D0D8, x - 2, 9, x + 2, 9, x, 2);
                else box(x - 2, 6 + x / 6, 4, 1, 0x806040);
            }
        } else if (i == 14) {
            l.add(img(24, h + 8));
            poly(c, 8, 3, 16, 3, 12, 8);
            poly(c, 12, 8, 16, 13, 8, 13);
            box(7, 1, 10, 2, 0x705030);
            box(7, 13, 10, 2, 0x705030);
        } else if (i == 15) {
            l.add(img(24, h + 8));
            oval(6, 5, 12, 10, c);
            box(9, 1, 6, 5, dk(c, 80));
            box(8, 1, 8, 1, dk(c, 60));
            box(9, 8, 1, 2, 0xFFFFFF);
        } else {
            l.add(img(24, h + 12));
            // The pillar and the statue are half width. The block starts at (12 - w/2, 6 - w/4):
            // (0, 0) for 24 and (6, 3) for 12, so it is centred on the floor diamond.
            int w = i == 3 || i == 9 ? 12 : 24;
            block(12 - w / 2, 6 - w / 4, w, h, c);
            if (i == 7) {
                // G is the graphics of the image img() just made, so the cracks land on this
                // block.
                Graphics2D g = G;
                g.setColor(new Color(dk(c, 50)));
                g.drawLine(4, 9, 8, 13);
                g.drawLine(8, 13, 7, 18);
                g.drawLine(16, 4, 13, 7);
                g.drawLine(17, 14, 20, 18);
            }
        }
        return l;
    }

    // ---- levels: map_<n>.dat and map_info_<n>.dat from tools/levels.txt ----
    static void levels() throws IOException {
        Map<Character, String[]> key = new HashMap<>();
        List<String> rows = new ArrayList<>(), movers = new ArrayList<>();
        int n = 0, time = 0, floor = 0;
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("tools/levels.txt")));
        // A trailing "level" with no numbers flushes the last level's rows and keeps time and
        // floor.
        lines.add("level");
        for (String l : lines) {
            if (l.isBlank() || l.startsWith("//")) continue;
            String[] w = l.trim().split("\\s+");
            // A key line has the form "key <char> <tokens...>": the character is read at index 4
            // and the tokens from the third word on.
            if (w[0].equals("key")) key.put(l.charAt(4), Arrays.copyOfRange(w, 2, w.length));
            else if (w[0].equals("mover")) movers.add(l);
            else if (w[0].equals("level")) {
                // A header writes the rows gathered before it using the previous header's time and
                // floor, then reads its own for the rows that follow.
                if (!rows.isEmpty()) level(++n, time, floor, rows, movers, key);
                rows.clear();
                movers.clear();
                if (w.length > 1) {
                    time = Integer.parseInt(w[1]);
                    floor = Integer.parseInt(w[2]);
                }
            } else rows.add(l.trim());
        }
        if (n != 13) throw new Error("13 levels expected, got " + n);
    }

    static void level(int n, int time, int floor, List<String> rows, List<String> movers,
            Map<Character, String[]> key) throws IOException {
        int side = rows.size();
        // Stacks are indexed [column][row], the column being the character's position in its row
        // line.
        List<Integer>[][] st = new List[side][side];
        int[] start = null;
        List<int[]> face = new ArrayList<>(), sel = new ArrayList<>(), exits = new ArrayList<>();
        TreeSet<Integer> used = new TreeSet<>(List.of(PLAYER));
        for (int r = 0; r < side; r++) {
            if (rows.get(r).length() != side) throw new Error("level " + n + ": row " + r + " length");
            for (int c = 0; c < side; c++) {
                String[] k = key.get(rows.get(r).charAt(c));
                List<Integer> s = st[c][r] = new ArrayList<>();
                for (String t : k) {
                    // "@n" adds a face entry (c, r, n) instead of a tile, and "f" stands for the
                    // level's floor type.
                    if (t.startsWith("@")) face.add(new int[] {c, r, Integer.parseInt(t.substring(1))});
                    else s.add(t.equals("f") ? floor : Integer.parseInt(t));
                }
                used.addAll(s);
                int top = s.isEmpty() ? -1 : s.get(s.size() - 1);
                if (top == PLAYER) {
                    if (start != null) throw new Error("level " + n + ": two starts");
                    // The start records the player's index within its stack.
                    start = new int[] {c, r, s.size() - 1};
                }
                if (top == TREASURE) sel.add(new int[] {c, r, s.size() - 1});
                if (top == EXIT) exits.add(new int[] {c, r});
            }
        }
        List<int[][]> paths = new ArrayList<>();
        for (String m : movers) {
            String[] w = m.trim().split("\\s+");
            int[][] p = new int[w.length - 2][];
            for (int j = 2; j < w.length; j++) {
                String[] xy = w[j].split(",");
                int[] q = p[j - 2] = new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
                // Every path point must be a stack of just the floor tile, and each point after
                // the first must be one orthogonal step from the one before. For example, 2,3 then
                // 2,4 passes, but 2,3 then 3,4 fails.
                if (!st[q[0]][q[1]].equals(List.of(floor)) || j > 2
                        && Math.abs(q[0] - p[j - 3][0]) + Math.abs(q[1] - p[j - 3][1]) != 1)
                    throw new Error("level " + n + ": bad mover path " + m);
            }
            paths.add(p);
        }
        if (start == null || sel.isEmpty() || exits.isEmpty()) throw new Error("level " + n + ": start, treasure and exit needed");
        // The check runs before scarabs are added, so their path cells still count as plain floor.
        check(n, st, start, sel, exits);
        for (int[][] p : paths) {
            st[p[0][0]][p[0][1]].add(SCARAB);
            used.add(SCARAB);
        }
        // The map file holds the side, the time, an int 0, then each stack column by column as a
        // count and its tile bytes.
        DataOutputStream d = out("map_" + n + ".dat");
        d.writeByte(side);
        d.writeShort(time);
        d.writeInt(0);
        for (int c = 0; c < side; c++) {
            for (int r = 0; r < side; r++) {
                d.writeByte(st[c][r].size());
                for (int t : st[c][r]) d.writeByte(t);
            }
        }
        // Then follow the start (column, row, stack index), the treasures with their stack index,
        // a zero byte, the face entries, and the treasures again without index.
        d.write(new byte[] {(byte) start[0], (byte) start[1], (byte) start[2]});
        d.writeByte(sel.size());
        for (int[] s : sel) d.write(new byte[] {(byte) s[0], (byte) s[1], (byte) s[2]});
        d.writeByte(0);
        d.writeByte(face.size());
        for (int[] s : face) d.write(new byte[] {(byte) s[0], (byte) s[1], (byte) s[2]});
        d.writeByte(sel.size());
        for (int[] s : sel) d.write(new byte[] {(byte) s[0], (byte) s[1]});
        d.writeByte(paths.size());
        for (String m : movers) {
            // Removing from the front pairs each mover line with the path parsed from it, in the
            // same order.
            int[][] p = paths.remove(0);
            // Each mover's record is its start cell, fixed bytes 1, 0, 0, a loop flag, fixed bytes
            // 0 and 1, then the path length and its points.
            d.write(new byte[] {(byte) p[0][0], (byte) p[0][1], 1, 0, 0,
                    (byte) (m.contains("loop") ? 1 : 0), 0, 1, (byte) p.length});
            for (int[] q : p) d.write(new byte[] {(byte) q[0], (byte) q[1]});
        }
        d.close();
        d = out("map_info_" + n + ".dat");
        // The info file lists the used types in ascending order. It always includes the player and
        // includes the scarab only when there are movers.
        d.writeByte(used.size());
        for (int t : used) d.writeByte(t);
        d.close();
    }

    // Every treasure and the exit must be reachable from the start. Spikes, walls and void cells
    // stop the search; cracked blocks and guards count as open (fire breaks or stuns them), and so
    // do the scarabs' paths (plain floor; the player waits for the scarab to pass).
    static void check(int n, List<Integer>[][] st, int[] start, List<int[]> sel, List<int[]> exits) {
        // A breadth-first search over the four neighbours runs from the start cell, and seen marks
        // the cells reached.
        int side = st.length;
        boolean[][] seen = new boolean[side][side];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        q.add(start);
        seen[start[0]][start[1]] = true;
        while (!q.isEmpty()) {
            int[] p = q.poll();
            for (int k = 0; k < 4; k++) {
                int c = p[0] + (k == 0 ? 1 : k == 1 ? -1 : 0), r = p[1] + (k == 2 ? 1 : k == 3 ? -1 : 0);
                // Out-of-range cells, cells already seen and empty stacks (void) are skipped.
                if (c < 0 || r < 0 || c >= side || r >= side || seen[c][r] || st[c][r].isEmpty()) continue;
                boolean open = true;
                // A cell is open only if every tile in it is non-blocking, not solid or breakable,
                // and harmless. The cracked block (solid and breakable) is open, the pillar
                // (blocking) is closed, and spikes (damage 1) are closed.
                for (int t : st[c][r]) open &= T[t][2] == 0 && (T[t][3] == 0 || T[t][4] == 1) && T[t][7] == 0;
                // Any neighbour stack examined with more than four tiles aborts the build, whether
                // or not it is open.
                if (st[c][r].size() > 4) throw new Error("level " + n + ": stack too high");
                if (open) {
                    seen[c][r] = true;
                    q.add(new int[] {c, r});
                }
            }
        }
        for (int[] s : sel) if (!seen[s[0]][s[1]]) throw new Error("level " + n + ": treasure at " + s[0] + "," + s[1]);
        // Each exit must be reached and must stand in a stack of exactly two tiles.
        for (int[] s : exits) if (!seen[s[0]][s[1]] || st[s[0]][s[1]].size() != 2)
            throw new Error("level " + n + ": exit at " + s[0] + "," + s[1]);
    }

    // ---- drawing helpers ----
    static Graphics2D G;

    /**
     * Every drawing helper draws into the image made last, so each frame must be drawn right after
     * its img() call.
     */
    static BufferedImage img(int w, int h) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        G = b.createGraphics();
        return b;
    }

    /**
     * Each channel is scaled by pct/100, and alpha is dropped: dk(0xC89860, 50) gives 0x644C30.
     */
    static int dk(int c, int pct) {
        return ((c >> 16 & 255) * pct / 100) << 16 | ((c >> 8 & 255) * pct / 100) << 8 | (c & 255) * pct / 100;
    }

    static void poly(int c, int... p) {
        Polygon q = new Polygon();
        for (int i = 0; i < p.length; i += 2) q.addPoint(p[i], p[i + 1]);
        G.setColor(new Color(c));
        G.fillPolygon(q);
    }

    static void box(int x, int y, int w, int h, int c) {
        G.setColor(new Color(c));
        G.fillRect(x, y, w, h);
    }

    static void oval(int x, int y, int w, int h, int c) {
        G.setColor(new Color(c));
        G.fillOval(x, y, w, h);
    }

    // A block w wide and h high whose top face is the diamond from (x, y).
    static void block(int x, int y, int w, int h, int c) {
        // With q as half the width and e as a quarter, the left side is drawn at 75%, the right at
        // 55%, and the top diamond at 85%, with a full-colour inset. For w 24 the top diamond is
        // (0,6), (12,0), (24,6), (12,12).
        int q = w / 2, e = w / 4;
        poly(dk(c, 75), x, y + e, x + q, y + 2 * e, x + q, y + 2 * e + h, x, y + e + h);
        poly(dk(c, 55), x + q, y + 2 * e, x + w, y + e, x + w, y + e + h, x + q, y + 2 * e + h);
        poly(dk(c, 85), x, y + e, x + q, y, x + w, y + e, x + q, y + 2 * e);
        poly(c, x + 2, y + e, x + q, y + 1, x + w - 2, y + e, x + q, y + 2 * e - 1);
    }

    static void pic(String name, int w, int h, int c) throws IOException {
        BufferedImage b = img(w, h);
        box2(0, 0, w, h, c);
        png(b, OUT + name);
    }

    /**
     * box2 draws a one-pixel border at 60% around a full-colour inside.
     */
    static void box2(int x, int y, int w, int h, int c) {
        box(x, y, w, h, dk(c, 60));
        box(x + 1, y + 1, w - 2, h - 2, c);
    }

    static void png(BufferedImage b, String f) throws IOException {
        ImageIO.write(b, "png", new File(f));
    }

    /**
     * out() creates OUT on every call and returns a buffered stream, so callers must close it for
     * the data to reach the file.
     */
    static DataOutputStream out(String f) throws IOException {
        Files.createDirectories(Paths.get(OUT));
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(OUT + f)));
    }
}
