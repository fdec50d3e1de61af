/*
 * Runs the whole application on one full-screen canvas: the opening splash, title and menus, help,
 * level loading, the running game with its HUD, the level-end tally, and the game-over and ending
 * screens. paint switches on screenState and ends each frame by queueing the canvas through
 * callSerially, so run paces the frame with limitFrameRate and calls repaint, and the cycle
 * repeats. Key events either change screenState and the menu arrays or go straight to the GameMap
 * in scene. The map calls back into collect, setRemaining, loseLife, finishLevel and setTimer,
 * which change score, energy, timer and lives and set dirty flags so drawHud redraws only the
 * changed HUD parts. Text comes from resource files, indexed once by loadTextTable and swapped in
 * and out by group through loadTextGroup, and settings persist in the "values" record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable, SoundListener, Screen {
    protected MIDlet midlet;
    protected Thread gameThread;
    protected boolean wallpaperLoaded = false;
    /**
     * Starts at 9, the opening splash. paint and the key handlers use 1 (title), 4 (menus), 8
     * (loading message), 7 (help), 2 (playing), 6 (level-end tally), 10 (score screen), 11 (ending
     * text), 12 (leaving help) and 13 (leaving a game).
     */
    protected int screenState = 9;
    /**
     * Frames of loading message drawn in state 8 before the load runs. At 1, the first frame draws
     * the message and counts down, and the next frame does the blocking load, so the message is on
     * screen while it runs.
     */
    private int menuDelay = 1;
    protected Font font;
    protected int selectedIndex = 0;
    protected int lastSelectedIndex = 0;
    /**
     * Index into soundMenuItems. In playSound, 0, 1 and 2 pick gains 30, 70 and 120, and 3 plays
     * nothing.
     */
    private int soundOption = 2;
    /**
     * Index into confirmMenuItems. 0 turns map music on in loadLevel and resumeGame, and any other
     * value turns it off.
     */
    private int musicOption = 0;
    /**
     * 0, 1 or 2. It picks slowStep, mediumStep or fastStep in resetRound and shifts the level
     * target by 500 in getLevelTarget.
     */
    private int difficulty = 1;
    private final String[] mainMenuItems = new String[4];
    private final String[] soundMenuItems = new String[4];
    private final String[] confirmMenuItems = new String[2];
    private final String[] difficultyItems = new String[3];
    private final String[] optionsItems = new String[4];
    private final String[] pauseItems = new String[4];
    /**
     * Not final because buildStartMenu swaps in a new array of two or three entries depending on
     * maxLevel.
     */
    private String[] startItems = new String[3];
    /**
     * 1 makes state 8 start loadingLevel and 3 makes it open help; -1 until a menu choice sets it.
     */
    private int loadingMode = -1;
    private int loadingLevel = -1;
    private Sound sound = null;
    /**
     * Tile id drawn last on the help screen. returnToMenu resets it to -1 so the next help visit
     * repaints the whole box.
     */
    private int lastHelpTile = -1;
    private boolean paused = false;
    /**
     * The menu shown by drawMenu. The handlers compare it with the arrays above by identity to
     * know which menu is open.
     */
    private String[] currentItems = mainMenuItems;
    private int score;
    /**
     * Timer value captured when a level loads. resetRound copies it back into timer at the start
     * of every try.
     */
    private int timeLeft;
    private int lives;
    private int timer;
    /**
     * Game milliseconds, grown by frameStep each game frame. Every full 1000 is one game second in
     * tick.
     */
    private int frameTimer = 0;
    private Image levelImage;
    /**
     * Top of the HUD strip, 28 pixels above the bottom edge. On a 128-pixel-high screen it is 100.
     */
    private int bottomY;
    /**
     * Base score target for levels 1 to 13, read at index level - 1 by getLevelTarget. Its 13
     * entries match the level limit in advanceLevel.
     */
    private int[] levelThresholds = {1500, 2000, 1500, 1500, 3000, 3000, 1700, 2000, 2700, 1800, 2500, 2500, 5000};
    /**
     * Frame counter shared by every timed screen: splash countdown, score and ending screens,
     * tally steps and the in-game intro messages. It is reset to 0 or a step value on each state
     * change.
     */
    private int stateCounter = 0;
    private boolean soundPlayed = false;
    private Image titleImage;
    private int helpScroll = 0;
    private int helpLineCount = -1;
    private LevelLoader loader;
    /**
     * Tile ids loaded for the help screen and shown beside its lines, indexed through countLimits.
     */
    private byte[] helpTileIds = {8, 16, 14, 15, 12, 21, 7, 6, 19, 10, 8};
    /**
     * Ascending limits read from the tail of the last group file loaded. It is null until the
     * first loadTextGroup call reaches that read.
     */
    private int[] levelLimits;
    /**
     * Kept from 0 to 100. It rises by one per game second in tick, drops by 50 on a kind 1 pickup,
     * and at 90 or more drawHud starts fast mode.
     */
    private int energy = 0;
    private boolean gaugeDirty = true;
    private boolean livesDirty = true;
    private boolean progressDirty = true;
    /**
     * Master flag for drawHud in the game loop. Each specific dirty flag below says which HUD part
     * to repaint once drawHud runs.
     */
    private boolean redraw = true;
    private boolean heatDirty = true;
    private boolean scoreDirty = true;
    private boolean frameDirty = true;
    private boolean timerDirty = true;
    private long frameStartTime;
    private long lastFrameTime;
    /**
     * TimedEffect objects from collected pickups. tick counts them down and asks the map to
     * respawn at their cell.
     */
    private Vector rewards;
    private Image heatIcon;
    private Image arrowImage;
    private boolean fastMode = false;
    /**
     * Counts 0 to 11 on each gauge redraw. In fast mode the arrow is hidden on counts 10 and 11,
     * so it blinks.
     */
    private int arrowFrame = 0;
    private int lastSpeedLevel = 0;
    private boolean menuReturnPending = false;
    private DamageTile playerSprite;
    /**
     * Highlight brightness of the selected menu line. drawMenu moves it between 100 and 220 in
     * steps of 20 and uses it for red and green.
     */
    private int sparkleAlpha = 100;
    private int sparkleDirection = 0;
    /**
     * Cycles 0 to 3. The side lines are skipped when it is 0, so they show on three frames of
     * four.
     */
    private int sparkleIndex = 0;
    /**
     * Remaining count from the map, drawn at the HUD's bottom right.
     */
    private int progress = 0;
    /**
     * Set by returnToMenu so the next drawMenu repaints the full title before the menu box.
     */
    private boolean needsReset = false;
    /**
     * Splash countdown from 20. It offsets the blinking text and moves the sweep line in state 9.
     */
    private int titleBounce = 20;
    private int blinkState = 0;
    private int menuX = 6;
    private int menuY = 45;
    private int menuWidth = 116;
    private int menuHeight = 75;
    private int pauseY = 62;
    private int iconMargin = 2;
    private int lineInset = 15;
    /**
     * Step bounds of the state 6 tally, compared with stateCounter in paint. loseLife jumps
     * straight to nextLevelStep or restartStep.
     */
    byte scoreEnd = 10;
    byte movesEnd = 30;
    byte bonusEnd = 50;
    byte loadEnd = 70;
    byte nextLevelStep = 80;
    byte restartStep = 81;
    private int moveCount = 0;
    /**
     * Runs 1 to 19 while bonusFlash is set. The remaining count is drawn only on odd values, so it
     * flashes for 19 HUD draws.
     */
    private int bonusFlashCounter = 1;
    private boolean bonusFlash = false;
    private int fastTimer = 0;
    /**
     * Game seconds loaded into fastTimer when fast mode starts.
     */
    private int fastDuration = 15;
    /**
     * Highest level reached, saved with the settings. buildStartMenu offers the level picker only
     * when it is above 1.
     */
    private int maxLevel = 1;
    /**
     * Level picked on the start menu, cycled by LEFT and RIGHT between 2 and maxLevel.
     */
    private int selectedLevel = 1;
    private boolean cheatEnabled = false;
    /**
     * Keys typed on the help screen. keyPressed compares the whole buffer with the code.
     */
    private String cheatInput = "";
    protected GameMap scene;
    private String language;
    private Image backgroundImage;
    private int bestScore = 0;
    /**
     * Two moving endpoints for drawAnimatedLine, relative to the menu box corner.
     */
    private int lineStartX = 0;
    private int lineStartY = 0;
    private int lineEndX = 0;
    private int lineEndY = 0;
    /**
     * Shown under the options menu. The constructor appends the language, giving "S40v1_v1.13EN".
     */
    private String version = "S40v1_v1.13";
    /**
     * Id of the last tune started. soundStateChanged reads it to avoid restarting the fast-mode
     * tune after ids 3 and 6.
     */
    private int lastSoundId = -1;
    /**
     * Only read in this class, so new sessions and the plain start item both use level 1.
     */
    private int currentLevel = 1;
    /**
     * Level being played or tallied. It rises in the tally and is shown in the intro message.
     */
    private int levelNumber = 1;
    /**
     * Minimum milliseconds between frames, enforced by limitFrameRate.
     */
    private int frameDelay = 60;
    /**
     * Game milliseconds added per frame, set by difficulty in resetRound. At mediumStep 125, one
     * game second passes every 8 frames; at 60 it takes 17 frames and at 250 it takes 4.
     */
    private int frameStep = 150;
    private int slowStep = 60;
    private int mediumStep = 125;
    private int fastStep = 250;
    private Image sceneBackground;
    private boolean fastModeSpent = false;
    /**
     * Set by quitGame. The next run call destroys the MIDlet instead of repainting.
     */
    private boolean exitRequested = false;
    /**
     * Key to text for the groups loaded now. getText reads it.
     */
    private Hashtable textTable;
    /**
     * Group name to "count#path", filled once by loadTextTable and read by loadTextGroup.
     */
    private Hashtable textKeys;
    private int textCount = 0;

    /**
     * The text index and the Other and Perm groups load before anything calls getText.
     * loadSettings runs before the menus are built, so buildStartMenu sees the saved maxLevel.
     */
    public GameCanvas(MIDlet midlet) {
        // The language is fixed here, and it picks both the text files and the version suffix.
        language = "EN";
        this.version += language;
        this.textKeys = new Hashtable();
        this.textTable = new Hashtable();
        // The index must be loaded before any loadTextGroup call, because a group missing from
        // textKeys gives a null location and indexOf on it throws.
        loadTextTable("export", language);
        loadTextGroup("TEXT_Other", true);
        loadTextGroup("TEXT_Perm", true);
        this.midlet = midlet;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lives = 3;
        // The HUD layout in drawHud uses fixed pixel positions that assume this strip, for example
        // the score fill at y 102 when bottomY is 100.
        this.bottomY = this.getHeight() - 28;
        this.loader = new LevelLoader(this);
        // Sets display light 0 to level 100.
        DeviceControl.setLights(0, 100);
        loadSettings();
        try {
            // On failure backgroundImage stays null, and loadLevel still passes it to the map
            // inside its own try.
            this.backgroundImage = Image.createImage("/blitz_complete.png");
        } catch (Exception e) {
        }
        // gameThread is never set back to null, so only this first call starts a thread; it runs
        // one frame and repaint keeps the loop going.
        startThread();
        this.rewards = new Vector();
        // Needs loader, which is created above, to load the player tile for the menu sprite.
        loadPlayer();
        // Loads the menu text and builds every menu array before resetSession.
        setMenuItems(true);
        resetSession();
    }

    /**
     * Starts a new game: a round reset, score 0, three lives, and levelNumber back to
     * currentLevel.
     */
    private final void resetSession() {
        resetRound();
        setCoins(0);
        setLives(3);
        this.levelNumber = currentLevel;
    }

    /**
     * Per-try reset. It keeps score and lives, refills timer from timeLeft and sets the clock
     * speed by difficulty. Clearing fastModeSpent lets fast mode start again.
     */
    private final void resetRound() {
        resetFlags();
        this.frameTimer = 0;
        this.moveCount = 0;
        this.energy = 0;
        // The map is null before the first level and after leaveLevel, and then progress keeps its
        // old value.
        if (this.scene != null) {
            progress = scene.getRemaining();
        }
        this.timer = timeLeft;
        this.fastModeSpent = false;
        // Example: difficulty 2 gives frameStep 250, so the game clock runs four times faster per
        // frame than at difficulty 0 (60).
        if (this.difficulty == 2) {
            frameStep = fastStep;
            return;
        }
        if (this.difficulty == 1) {
            frameStep = mediumStep;
            return;
        }
        frameStep = slowStep;
    }

    /**
     * Rebuilds the menu sprite when it is missing, or when its player tile was cleared
     * by loadLevel or leaveLevel. On failure playerSprite may stay null, and drawMenu then uses a
     * plain highlight colour.
     */
    private final void loadPlayer() {
        try {
            // Rebuilds when there is no sprite, when the registry lost the player tile through
            // clearAll, or when the sprite has no frame image.
            if (this.playerSprite == null || TileRegistry.getInstance().getTile(TileRegistry.playerTileId) == null
                    || this.playerSprite.getFrameImage() == null) {
                // Hands the loader a one-entry array with the player tile id, then takes that tile
                // from the registry to build the sprite.
                byte[] data = new byte[1];
                data[0] = TileRegistry.playerTileId;
                this.loader.setMapInfo(data);
                TileType tile = TileRegistry.getInstance().getTile(TileRegistry.playerTileId);
                // The cast needs the player tile to be an AnimatedTileType. A ClassCastException,
                // like any other failure here, is swallowed and leaves the old sprite value.
                this.playerSprite = new DamageTile((AnimatedTileType) tile);
            }
        } catch (Exception e) {
        }
    }

    private final void setMenuItems(boolean load) {
        if (load) {
            loadTextGroup("TEXT_Menu", true);
            // Keys come from the TEXT_Menu group loaded just above; a key it lacks gives an empty
            // label through getText.
            this.mainMenuItems[0] = getText("MM1");
            this.mainMenuItems[1] = getText("MM2");
            this.mainMenuItems[2] = getText("MM3");
            this.mainMenuItems[3] = getText("MM4");
            this.soundMenuItems[0] = getText("SM1");
            this.soundMenuItems[1] = getText("SM2");
            this.soundMenuItems[2] = getText("SM3");
            this.soundMenuItems[3] = getText("SM4");
            this.confirmMenuItems[0] = getText("CM1");
            this.confirmMenuItems[1] = getText("CM2");
            this.difficultyItems[0] = getText("DM1");
            this.difficultyItems[1] = getText("DM2");
            this.difficultyItems[2] = getText("DM3");
            this.optionsItems[0] = getText("OM1");
            this.optionsItems[1] = getText("OM2");
            this.optionsItems[2] = getText("OM3");
            this.optionsItems[3] = getText("P1");
            this.pauseItems[0] = getText("IM1");
            this.pauseItems[1] = getText("IM2");
            // The pause menu's third item reuses the main menu's MM2 label, and optionsItems[3]
            // reuses P1, the same label as the start menu's last item.
            this.pauseItems[2] = getText("MM2");
            this.pauseItems[3] = getText("IM3");
            // Rebuilds startItems from the maxLevel in force now without showing it.
            buildStartMenu(false);
            return;
        }
        // Unloading drops the menu text, and only the main and start labels are cleared. Options,
        // pause and difficulty arrays keep their strings for the pause menu in game.
        loadTextGroup("TEXT_Menu", false);
        for (int i = 0; i < this.mainMenuItems.length; i++) {
            this.mainMenuItems[i] = null;
        }
        for (int i2 = 0; i2 < this.startItems.length; i2++) {
            this.startItems[i2] = null;
        }
    }

    /**
     * Marks every HUD part for repaint, for the first frame of a try.
     */
    private final void resetFlags() {
        this.gaugeDirty = true;
        this.livesDirty = true;
        this.progressDirty = true;
        this.redraw = true;
        this.heatDirty = true;
        this.scoreDirty = true;
        this.frameDirty = true;
        this.timerDirty = true;
    }

    /**
     * Counts the leading levelLimits entries that are at or below value and stops at the first
     * larger one, so the limits must be in ascending order. Limits {2, 5} give 0 for 1, 1 for 3
     * and 2 for 6.
     */
    private final int countLimits(int value) {
        int count = 0;
        int limit = this.levelLimits.length;
        for (int i = 0; i < limit && value >= this.levelLimits[i]; i++) {
            count++;
        }
        return count;
    }

    /**
     * Leaves the map and restores menu state. It clears pending respawns, empties the tile
     * registry, swaps the game text for the Other and Menu groups, and releases the map.
     */
    private final void leaveLevel() {
        this.rewards.removeAllElements();
        this.stateCounter = 0;
        this.redraw = true;
        TileRegistry.getInstance().clearAll();
        loadTextGroup("TEXT_Game", false);
        loadTextGroup("TEXT_Other", true);
        this.heatIcon = null;
        this.arrowImage = null;
        // The map is released before the reference is dropped, and the System.gc call that follows
        // can then reclaim it.
        this.scene.release();
        // Reloads the menu text and rebuilds the arrays that setMenuItems(false) cleared when the
        // level started.
        setMenuItems(true);
        this.scene = null;
        System.gc();
        // -1 marks that no screen timing is running until the caller sets a state and counter.
        this.stateCounter = -1;
        this.soundPlayed = false;
    }

    /**
     * Example: finishing level 13 raises levelNumber to 14 and with lives left shows the ending in
     * state 11; with no lives any level number goes to the score screen in state 10.
     */
    private final void advanceLevel(int levelNumber) {
        if (levelNumber > 13 && this.lives > 0) {
            leaveLevel();
            loadTextGroup("TEXT_Other", true);
            this.screenState = 11;
            this.stateCounter = 0;
        } else if (levelNumber <= 13 && this.lives > 0) {
            this.titleImage = null;
            loadLevel(levelNumber);
            // Records a newly reached level at once, so the start menu offers it even if the game
            // is left early.
            if (levelNumber <= 13 && levelNumber > this.maxLevel) {
                this.maxLevel = levelNumber;
                saveSettings();
            }
        } else {
            leaveLevel();
            this.screenState = 10;
            this.stateCounter = 0;
        }
        // After leaveLevel scene is null and this is skipped. Otherwise the stop image is loaded
        // only once per map.
        if (scene != null && scene.getStopImage() == null) {
            scene.setStopImage(loadImage("STOP"));
        }
        // Only acts the first time; see the constructor.
        startThread();
    }

    private final void loadLevel(int levelNumber) {
        try {
            // Clears the registry and drops the menu sprite before loading to free memory.
            // loadPlayer rebuilds the sprite on return to the menu.
            TileRegistry.getInstance().clearAll();
            this.playerSprite = null;
            System.gc();
            this.loader.loadLevel(levelNumber);
            // The previous map is handed to loadMap, and its result replaces scene.
            this.scene = this.loader.loadMap(this.scene, levelNumber, getWidth(), getHeight());
            try {
                this.scene.setBackground(this.backgroundImage);
            } catch (Exception e) {
            }
            if (this.musicOption == 0) {
                this.scene.setMusicEnabled(true);
            } else {
                this.scene.setMusicEnabled(false);
            }
        } catch (Exception e2) {
        }
        this.redraw = true;
        // Keeps the timer value set during loading, so resetRound can restore it on each try of
        // this level.
        this.timeLeft = this.timer;
        // Runs outside the try, so a failed load that leaves scene null throws here.
        this.scene.setMargins(14, 28, 14, 14);
    }

    private final void drawMenu(Graphics g) {
        // Paints the full title once after a return to the menu, because drawBackground only
        // repaints the menu box when the clip is the whole screen.
        if (this.needsReset) {
            drawTitle(g);
            this.needsReset = false;
        }
        if (!this.paused) {
            drawBackground(g);
        } else if (this.paused) {
            // The paused game shows through behind a translucent box
            this.scene.setActive(false);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Repaints the map only in the 88-by-10 strip under the line that was highlighted last
            // frame, which removes the old highlight drawing.
            g.clipRect(((getWidth() - 88) / 2), (this.pauseY - 20) + (this.lastSelectedIndex * 10) - 1, 88, 10);
            this.scene.paint(g);
            // Moves the origin back to the screen corner after scene.paint, which can leave the
            // graphics translated.
            g.translate(g.getTranslateX() * -1, g.getTranslateY() * -1);
            // The box is 88 by 60 at y 35 and centred: on a 128-pixel-wide screen it starts at x
            // 20, with a 14-pixel title bar.
            g.setClip(((getWidth() - 88) / 2), 35, 88, 60);
            dg.setARGBColor(-1726920312);
            g.fillRect(((getWidth() - 88) / 2), 35, 88, 60);
            dg.setARGBColor(-15644280);
            g.fillRect(((getWidth() - 88) / 2), 35, 88, 14);
            dg.setARGBColor(-15644280);
            g.drawRect(((getWidth() - 88) / 2), 35, 87, 59);
            g.setColor(16777215);
            this.scene.setActive(true);
            // Frames 2 and 3 of the player's tile type flank the pause box on the left and right.
            Image leftYet = ((AnimatedTileType) this.scene.getPlayer().getType()).getFrame(0, 2);
            g.setClip(11, 23, 25, 17);
            g.drawImage(leftYet, 11, 23, 20);
            Image rightYet = ((AnimatedTileType) this.scene.getPlayer().getType()).getFrame(0, 3);
            g.setClip(95, 23, 25, 17);
            g.drawImage(rightYet, 94, 23, 20);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setFont(this.font);
            g.setColor(14605330);
            g.drawString(getText("PAU"), getWidth() / 2, 38, 17);
        }
        g.setFont(this.font);
        int lineY = 7;
        for (int i = 0; i < this.currentItems.length; i++) {
            String menuText = this.currentItems[i];
            // On the three-item start menu the first label gets the picked level appended, for
            // example "label (4)". The options rows get their current sound, music or difficulty
            // text, and on the pause menu the give-up row reads ENDG with one life left.
            if (this.currentItems.equals(this.startItems) && i == 0 && this.startItems.length == 3) {
                menuText = new StringBuffer(String.valueOf(menuText)).append(" (").append(this.selectedLevel).append(")").toString();
            } else if (this.currentItems.equals(this.optionsItems) && i == 0) {
                menuText = new StringBuffer(String.valueOf(menuText)).append(this.soundMenuItems[this.soundOption]).toString();
            } else if (this.currentItems.equals(this.optionsItems) && i == 1) {
                menuText = new StringBuffer(String.valueOf(menuText)).append(this.confirmMenuItems[this.musicOption]).toString();
            } else if (this.currentItems.equals(this.optionsItems) && i == 2) {
                menuText = new StringBuffer(String.valueOf(menuText)).append(this.difficultyItems[this.difficulty]).toString();
            } else if (this.currentItems.equals(this.pauseItems) && i == 1 && this.lives < 2) {
                menuText = getText("ENDG");
            }
            // Left x of the text when centred. The side lines below stop 6 pixels short of each
            // text edge.
            int centerX = (getWidth() - this.font.stringWidth(menuText)) / 2;
            if (i == this.selectedIndex) {
                // Brightness steps 100, 120 up to 220, then back down to 100, one step per paint
                // of the selected line.
                if (this.sparkleDirection == 0) {
                    this.sparkleAlpha += 20;
                    if (this.sparkleAlpha >= 220) {
                        this.sparkleDirection = 1;
                    }
                } else {
                    this.sparkleAlpha -= 20;
                    if (this.sparkleAlpha <= 100) {
                        this.sparkleDirection = 0;
                    }
                }
                // Paused menus and a missing sprite use a fixed highlight colour with no sprite,
                // lines or hints.
                if (this.paused || this.playerSprite == null) {
                    g.setColor(65484);
                } else {
                    // The same sprite is painted at both box edges, facing 2 on the left and 3 on
                    // the right, then animated once per frame.
                    this.playerSprite.setFacing(2);
                    this.playerSprite.paint(this.menuX + this.iconMargin, (this.menuY + lineY) - 4, g);
                    this.playerSprite.setFacing(3);
                    this.playerSprite.paint((this.menuX + this.menuWidth) - this.iconMargin
                            - this.playerSprite.getFrameImage().getWidth(), (this.menuY + lineY) - 4, g);
                    this.playerSprite.update();
                    int frame = this.playerSprite.getFrame();
                    int lineOffset = 0;
                    // Frame 0 of the sprite lowers the side lines by one pixel, so they move with
                    // its animation.
                    switch (frame) {
                        case 0:
                            lineOffset = 1;
                            break;
                    }
                    g.setColor(this.sparkleAlpha, this.sparkleAlpha, 10);
                    if (this.sparkleIndex != 0) {
                        g.drawLine(this.menuX + this.lineInset, (this.menuY + lineY) - 1 + 6 + lineOffset, (this.menuX
                                + centerX) - 6, (this.menuY + lineY) - 1 + 6 + lineOffset);
                        int endY = (this.menuY + lineY) - 1 + 6 + lineOffset;
                        int endW = this.menuX + this.menuWidth;
                        g.drawLine((this.menuX + centerX) + this.font.stringWidth(menuText) - 6, endY, endW
                                - this.lineInset, endY);
                    }
                    this.sparkleIndex++;
                    if (this.sparkleIndex >= 4) {
                        this.sparkleIndex = 0;
                    }
                    // Hint and footer text for the selected item: option hints and the version on
                    // the options menu, a hint for the level picker, and the best score on the
                    // main menu.
                    if (this.currentItems.equals(this.optionsItems)) {
                        g.setColor(8759716);
                        if (i == 0 || i == 1 || i == 2) {
                            g.drawString(getText("ULR"), getWidth() / 2, (this.menuY + this.menuHeight) - 24, 17);
                        }
                        g.setColor(2082327);
                        g.drawString(this.version, getWidth() / 2, (this.menuY + this.menuHeight) - 12, 17);
                    } else if (this.currentItems.equals(this.startItems) && i == 0 && this.currentItems.length == 3) {
                        g.setColor(8759716);
                        g.drawString(getText("ULR"), getWidth() / 2, (this.menuY + this.menuHeight) - 27, 17);
                    } else if (this.currentItems.equals(this.mainMenuItems)) {
                        g.setColor(7829367);
                        g.drawString(
                                new StringBuffer(String.valueOf(getText("REC"))).append(": ").append(this.bestScore)
                                        .toString(), getWidth() / 2, (this.menuY + this.menuHeight) - 15, 17);
                    }
                    g.setColor(this.sparkleAlpha, this.sparkleAlpha, 10);
                }
            } else {
                g.setColor(16777215);
            }
            if (this.currentItems.equals(this.startItems) && i == 0 && this.startItems.length == 3) {
                g.drawString(new StringBuffer(String.valueOf(this.currentItems[i])).append(" (").append(
                        this.selectedLevel).append(")").toString(), getWidth() / 2, this.menuY + lineY, 17);
            } else if (this.currentItems.equals(this.optionsItems) && i == 0) {
                g.drawString(new StringBuffer(String.valueOf(this.currentItems[i])).append(
                        this.soundMenuItems[this.soundOption]).toString(), getWidth() / 2, this.menuY + lineY, 17);
            } else if (this.currentItems.equals(this.optionsItems) && i == 1) {
                g.drawString(new StringBuffer(String.valueOf(this.currentItems[i])).append(
                        this.confirmMenuItems[this.musicOption]).toString(), getWidth() / 2, this.menuY + lineY, 17);
            } else if (this.currentItems.equals(this.optionsItems) && i == 2) {
                // In a paused game the difficulty row is drawn in another colour, and
                // handleMenuKey's UP and DOWN jump over index 2, so it cannot be changed during
                // play.
                if (this.paused) {
                    g.setColor(13660693);
                }
                g.drawString(new StringBuffer(String.valueOf(this.currentItems[i])).append(
                        this.difficultyItems[this.difficulty]).toString(), getWidth() / 2, this.menuY + lineY, 17);
            } else if (this.currentItems.equals(this.pauseItems) && i == 1 && this.lives < 2) {
                g.drawString(getText("ENDG"), getWidth() / 2, this.menuY + lineY, 17);
            } else {
                g.drawString(this.currentItems[i], getWidth() / 2, this.menuY + lineY, 17);
            }
            // Rows are 10 pixels apart, starting 7 pixels into the menu box.
            lineY += 10;
        }
        // Kept so the paused path can clear the row highlighted last frame.
        this.lastSelectedIndex = this.selectedIndex;
    }

    private final void drawBackground(Graphics g) {
        // A full-screen clip means a plain menu paint, and it is narrowed to the menu box so
        // drawTitle only repaints that area. A clip narrowed by the caller is left as it is.
        if (g.getClipWidth() == getWidth()
                && g.getClipHeight() == getHeight()) {
            g.setClip(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
        }
        drawTitle(g);
        g.setColor(20041);
        g.fillRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
        g.setColor(422771);
        g.drawRect(this.menuX, this.menuY, this.menuWidth - 1, this.menuHeight - 1);
        g.setColor(16777215);
        // The sweeping line is drawn only on menus, not on help or loading screens, which share
        // this background.
        if (this.screenState == 4) {
            drawAnimatedLine(g);
        }
    }

    /**
     * Each endpoint runs its own loop: the start moves 2 pixels per frame along the top (58 frames
     * to reach x 116 in a 116-wide box), then down the right side for 75 frames. The end runs down
     * the left side for 74 frames, then along the bottom for 116. The loops last 133 and 190
     * frames, so the shape keeps changing.
     */
    private final void drawAnimatedLine(Graphics g) {
        g.setColor(8353297);
        g.fillRect(this.menuX + this.lineStartX, this.menuY + this.lineStartY, 1, 1);
        g.fillRect(this.menuX + this.lineEndX, this.menuY + this.lineEndY, 1, 1);
        if (this.lineStartX < this.menuWidth - 1) {
            this.lineStartX += 2;
        } else {
            this.lineStartY++;
            if (this.lineStartY >= this.menuHeight) {
                this.lineStartX = 0;
                this.lineStartY = 0;
            }
        }
        if (this.lineEndY < this.menuHeight - 1) {
            this.lineEndY++;
        } else {
            this.lineEndX++;
            if (this.lineEndX >= this.menuWidth) {
                this.lineEndX = 0;
                this.lineEndY = 0;
            }
        }
        g.drawLine(this.menuX + this.lineStartX, this.menuY + this.lineStartY, this.menuX + this.lineEndX, this.menuY
                + this.lineEndY);
        // Fills the area from the box corner to both endpoints with a translucent ARGB colour,
        // passed as the last argument.
        DirectUtils.getDirectGraphics(g).fillPolygon(
                new int[]{this.menuX, this.menuX + this.lineStartX, this.menuX + this.lineEndX, this.menuX}, 0,
                new int[]{this.menuY, this.menuY + this.lineStartY, this.menuY + this.lineEndY, this.menuY}, 0, 4,
                1713897386);
    }

    /**
     * Loading message for state 8, chosen by loadingMode: level start text for 1 and help loading
     * text for 3.
     */
    private final void drawMessage(Graphics g) {
        g.setFont(this.font);
        g.setColor(16777215);
        drawBackground(g);
        g.drawString(new StringBuffer("- ").append(getText("PSB")).append(" -").toString(), getWidth() / 2,
                this.menuY + 10, 17);
        if (this.loadingMode == 1) {
            g.drawString(new StringBuffer(String.valueOf(getText("UT1"))).append(" ").append(getText("UT11"))
                    .toString(), getWidth() / 2, this.menuY + 25, 17);
            g.drawString(getText("UT2"), getWidth() / 2, this.menuY + 37, 17);
            g.drawString(getText("UT3"), getWidth() / 2, this.menuY + 49, 17);
        } else if (this.loadingMode == 3) {
            g.drawString(new StringBuffer(String.valueOf(getText("LOAD"))).append(" ").append(getText("HELP"))
                    .toString(), getWidth() / 2, this.menuY + 25, 17);
        }
    }

    private final void drawHelpScreen(Graphics g) {
        g.setFont(this.font);
        g.setColor(16777215);
        int lineY = 7;
        // Picks the tile shown beside the help text. countLimits over the limits read with
        // TEXT_Help turns the scroll position into a helpTileIds index, and past the end of
        // helpTileIds no tile is shown (-1).
        int viewIndex = countLimits(this.helpScroll);
        byte helpTile = -1;
        // A scroll position past the last helpTileIds entry gives -1 and no tile.
        if (viewIndex <= this.helpTileIds.length - 1) {
            helpTile = this.helpTileIds[viewIndex];
        }
        // A new tile repaints the whole box and the icon at the left. Otherwise only the text area
        // right of the 23-pixel icon column is repainted, so the icon stays.
        if (helpTile != this.lastHelpTile) {
            g.setClip(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
            drawBackground(g);
            this.lastHelpTile = helpTile;
            if (this.lastHelpTile != -1) {
                TileType tile = TileRegistry.getInstance().getTile(this.lastHelpTile);
                if (tile instanceof AnimatedTileType) {
                    g.clipRect(0, 0, getWidth(), getHeight());
                    g.drawImage(((AnimatedTileType) tile).getFrame(0, 2), this.menuX, this.menuY + 7, 20);
                } else {
                    g.clipRect(0, 0, getWidth(), getHeight());
                    g.drawImage(tile.getImage(), this.menuX, this.menuY + 7, 20);
                }
            }
        } else {
            g.clipRect(this.menuX + 23, this.menuY + 7, this.menuWidth, this.menuHeight);
            drawBackground(g);
        }
        for (int i = 0; i < 5; i++) {
            // Lines are keys "H0", "H1" and so on. Example: with 12 help lines and helpScroll 8,
            // keys H8 to H11 are drawn and the fifth slot stays empty.
            if (i + this.helpScroll < this.helpLineCount) {
                drawText(getText(new StringBuffer("H").append(i + this.helpScroll).toString()), this.menuX + 23,
                        this.menuY + lineY, 20, g);
                lineY += 10;
            }
        }
        g.setColor(3638123);
        g.drawString(new StringBuffer("<").append(getText("P1")).append("> ").append(getText("UPD")).toString(),
                this.menuX + 4, (this.menuY + this.menuHeight) - this.font.getHeight() - 3, 20);
    }

    /**
     * Drives the whole frame loop. Each call ends by queueing this canvas through callSerially, and
     * its run() waits out the frame time and calls repaint() again. A branch that returns without
     * that call stops the loop until showNotify queues a frame.
     */
    public final void paint(Graphics g) {
        // Every screen except the running game
        if (this.gameThread == null || this.screenState != 2) {
            // The ending text stays for 101 frames, then the score screen starts with stateCounter
            // 0.
            if (this.screenState == 11) {
                g.setClip(0, 0, getWidth(), getHeight());
                g.fillRect(14, 14, 100, 86);
                this.stateCounter++;
                g.setColor(16777215);
                g.setFont(this.font);
                g.drawString(getText("E1"), getWidth() / 2, 30, 17);
                g.drawString(getText("E2"), getWidth() / 2, 40, 17);
                g.drawString(getText("E3"), getWidth() / 2, 50, 17);
                g.drawString(getText("E4"), getWidth() / 2, 60, 17);
                g.drawString(getText("E5"), getWidth() / 2, 70, 17);
                if (this.stateCounter > 100) {
                    this.screenState = 10;
                    this.stateCounter = 0;
                }
            } else if (this.screenState == 10) {
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(16777215);
                g.setFont(this.font);
                // Frames 0 to 100 show the score, compared with the best score saved so far. On
                // frame 101 a higher score is saved, and the game goes back to the main menu with
                // a fresh session.
                if (this.stateCounter >= 0 && this.stateCounter <= 100) {
                    g.drawString(getText("GVR"), getWidth() / 2, 30, 17);
                    g.drawString(getText("YSC"), getWidth() / 2, 50, 17);
                    g.drawString(String.valueOf(this.score), getWidth() / 2,
                            60, 17);
                    if (this.score > this.bestScore) {
                        g.drawString(getText("NRC"), getWidth() / 2, 70, 17);
                    }
                } else {
                    if (this.score > this.bestScore) {
                        this.bestScore = this.score;
                        saveSettings();
                    }
                    returnToMenu();
                    resetSession();
                    this.screenState = 4;
                }
                this.stateCounter++;
            } else if (this.screenState == 13) {
                // Two frames of the message are drawn before the blocking cleanup, so it is on
                // screen while leaveLevel runs.
                if (this.stateCounter < 2) {
                    g.setColor(16777215);
                    g.setFont(this.font);
                    g.drawString(getText("PSB"), getWidth() / 2, 17, 17);
                    this.stateCounter++;
                } else {
                    // Leaving from the pause menu unloads the map, returns to the main menu and
                    // resets score, level and lives like resetSession, without touching the round
                    // state.
                    leaveLevel();
                    returnToMenu();
                    setCoins(0);
                    this.levelNumber = this.currentLevel;
                    setLives(3);
                    this.stateCounter = 0;
                    this.screenState = 4;
                }
            } else if (this.screenState == 12) {
                if (this.stateCounter < 2) {
                    drawBackground(g);
                    g.setColor(16777215);
                    g.setFont(this.font);
                    g.drawString(getText("PSB"), getWidth() / 2, 60, 17);
                    this.stateCounter++;
                } else {
                    // Unloads the help text, then shows the main menu on the next frame.
                    loadTextGroup("TEXT_Help", false);
                    returnToMenu();
                    this.stateCounter = 0;
                    this.screenState = 4;
                }
            } else if (this.screenState == 1) {
                System.gc();
                drawTitle(g);
                g.setColor(16777215);
                g.setFont(this.font);
                this.screenState = 4;
            } else if (this.screenState == 9) {
                // Only the first call starts a thread; later splash frames skip it.
                startThread();
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setFont(this.font);
                g.setColor(16777215);
                // The text alternates above and below y 65 by titleBounce, so it shakes less each
                // frame. From 20 it takes 19 frames to reach 1, one frame sets a 50-frame hold,
                // and then the title state follows: 70 frames in all.
                if (this.blinkState == 0) {
                    g.drawString(getText("BD"), getWidth() / 2, 65 + this.titleBounce, 17);
                    this.blinkState = 1;
                } else {
                    g.drawString(getText("BD"), getWidth() / 2, 65 - this.titleBounce, 17);
                    this.blinkState = 0;
                }
                if (this.titleBounce > 1) {
                    g.setColor(16777215);
                    // A horizontal line at titleBounce * 10, moving 10 pixels up each frame from y
                    // 200.
                    g.drawLine(0, this.titleBounce * 10, getWidth(), this.titleBounce * 10);
                    this.titleBounce--;
                } else if (this.titleBounce == 1) {
                    this.titleBounce--;
                    this.stateCounter = 50;
                } else if (this.titleBounce == 0) {
                    this.stateCounter--;
                    if (this.stateCounter == 0) {
                        this.screenState = 1;
                    }
                }
            } else if (this.screenState == 4) {
                drawMenu(g);
            } else if (this.screenState == 6) {
                // The level-end tally is paced by stateCounter. Steps 0-9 show the score, 10-29
                // the moves, 30-49 the bonus and 50-69 the loading text. Steps 70-79 add nothing
                // new, step 80 loads the next level and step 81 resumes play. loseLife jumps straight
                // to 80 or 81 and so skips the tally.
                if (this.stateCounter >= 0 && this.stateCounter < this.scoreEnd) {
                    this.scene.showMessage(getText("SC"), new StringBuffer(String.valueOf(getText("PT"))).append(": ").append(
                            this.score).toString());
                } else if (this.stateCounter >= this.scoreEnd && this.stateCounter < this.movesEnd) {
                    this.scene.showMessage(new StringBuffer(String.valueOf(getText("MOV"))).append(":").toString(),
                            String.valueOf(this.moveCount));
                } else if (this.stateCounter >= this.movesEnd && this.stateCounter < this.bonusEnd) {
                    // Example: level 1 at difficulty 1 has target 1500, and 40 moves give 1500 -
                    // 400 = 1100 bonus. More than 150 moves gives 0.
                    int bonusScore = getLevelTarget(this.levelNumber) - (this.moveCount * 10);
                    if (bonusScore < 0) {
                        bonusScore = 0;
                    }
                    this.scene.showMessage(new StringBuffer(String.valueOf(getText("BON"))).append(" ").append(getText("LFT"))
                            .append(": ").toString(), new StringBuffer(String.valueOf(bonusScore)).append(" ").append(
                            getText("PT")).toString());
                    // The bonus is added once, on the last frame of its step range.
                    if (this.stateCounter == this.bonusEnd - 1) {
                        this.score += bonusScore;
                        this.redraw = true;
                        this.scoreDirty = true;
                    }
                } else if (this.stateCounter >= this.bonusEnd && this.stateCounter < this.loadEnd) {
                    // The loading text is skipped only when a next level within 13 would follow
                    // but no lives remain.
                    if ((this.levelNumber + 1 <= 13 && this.lives > 0) || this.levelNumber + 1 > 13) {
                        this.scene.showMessage(getText("LOAD"), getText("PSB"));
                    }
                } else {
                    // When a next level loads, advanceLevel leaves stateCounter alone, so the
                    // increment below makes the next frame hit restartStep and start play. On
                    // game over or the ending it sets stateCounter to 0 first, so the new screen
                    // starts at 1.
                    if (this.stateCounter == this.nextLevelStep) {
                        this.levelNumber++;
                        advanceLevel(this.levelNumber);
                        this.stateCounter++;
                        Display.getDisplay(this.midlet).callSerially(this);
                        return;
                    }
                    if (this.stateCounter == this.restartStep) {
                        this.stateCounter = 0;
                        this.soundPlayed = false;
                        this.screenState = 2;
                        this.scene.start();
                        resetRound();
                        this.frameDirty = true;
                        Display.getDisplay(this.midlet).callSerially(this);
                        return;
                    }
                }
                this.stateCounter++;
                // The tally repaints the HUD only when redraw is set, for example after the bonus
                // changes the score.
                if (this.redraw) {
                    drawHud(g);
                }
                if (this.scene != null) {
                    this.scene.paint(g);
                }
            } else if (this.screenState == 7) {
                drawHelpScreen(g);
            } else if (this.screenState == 8) {
                // menuDelay is set back to 1 before loading, so the next visit to state 8 draws
                // its message once again.
                if (this.menuDelay <= 0) {
                    this.menuDelay = 1;
                    if (this.loadingMode == 1) {
                        startLevel(this.loadingLevel);
                    } else if (this.loadingMode == 3) {
                        try {
                            // Loads the tiles listed in helpTileIds so drawHelpScreen can show
                            // them. A failure only leaves tiles missing.
                            this.loader.setMapInfo(this.helpTileIds);
                        } catch (Exception e) {
                        }
                        loadTextGroup("TEXT_Help", true);
                        // The line count is the number of keys in the TEXT_Help group just loaded.
                        this.helpLineCount = getTextCount();
                        this.screenState = 7;
                        this.cheatInput = "";
                    }
                } else {
                    this.menuDelay--;
                    drawMessage(g);
                }
            }
            Display.getDisplay(this.midlet).callSerially(this);
            return;
        }
        // The first game frame after startLevel paints the fixed HUD art. The left part is
        // mirrored for the right edge at x 114, and the references are dropped right after
        // drawing.
        if (!this.wallpaperLoaded) {
            System.gc();
            Image hudLeft = loadImage("HUDLEFT");
            g.drawImage(hudLeft, 0, 0, 20);
            g.drawImage(mirrorImage(hudLeft), 114, 0, 20);
            g.drawImage(loadImage("HUDTOP"), 15, 0, 20);
            drawBackdrop(g, 0, 0, getWidth(), getHeight());
            this.wallpaperLoaded = true;
            System.gc();
            // Gauge images kept for drawHud during play. leaveLevel drops them again.
            this.heatIcon = loadImage("KEFF");
            this.arrowImage = loadImage("ARROW");
            System.gc();
        }
        tick();
        // A flashing remaining count needs a HUD repaint every frame until drawHud ends the flash.
        if (this.bonusFlash) {
            this.redraw = true;
            this.progressDirty = true;
        }
        // Fast mode redraws the HUD every frame for the blinking arrow and the countdown box.
        if (this.redraw || this.fastMode) {
            drawHud(g);
        }
        if (this.scene != null) {
            this.scene.paint(g);
        }
        g.setColor(15063861);
        g.setFont(this.font);
        // Intro messages over the map: frames 0 to 14 show the level and difficulty with a tune on
        // the first frame, and frames 15 to 29 show the remaining count and the level target.
        if (this.stateCounter >= 0 && this.stateCounter < 15) {
            if (!this.soundPlayed) {
                playSound(2);
                this.soundPlayed = true;
            }
            StringBuffer levelText = new StringBuffer(String.valueOf(getText("LV"))).append(" ").append(
                    this.levelNumber).append(" ").append(getText("GO"));
            StringBuffer difficultyText = new StringBuffer(String.valueOf(getText("OM3"))).append(" ").append(
                    this.difficultyItems[this.difficulty]);
            this.scene.showMessage(levelText.toString(), difficultyText.toString());
            this.stateCounter++;
        } else if (this.stateCounter >= 15 && this.stateCounter < 30) {
            int remaining = this.scene.getRemaining();
            StringBuffer labelText4 = new StringBuffer(String.valueOf(getText("TOP"))).append(": ").append(
                    remaining);
            int target = getLevelTarget(this.levelNumber);
            this.scene.showMessage(labelText4.toString(),
                    new StringBuffer(String.valueOf(getText("BON"))).append(": ").append(target).toString());
            this.stateCounter++;
        }
        Display.getDisplay(this.midlet).callSerially(this);
    }

    private final int getLevelTarget(int currentLevel) {
        // Example: level 5 at difficulty 2 gives 3000 + 500 = 3500, and at difficulty 0 it gives
        // 2500. currentLevel must be 1 to 13.
        int score = this.levelThresholds[currentLevel - 1];
        if (this.difficulty == 0) {
            score -= 500;
        } else if (this.difficulty == 2) {
            score += 500;
        }
        return score;
    }

    private final void drawTitle(Graphics g) {
        g.setColor(0x30000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (titleImage == null) {
            titleImage = loadImage("TITLE");
        }
        g.drawImage(titleImage, 16, 9, 20);
        g.setColor(16777215);
        g.setFont(this.font);
        if (this.cheatEnabled) {
            drawText("[you're cheating]", getWidth() / 2, 1, 17, g);
        }
    }

    private final void updateSpeedIndicator() {
        // Energy bands: 0 to 20 give speed 0, 21 to 46 give 1, 47 to 71 give 2, 72 to 90 give 3,
        // and 91 to 100 give 4.
        if (this.energy > 90) {
            this.scene.setSpeedLevel(4);
        } else if (this.energy > 71) {
            this.scene.setSpeedLevel(3);
        } else if (this.energy > 46) {
            this.scene.setSpeedLevel(2);
        } else if (this.energy > 20) {
            this.scene.setSpeedLevel(1);
        } else {
            this.scene.setSpeedLevel(0);
        }
        // Only a change of level flags the heat icon, so unchanged energy costs no HUD repaint.
        if (this.scene.getSpeedLevel() != this.lastSpeedLevel) {
            this.heatDirty = true;
            this.redraw = true;
            this.lastSpeedLevel = this.scene.getSpeedLevel();
        }
    }

    public final void limitFrameRate() {
        // Sleeps the rest of the frameDelay window since the last frame ended. Example: a frame
        // ending 20 ms after the last start sleeps 40 ms. showNotify zeroes both times, so the
        // first frame after it does not wait.
        if (this.frameStartTime < this.lastFrameTime + this.frameDelay) {
            try {
                Thread.sleep((this.lastFrameTime + this.frameDelay) - this.frameStartTime);
            } catch (Exception e) {
            }
        }
    }

    /**
     * One frame step, run once from gameThread and then through callSerially after each paint.
     */
    public final void run() {
        this.frameStartTime = System.currentTimeMillis();
        limitFrameRate();
        this.lastFrameTime = System.currentTimeMillis();
        if (this.exitRequested) {
            ((EgyptQuest2) this.midlet).destroyApp(true);
            return;
        }
        repaint();
    }

    public final void startThread() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    protected final void keyPressed(int keyCode) {
        // Key handling depends on screenState: game keys in state 2, menu keys in 4, help keys in
        // 7. Other states ignore keys.
        int gameAction = getGameAction(keyCode);
        if (this.screenState == 2) {
            handleGameKey(gameAction, keyCode);
        } else if (this.screenState == 4) {
            handleMenuKey(gameAction, keyCode);
        } else if (this.screenState == 7) {
            // Typing the code on the help screen toggles cheat mode
            this.cheatInput = new StringBuffer(String.valueOf(this.cheatInput)).append(String.valueOf((char) keyCode))
                    .toString();
            if (this.cheatInput.toUpperCase().equals("*1213#")) {
                this.cheatInput = "";
                this.cheatEnabled = !this.cheatEnabled;
                this.screenState = 12;
                this.stateCounter = 0;
                return;
            }
            // Past 10 characters the buffer is cleared. A stray key before the code keeps it from
            // matching until that happens.
            if (this.cheatInput.length() > 10) {
                this.cheatInput = "";
            }
            handleHelpKey(gameAction, keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Releasing any direction clears all held directions in the map.
        if (this.screenState == 2
                && (gameAction == UP || gameAction == DOWN || gameAction == LEFT || gameAction == RIGHT)) {
            this.scene.releaseKeys();
        }
    }

    protected final void hideNotify() {
        // Losing the display during play opens the pause menu, and on the title state it asks the
        // application to exit.
        if (this.screenState == 2) {
            pauseGame();
        } else if (this.screenState == 1) {
            quitGame();
        }
    }

    protected final void showNotify() {
        // Restarts the frame loop, which stops whenever the display is hidden and no paint queues
        // the next frame.
        this.frameStartTime = 0L;
        this.lastFrameTime = 0L;
        Display.getDisplay(this.midlet).callSerially(this);
    }

    /**
     * The in-game menu is pauseItems: resume, give up this try, options, quit to the menu. scene
     * must be non-null.
     */
    public final void pauseGame() {
        this.paused = true;
        // Empty strings clear any message shown over the map.
        this.scene.showMessage("", "");
        if (this.sound != null) {
            this.sound.stop();
        }
        this.selectedIndex = 0;
        this.currentItems = this.pauseItems;
        this.screenState = 4;
    }

    private final void quitGame() {
        this.exitRequested = true;
    }

    private final void buildStartMenu(boolean apply) {
        // With more than one level reached, the start menu has a level picker set to the highest
        // level, then the plain start, then back.
        if (this.maxLevel > 1) {
            this.selectedLevel = this.maxLevel;
            this.startItems = new String[3];
            this.startItems[0] = getText("PM2");
            this.startItems[1] = getText("PM1");
            this.startItems[2] = getText("P1");
        } else {
            this.startItems = new String[2];
            this.startItems[0] = getText("PM1");
            this.startItems[1] = getText("P1");
        }
        if (apply) {
            this.currentItems = this.startItems;
        }
    }

    private final void resumeGame() {
        // Option changes are saved when the options menu closes, and music is applied to a loaded
        // map at once.
        saveSettings();
        if (this.scene != null) {
            if (this.musicOption == 0) {
                this.scene.setMusicEnabled(true);
            } else {
                this.scene.setMusicEnabled(false);
            }
        }
        // Options opened from the pause menu return to it.
        if (this.menuReturnPending) {
            this.menuReturnPending = false;
            this.selectedIndex = 0;
            this.currentItems = this.pauseItems;
            return;
        }
        returnToMenu();
    }

    /**
     * Menus are told apart by array identity, since arrays do not override equals. buildStartMenu
     * swaps in a new startItems array, so currentItems must be reassigned after it to keep
     * matching. -6 and -7 are the FullCanvas soft keys.
     */
    private final void handleMenuKey(int action, int keyCode) {
        // The right soft key backs out of options (saving them) and the start menu; it does
        // nothing on the main and pause menus.
        if (keyCode == -7) {
            if (this.currentItems.equals(this.optionsItems)) {
                resumeGame();
            } else if (this.currentItems.equals(this.startItems)) {
                returnToMenu();
            }
        } else if (action == FIRE || keyCode == -6) {
            // Any confirm restarts the screen counter, so the next timed state starts at 0.
            this.stateCounter = 0;
            if (this.currentItems.equals(this.mainMenuItems)) {
                if (this.selectedIndex == 0) {
                    this.selectedIndex = 0;
                    buildStartMenu(true);
                } else if (this.selectedIndex == 1) {
                    this.selectedIndex = 0;
                    this.currentItems = this.optionsItems;
                } else if (this.selectedIndex == 2) {
                    // Help goes through the loading state, which loads the help tiles and text
                    // before state 7.
                    this.loadingMode = 3;
                    this.screenState = 8;
                } else if (this.selectedIndex == 3) {
                    quitGame();
                }
            } else if (this.currentItems.equals(this.startItems)) {
                // The start menu's indexes depend on its length: back is last, the plain start is
                // the item before it, and only the three-item form has the level picker at 0.
                if ((this.selectedIndex == 2 && this.startItems.length == 3)
                        || (this.selectedIndex == 1 && this.startItems.length == 2)) {
                    returnToMenu();
                } else if ((this.selectedIndex == 1 && this.startItems.length == 3)
                        || (this.selectedIndex == 0 && this.startItems.length == 2)) {
                    this.loadingLevel = this.currentLevel;
                    this.loadingMode = 1;
                    this.screenState = 8;
                } else if (this.selectedIndex == 0 && this.startItems.length == 3) {
                    this.loadingLevel = this.selectedLevel;
                    this.loadingMode = 1;
                    this.screenState = 8;
                }
            } else if (this.currentItems.equals(this.optionsItems)) {
                if (this.selectedIndex == 3) {
                    resumeGame();
                }
            } else if (this.currentItems.equals(this.pauseItems)) {
                this.paused = false;
                if (this.selectedIndex == 0) {
                    this.screenState = 2;
                    startThread();
                    // On resume the fast-mode tune restarts when energy is 90 or more, since
                    // pauseGame stopped the sound.
                    if (this.energy >= 90) {
                        playSound(1);
                    }
                } else if (this.selectedIndex == 1) {
                    // Giving up costs a life through loseLife. With one life left that means game
                    // over, which is why this item reads ENDG when lives < 2.
                    this.scene.abandon();
                    loseLife();
                    startThread();
                } else if (this.selectedIndex == 2) {
                    this.currentItems = this.optionsItems;
                    this.selectedIndex = 0;
                    this.paused = true;
                    this.menuReturnPending = true;
                } else if (this.selectedIndex == 3) {
                    this.screenState = 13;
                    this.stateCounter = 0;
                }
            }
        } else if (action == UP) {
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
                // In a paused game UP from 3 lands on 2 and is moved to 1, and DOWN from 1 is
                // moved to 3, so difficulty cannot be picked.
                if (this.paused && this.selectedIndex == 2 && this.currentItems.equals(this.optionsItems)) {
                    this.selectedIndex = 1;
                }
            } else {
                // UP on the first item wraps to the last, and DOWN on the last wraps to the first.
                this.selectedIndex = this.currentItems.length - 1;
            }
        } else if (action == DOWN) {
            if (this.selectedIndex < this.currentItems.length - 1) {
                this.selectedIndex++;
                if (this.paused && this.selectedIndex == 2 && this.currentItems.equals(this.optionsItems)) {
                    this.selectedIndex = 3;
                }
            } else {
                this.selectedIndex = 0;
            }
        } else if (action == LEFT) {
            if (this.currentItems.equals(this.optionsItems)) {
                if (this.selectedIndex == 0) {
                    // Each option cycles through its label array with wrap-around, so its value is
                    // always a valid index for drawMenu.
                    if (this.soundOption > 0) {
                        this.soundOption--;
                    } else {
                        this.soundOption = this.soundMenuItems.length - 1;
                    }
                } else if (this.selectedIndex == 1) {
                    if (this.musicOption > 0) {
                        this.musicOption--;
                    } else {
                        this.musicOption = this.confirmMenuItems.length - 1;
                    }
                } else if (this.selectedIndex == 2) {
                    if (this.difficulty > 0) {
                        this.difficulty--;
                    } else {
                        this.difficulty = this.difficultyItems.length - 1;
                    }
                }
            } else if (this.currentItems.equals(this.startItems) && this.selectedIndex == 0 && this.startItems.length == 3) {
                // The picked level cycles from 2 to maxLevel. Example: with maxLevel 5, LEFT at 2
                // gives 5 and RIGHT at 5 gives 2.
                if (this.selectedLevel > 2) {
                    this.selectedLevel--;
                } else {
                    this.selectedLevel = this.maxLevel;
                }
            }
        } else if (action == RIGHT) {
            if (this.currentItems.equals(this.optionsItems)) {
                if (this.selectedIndex == 0) {
                    if (this.soundOption < this.soundMenuItems.length - 1) {
                        this.soundOption++;
                    } else {
                        this.soundOption = 0;
                    }
                } else if (this.selectedIndex == 1) {
                    if (this.musicOption < this.confirmMenuItems.length - 1) {
                        this.musicOption++;
                    } else {
                        this.musicOption = 0;
                    }
                } else if (this.selectedIndex == 2) {
                    if (this.difficulty < this.difficultyItems.length - 1) {
                        this.difficulty++;
                    } else {
                        this.difficulty = 0;
                    }
                }
            } else if (this.currentItems.equals(this.startItems) && this.selectedIndex == 0 && this.startItems.length == 3) {
                if (this.selectedLevel < this.maxLevel) {
                    this.selectedLevel++;
                } else {
                    this.selectedLevel = 2;
                }
            }
        }
        repaint();
    }

    private final void startLevel(int levelNumber) {
        // Makes the first game frame repaint the HUD art.
        this.wallpaperLoaded = false;
        // Loads the map while the menu text is still present, then swaps text groups: menus and
        // Other out, Game in.
        advanceLevel(levelNumber);
        this.scene.start();
        this.progress = this.scene.getRemaining();
        this.frameDirty = true;
        setMenuItems(false);
        loadTextGroup("TEXT_Other", false);
        loadTextGroup("TEXT_Game", true);
        // Runs after loading, so resetRound reads the new map's remaining count and timeLeft. The
        // levelNumber it sets is then replaced by the chosen level.
        resetSession();
        this.screenState = 2;
        this.levelNumber = levelNumber;
    }

    private final void returnToMenu() {
        this.needsReset = true;
        // The menu sprite comes back after leaveLevel or loadLevel cleared the registry.
        loadPlayer();
        this.selectedIndex = 0;
        this.helpScroll = 0;
        this.lastHelpTile = -1;
        this.currentItems = this.mainMenuItems;
        startThread();
    }

    private final void handleGameKey(int action, int keyCode) {
        // In map view every key except GAME_D, which closes the view, is ignored.
        if (this.scene.isMapView() && action != GAME_D) {
            return;
        }
        // The left soft key and keys 1 and 3 switch the map's mode. The right soft key and *
        // pause.
        if (keyCode == -6 || keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
            this.scene.switchMode();
        } else if (keyCode == -7 || keyCode == KEY_STAR) {
            pauseGame();
        } else if (action == UP) {
            this.scene.setUp(true);
        } else if (action == DOWN) {
            this.scene.setDown(true);
        } else if (action == LEFT) {
            this.scene.setLeft(true);
        } else if (action == RIGHT) {
            this.scene.setRight(true);
        } else if (action == FIRE || keyCode == KEY_NUM5) {
            this.scene.fire();
        } else if (action == GAME_D) {
            this.scene.toggleMapView();
        } else if (action == GAME_B && this.cheatEnabled) {
            finishLevel();
        }
        repaint();
    }

    private final void handleHelpKey(int action, int keyCode) {
        // Leaving goes through state 12, which unloads the help text.
        if (action == FIRE || keyCode == -7 || keyCode == -6) {
            this.screenState = 12;
            this.stateCounter = 0;
        } else if (action == UP) {
            if (this.helpScroll > 0) {
                this.helpScroll--;
            }
        } else if (action == DOWN && this.helpScroll + 4 < this.helpLineCount) {
            this.helpScroll++;
        }
        repaint();
    }

    public final void releaseResources() {
        // Releases the map and drops the font and HUD image references.
        if (this.scene != null) {
            this.scene.release();
        }
        this.scene = null;
        this.font = null;
        this.levelImage = null;
    }

    public final void soundStateChanged(Sound s, int event) {
        // Restarts the fast-mode tune whenever a sound stops, while energy is 90 or more, a map
        // exists and the game is not paused. Tunes 3 and 6 are the exceptions.
        if (this.lastSoundId != 6 && this.lastSoundId != 3 && event == Sound.SOUND_STOPPED && this.scene != null
                && this.energy >= 90 && !this.paused) {
            playSound(1);
        }
    }

    public final void playSound(int soundId) {
        // Each known id builds a new Sound from its own byte array with type 1. An unknown id
        // clears lastSoundId and leaves the previous sound in place.
        this.lastSoundId = soundId;
        if (soundId == 2) {
            byte[] tune = {2, 74, 58, 64, 4, 0, 21, 28, -44, 21, 97, 6, 36, -117, 8, 48, -77, 10, -96, 0};
            this.sound = new Sound(tune, 1);
        } else if (soundId == 1) {
            byte[] tune = {2, 74, 58, 64, 4, 0, 101, 28, -126, -16, 45, 2, 112, 47, 2, -48, 39, 2, -16, 45, 2,
                112, 47, 2, -48, 39, 2, -16, 45, 2, 112, 47, 2, -48, 39, 2, -16,
                45, 2, 112, 47, 2, -48, 39, 2, -16, 45, 2, 112, 47, 2, -48, 39, 2,
                -16, 45, 2, 112, 47, 2, -48, 39, 2, -16, 45, 2, 112, 47, 2, -48,
                39, 2, -16, 45, 2, 112, 47, 2, -48, 39, 0, 0};
            this.sound = new Sound(tune, 1);
        } else if (soundId == 5) {
            byte[] tune = {2, 74, 58, 64, 4, 0, 13, 28, -125, 12, 42, -60, -111, 96, 0};
            this.sound = new Sound(tune, 1);
        } else if (soundId == 4) {
            byte[] tune = {2, 74, 58, 64, 4, 0, 13, 28, -60, 21, -87, 24, 22, -128, 0};
            this.sound = new Sound(tune, 1);
        } else if (soundId == 3) {
            byte[] tune = {2, 74, 58, 64, 4, 0, 17, 28, -44, 26, -127, 6, 22, -127, 10, 19, 40, 0};
            this.sound = new Sound(tune, 1);
        } else if (soundId == 6) {
            byte[] tune = {2, 74, 58, 64, 4, 0, 41, 28, 86, -124, 24, 66, -124, 40, 86, 4, -30, 66, -124, 40, 89,
                -92, 24, 66, -120, 52, -124, -102, -127, 6, 16, -94, 13, 16, 0};
            this.sound = new Sound(tune, 1);
        } else if (soundId == 7) {
            byte[] tune = {2, 74, 58, 64, 4, 0, 23, 28, -28, 26, -95, -86, 26, -95, -86, 26, -95, -86, 26,
                -95, -86, 0, 0};
            this.sound = new Sound(tune, 1);
        } else {
            this.lastSoundId = -1;
            return;
        }
        // With soundOption 3 the sound is built but never played.
        if (this.sound != null && this.soundOption != 3) {
            this.sound.setSoundListener(this);
            if (this.soundOption == 0) {
                this.sound.setGain(30);
            } else if (this.soundOption == 1) {
                this.sound.setGain(70);
            } else if (this.soundOption == 2) {
                this.sound.setGain(120);
            }
            // Plays once, and the listener hears when it stops.
            this.sound.play(1);
        }
    }

    private final void drawBackdrop(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        g.setClip(clipX, clipY, clipW, clipH);
        // HUDBACK is loaded, drawn at bottomY and dropped on each call, so it is not kept in
        // memory.
        if (this.levelImage == null) {
            this.levelImage = loadImage("HUDBACK");
        }
        g.drawImage(this.levelImage, 0, this.bottomY, 20);
        this.levelImage = null;
        System.gc();
    }

    public final void tick() {
        // Example: at frameStep 125, frameTimer reaches 1000 on the eighth frame, one game second
        // passes, and 0 carries over.
        this.frameTimer += this.frameStep;
        if (this.frameTimer >= 1000) {
            if (this.energy < 100) {
                setEnergy(this.energy + 1);
            }
            this.frameTimer -= 1000;
            // fastTimer counts 15 down to 0 over 15 seconds; on the next second fast mode ends and
            // it goes to -1. Fast mode therefore lasts 16 game seconds.
            if (this.fastMode) {
                if (this.fastTimer == 0) {
                    this.fastMode = false;
                    // fastModeSpent stops drawHud from starting fast mode again while energy is
                    // still 90 or more. resetRound clears it.
                    this.fastModeSpent = true;
                    this.scene.showMessage(getText("OOM"), ":(");
                    this.scene.endFastMode();
                }
                this.fastTimer--;
            }
            if (this.rewards != null) {
                Enumeration timedEffects = this.rewards.elements();
                TimedEffect te = null;
                // Effects count down one per game second. The first due effect respawns only if
                // the map is idle and its cell is free, then the method returns. That gives at
                // most one respawn per second, and later effects miss this second's countdown.
                while (timedEffects.hasMoreElements()) {
                    te = (TimedEffect) timedEffects.nextElement();
                    if (te.getDelay() > 1) {
                        te.setDelay(te.getDelay() - 1);
                    } else {
                        if (!this.scene.isBusy() && this.scene.isFree(te.getColumn(), te.getRow())) {
                            this.rewards.removeElement(te);
                            this.scene.respawn(te.getColumn(), te.getRow());
                        }
                        return;
                    }
                }
            }
        }
    }

    private final void saveSettings() {
        // Records 1 to 5 hold, in order, the sound option, the music option, maxLevel, best score
        // and difficulty, as decimal text.
        String[] options = new String[5];
        options[0] = String.valueOf(this.soundOption);
        options[1] = String.valueOf(this.musicOption);
        options[2] = String.valueOf(this.maxLevel);
        options[3] = String.valueOf(this.bestScore);
        options[4] = String.valueOf(this.difficulty);
        try {
            RecordStore store = RecordStore.openRecordStore("values", true);
            // Any existing record means ids 1 to 5 are overwritten in place. An empty store gets
            // them added in order, which gives ids 1 to 5 in a new store.
            if (store.getNumRecords() > 0) {
                for (int i = 1; i <= options.length; i++) {
                    store.setRecord(i, options[i - 1].getBytes(), 0, options[i - 1].getBytes().length);
                }
            } else {
                for (int i2 = 1; i2 <= options.length; i2++) {
                    store.addRecord(options[i2 - 1].getBytes(), 0, options[i2 - 1].getBytes().length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void loadSettings() {
        try {
            String[] options = new String[5];
            // A missing store throws, and the defaults stay. Fields are parsed in order, so a bad
            // value keeps the ones before it and the defaults after it.
            RecordStore store = RecordStore.openRecordStore("values", false);
            for (int i = 0; i < 5; i++) {
                options[i] = new String(store.getRecord(i + 1));
            }
            store.closeRecordStore();
            this.soundOption = Integer.parseInt(options[0]);
            this.musicOption = Integer.parseInt(options[1]);
            this.maxLevel = Integer.parseInt(options[2]);
            this.bestScore = Integer.parseInt(options[3]);
            this.difficulty = Integer.parseInt(options[4]);
        } catch (Exception e) {
        }
    }

    public static final Image mirrorImage(Image src) {
        // A new image of the same size, filled with ARGB value 0, gets the source drawn flipped
        // horizontally.
        Image mirrored = DirectUtils.createImage(src.getWidth(), src.getHeight(), 0);
        Graphics g = mirrored.getGraphics();
        DirectUtils.getDirectGraphics(g).drawImage(src, 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
        return mirrored;
    }

    public final Image cropImage(Image source, int startY, int endY) {
        // A 24-pixel-wide copy of rows startY to endY, made by drawing the source shifted up by
        // startY.
        Image cropped = DirectUtils.createImage(24, endY - startY, 0);
        Graphics g = cropped.getGraphics();
        g.drawImage(source, 0, -1 * startY, 20);
        return cropped;
    }

    public final void drawText(String text, int x, int y, int anchor, Graphics g) {
        g.drawString(text, x, y, anchor);
    }

    public final void drawHud(Graphics g) {
        if (this.frameDirty) {
            this.frameDirty = false;
        }
        if (this.gaugeDirty || this.fastMode) {
            // The gauge shows about 0.24 pixels per energy point, from 0 to 24 pixels. Example:
            // energy 50 gives 12, and with bottomY 100 the arrow top is 100 + 2 + 24 - 12 - 5 =
            // 109, inside the 101 to 120 clamp.
            int gaugePixels = (this.energy * 1000) / 4166;
            // Position of the gauge arrow, kept inside the HUD bar
            int drawTop = this.bottomY + 2 + 24 - gaugePixels - 5;
            if (drawTop > 120) {
                drawTop = 120;
            } else if (drawTop < 101) {
                drawTop = 101;
            }
            // At 90 or more the arrow is pinned to the top. Fast mode starts once per try, because
            // tick sets fastModeSpent when it ends.
            if (this.energy >= 90) {
                drawTop = this.bottomY + 1;
                if (!this.fastMode && !this.fastModeSpent) {
                    this.fastMode = true;
                    this.fastTimer = this.fastDuration;
                    playSound(1);
                    this.scene.showMessage(getText("FAST"), getText("GEM"));
                }
            } else {
                this.fastMode = false;
            }
            g.setColor(20041);
            // Clears the 5-pixel gauge column before the arrow is redrawn.
            g.fillRect(42, this.bottomY + 1, 5, getHeight() - this.bottomY - 2);
            if (this.fastMode && this.arrowFrame < 10 || !this.fastMode) {
                g.drawImage(this.arrowImage, 42, drawTop, 20);
            }
            this.arrowFrame++;
            if (this.arrowFrame > 11) {
                this.arrowFrame = 0;
            }
            if (this.heatDirty) {
                // The heat image holds stacked 19-pixel frames. The 21-by-19 clip shows one, moved
                // up by level * 19, and level is capped at 3.
                g.setClip(4, getHeight() - 22, 21, 19);
                int heatLevel = this.scene.getSpeedLevel();
                if (heatLevel > 3) {
                    heatLevel = 3;
                }
                g.drawImage(this.heatIcon, 4, (getHeight() - 22) - (heatLevel * 19), 20);
                this.heatDirty = false;
            }
            if (this.fastMode) {
                int top = this.bottomY + 13;
                g.setColor(1054578);
                g.fillRect(8, top, 17, 12);
                g.setColor(13421772);
                g.drawRect(8, top, 16, 11);
                g.setColor(16711680);
                g.setFont(this.font);
                // fastTimer is drawn as two digits in a boxed counter near the bottom left.
                g.drawString(padNumber(this.fastTimer, 2), 10, top + 2, 20);
            }
            this.gaugeDirty = false;
        }
        if (this.scoreDirty) {
            String scoreText = padNumber(this.score, 5);
            g.setFont(this.font);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(20041);
            g.fillRect(87, 102, 38, 12);
            g.setColor(5421807);
            // Anchor 24 is TOP|RIGHT, so five score digits end at x 123. The fill at y 102 assumes
            // bottomY 100.
            g.drawString(scoreText, 123, this.bottomY + 4, 24);
            this.scoreDirty = false;
        }
        if (this.timerDirty) {
            String timerText = padNumber(this.timer, 2);
            g.setFont(this.font);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(20041);
            g.fillRect(66, 102, 16, 12);
            // The timer turns red at zero.
            if (this.timer == 0) {
                g.setColor(16711680);
            } else {
                g.setColor(15658734);
            }
            g.drawString(timerText, 67, this.bottomY + 4, 20);
            this.timerDirty = false;
        }
        if (this.livesDirty) {
            String livesText = padNumber(this.lives, 2);
            g.setColor(20041);
            g.fillRect(67, this.bottomY + 16, 15, 10);
            g.setFont(this.font);
            g.setColor(15658734);
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawString(livesText, 67, this.bottomY + 16, 20);
            this.livesDirty = false;
        }
        if (this.progressDirty) {
            g.setColor(15658734);
            String progressText = padNumber(this.progress, 2);
            g.setColor(20041);
            g.fillRect(110, this.bottomY + 16, 15, 10);
            g.setColor(15658734);
            g.setFont(this.font);
            g.setClip(0, 0, getWidth(), getHeight());
            // While flashing, the count is drawn only on odd counter values. It stops after 19
            // draws and the counter goes back to 1.
            if ((this.bonusFlashCounter % 2 == 1 && this.bonusFlash) || !this.bonusFlash) {
                if (this.progress == 0) {
                    g.setColor(3990018);
                }
                g.drawString(progressText, 123,
                        this.bottomY + 16, 24);
            }
            if (this.bonusFlash) {
                this.bonusFlashCounter++;
                if (this.bonusFlashCounter >= 20) {
                    this.bonusFlash = false;
                    this.bonusFlashCounter = 1;
                }
            }
            this.progressDirty = false;
        }
        // All flags are clear now, so later frames skip drawHud until a setter or state change
        // sets redraw again.
        this.redraw = false;
    }

    /**
     * Pads with leading zeros to width. Example: padNumber(7, 2) gives "07", and numbers already
     * that long or longer are unchanged.
     */
    private final String padNumber(int num, int width) {
        int len = String.valueOf(num).length();
        String prefix = "";
        for (int i = len; i < width; i++) {
            prefix = new StringBuffer(String.valueOf(prefix)).append("0").toString();
        }
        return new StringBuffer(String.valueOf(prefix)).append(String.valueOf(num)).toString();
    }

    public final void loadTextTable(String category, String language) {
        try {
            // Reads /category_language.dat: a UTF header that is skipped, an int entry count, then
            // for each entry a UTF group key and a signed byte.
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(
                    new StringBuffer("/").append(category).append("_").append(language).append(".dat").toString()));
            dis.readUTF();
            int recordCount = dis.readInt();
            for (int i = 0; i < recordCount; i++) {
                String key = dis.readUTF();
                int valueLength = dis.readByte();
                // Stores "count#path". Example: key TEXT_Menu with byte 2 under export and EN
                // becomes "2#/export.dat_TEXT_Menu_EN.dat".
                this.textKeys.put(key, new StringBuffer(String.valueOf(valueLength)).append("#/").append(category)
                        .append(".dat_").append(key).append("_").append(language).append(".dat").toString());
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Group file layout: an int count, that many UTF keys, that many UTF values, then the ints
     * counted by the number before '#'. With load false the group's keys are removed from
     * textTable instead of added. levelLimits is replaced on every call, so countLimits uses the
     * group loaded most recently.
     */
    public final void loadTextGroup(String group, boolean load) {
        System.gc();
        String location = (String) this.textKeys.get(group);
        // Reset first, so a group that fails to read reports a count of 0 through getTextCount.
        this.textCount = 0;
        int separator = location.indexOf("#");
        // Splits "count#path": the number before '#' sizes levelLimits, and the rest is the
        // resource path.
        int textLength = Integer.parseInt(location.substring(0, separator));
        location = location.substring(separator + 1, location.length());
        if (location != null) {
            DataInputStream dis = new DataInputStream(
                    new Object().getClass().getResourceAsStream(location));
            try {
                this.textCount = dis.readInt();
                String[] keys = new String[this.textCount];
                // All keys are read before any value, matching the file layout, so unloading needs
                // only the key list.
                for (int i = 0; i < this.textCount; i++) {
                    keys[i] = dis.readUTF();
                }
                for (int i2 = 0; i2 < this.textCount; i2++) {
                    if (load) {
                        this.textTable.put(keys[i2], dis.readUTF());
                    } else {
                        this.textTable.remove(keys[i2]);
                    }
                }
            } catch (IOException e) {
            }
            try {
                this.levelLimits = new int[textLength];
                for (int i3 = 0; i3 < textLength; i3++) {
                    this.levelLimits[i3] = dis.readInt();
                }
                dis.close();
            } catch (Exception e2) {
            }
        }
        System.gc();
    }

    /**
     * A missing key gives an empty string rather than null, so labels and messages never draw
     * null.
     */
    public final String getText(String key) {
        String value = (String) this.textTable.get(key);
        if (value == null) {
            return "";
        }
        return value;
    }

    public static final Image loadImage(String imageName) {
        Image img = null;
        try {
            // Images are stored as /NAME.dat resources. A missing one gives null.
            img = Image.createImage(new StringBuffer("/").append(imageName).append(".dat").toString());
        } catch (Exception e) {
        }
        return img;
    }

    public final int getTextCount() {
        return this.textCount;
    }

    public final void loseLife() {
        // Lives never go below 0.
        if (this.lives > 0) {
            setLives(this.lives - 1);
        }
        this.scene.stop();
        // Map view is closed so the tally and the next try start in the normal view.
        if (this.scene.isMapView()) {
            this.scene.toggleMapView();
        }
        this.screenState = 6;
        this.redraw = true;
        // With lives left, the tally jumps to restartStep and play resumes on the same level next
        // frame. With none, levelNumber is set to 1 and the step to nextLevelStep, which raises it
        // to 2 and calls advanceLevel. There, zero lives lead to the score screen.
        if (this.lives > 0) {
            this.stateCounter = this.restartStep;
        } else {
            this.levelNumber = 1;
            this.stateCounter = this.nextLevelStep;
        }
    }

    public final void setRemaining(int remaining) {
        // Zero remaining shows a message over the map; the count is stored and flagged in every
        // case.
        if (remaining == 0) {
            this.scene.showMessage(getText("APP"), getText("VER"));
        }
        this.progress = remaining;
        this.redraw = true;
        this.progressDirty = true;
    }

    public final void playChime() {
        playSound(3);
    }

    public final void collect(AnimatedTile tile, TimedEffect effect) {
        // The tile type's value picks the effect: 0 adds the cost to the score, 1 costs 50 energy,
        // and 2 adds the cost to the timer. Kinds 1 and 2 queue the effect for a later respawn.
        MapObject object = (MapObject) tile.getType();
        int kind = object.getValue();
        int delta = object.getCost();
        if (kind == 0) {
            setCoins(this.score + delta);
            playSound(4);
        } else if (kind == 1) {
            setEnergy(this.energy - 50);
            this.rewards.addElement(effect);
            playSound(5);
        } else if (kind == 2) {
            setTimer(this.timer + delta, false);
            this.rewards.addElement(effect);
            this.scene.showMessage(new StringBuffer(String.valueOf(getText("AMM"))).append("!").toString(), ":))");
            playSound(4);
        }
    }

    public final void finishLevel() {
        // Pending respawns are dropped and the tally starts at step 0.
        this.rewards.removeAllElements();
        this.screenState = 6;
        this.stateCounter = 0;
        playSound(6);
        this.scene.stop();
    }

    public final void flashProgress() {
        this.bonusFlash = true;
    }

    public final void countMove() {
        this.moveCount++;
    }

    public final Vector getSharedTiles() {
        return LevelLoader.getCells();
    }

    public final void drawSceneBackground(Graphics g, int width, int height) {
        // Draws the image four times, plain, mirrored, flipped and turned, so one quarter image
        // fills a square twice its size. Without it the area is filled with the current colour.
        if (this.sceneBackground != null) {
            g.drawImage(this.sceneBackground, 0, 0, 20);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(this.sceneBackground, this.sceneBackground.getWidth(), 0, 20,
                    DirectGraphics.FLIP_HORIZONTAL);
            dg.drawImage(this.sceneBackground, 0, this.sceneBackground.getHeight(), 20,
                    DirectGraphics.FLIP_VERTICAL);
            dg.drawImage(this.sceneBackground, this.sceneBackground.getWidth(), this.sceneBackground.getHeight(), 20,
                    DirectGraphics.ROTATE_180);
        } else {
            g.fillRect(0, 0, width, height);
        }
    }

    public final void releaseSceneBackground() {
        this.sceneBackground = null;
    }

    /**
     * The background is loaded only with more than 8000 bytes free. releaseSceneBackground drops it again.
     */
    public final void loadSceneBackground() {
        long freeMem = Runtime.getRuntime().freeMemory();
        // Loads only when none is held.
        if (freeMem > 8000 && this.sceneBackground == null) {
            try {
                this.sceneBackground = Image.createImage("/inback_6colors.png");
            } catch (Exception e) {
            }
        }
    }

    private final void setEnergy(int value) {
        // Only the lower bound is applied here, and tick stops raising energy at 100.
        if (value < 0) {
            value = 0;
        }
        this.energy = value;
        updateSpeedIndicator();
        this.gaugeDirty = true;
        this.redraw = true;
    }

    private final void setCoins(int value) {
        this.score = value;
        this.scoreDirty = true;
        this.redraw = true;
    }

    public final void setLives(int lives) {
        this.lives = lives;
        this.redraw = true;
        this.livesDirty = true;
    }

    public final void setTimer(int time, boolean warn) {
        this.timer = time;
        this.redraw = true;
        this.timerDirty = true;
        // warn plays tune 7 with the change.
        if (warn) {
            playSound(7);
        }
    }

    public final int getTimer() {
        return this.timer;
    }
}
