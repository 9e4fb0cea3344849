/*
 * Runs the game's screens as a state machine: key handlers and timed steps only request a state
 * through setNextState, and applyState commits it, resets frame and subState, and runs the entry
 * actions for the new state. update advances per-tick logic and paint draws the current state.
 * State 16 hands pressed keys, held keys, updates and drawing to BattleScreen. loadGame has to run
 * before states that play sound or draw pack images, because it builds the score store, the battle
 * screen, the sound and the menu graphics by reading the "r" resource pack in a fixed order. The
 * shared frame counter acts as a blink timer, cursor offset or animation progress, depending on
 * the state.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
     * Current screen code; it is -1 until the first transition, and the switches in handleKey,
     * update and paint ignore any code they have no case for.
     */
    public int state;
    /**
     * Pending transition, -1 when none; applyState consumes it, so a request takes effect only at
     * the next applyState call, and a later request before that replaces an earlier one.
     */
    public int nextState = -1;
    /**
     * Reset to 0 on every transition and whenever a menu cursor moves; its range depends on the
     * state: 0-7 on the title, 0-63 in the main menu, 0-127 in the pause menu, the wipe width in
     * state 17, and the animation step on the ranking screen.
     */
    public int frame;
    /**
     * Only the ranking screen reads it: 0 while rows slide in, 1 once every row has settled;
     * applyState resets it to 0.
     */
    public int subState;
    /**
     * Selected row, set back to 0 on entering states 1 and 20.
     */
    private int menuIndex;
    private GameCanvas game;
    public BattleScreen battle;
    /**
     * Shared by the static helpers below and created only in the constructor, so randomRange and
     * randomInt need a GameScreen to exist first.
     */
    private static Random random;
    public ResourcePack background;
    /**
     * Labels packed in fixed 4-character slots and read with drawSubstring at slot*4; slots 1 and
     * 3 are the two labels of the sound row, picked by whether SoundPlayer.volume is 0.
     */
    private String pauseMenuItems = "\u7ee7\u7eed\u6e38\u620f\u97f3\u6548 \u5f00\u9000\u51fa\u6e38\u620f\u97f3\u6548 \u5173";
    /**
     * Five 4-character slots (20 characters, space padded); length()/4 gives the item count used
     * by key handling and drawing, so a new item needs exactly four characters and a matching case
     * in handleMainMenuKey.
     */
    private String mainMenuItems = "\u5f00\u59cb\u6e38\u620f\u82f1\u96c4\u699c \u6e38\u620f\u8bf4\u660e\u5173  \u4e8e\u9000\u51fa\u6e38\u620f";
    private final int menuItemLength = 4;
    public SoundPlayer sound;
    private Image cursorImage;
    private ScoreStore scores;
    /**
     * Table row where the last inserted score landed, or -1; drawRanking blinks that row.
     */
    private int highlightRank;
    
    public GameScreen(GameCanvas game) {
        this.game = game;
        GameCanvas.flashSteady();
        this.state = -1;
        GameScreen.random = new Random(System.currentTimeMillis());
        GameScreen.random.setSeed(System.currentTimeMillis());
    }
    
    /**
     * Inclusive range: for randomRange(2, 5) the modulus is 4, so the result is 2 + (0..3), which
     * gives 2 to 5.
     */
    public static int randomRange(final int from, final int to) {
        return Math.abs(GameScreen.random.nextInt()) % (to - from + 1) + from;
    }
    
    public static int randomInt() {
        return Math.abs(GameScreen.random.nextInt());
    }
    
    public void loadGame() {
        this.scores = new ScoreStore();
        // 1074135040 describes the score table: 6 entries of 4 bytes each, starting at byte 0
        int score = this.scores.extractEntryCount(1074135040);
        // Writes a descending default table into a newly created store: entry 0 gets 10<<10 =
        // 10240, entry 1 gets 2560, down to 10 for entry 5.
        for (int i = 0; this.scores.created && i < score; ++i) {
            this.scores.writeValue(10 << (5 - i) * 2, 1074135040, i);
        }
        // Persists the seeded defaults, or writes the loaded table back unchanged.
        this.scores.save();
        // Prepends the title line to the about text, then sets the first two line lengths for it.
        this.game.text = "3D\u9b42\u6597\u9b54-\u7eff\u8272\u5175\u56e2 " + this.game.text;
        this.game.lineLengths[0] = 10;
        this.game.lineLengths[1] = 1;
        // The battle screen must exist before the pack reads below, which fill its barImage and
        // palette fields.
        this.battle = new BattleScreen(this);
        // Pack entries are read strictly in file order, so the calls below must keep this
        // sequence: two images, two palette tables, the sound clip, then the string table.
        final ResourcePack resourcePack = new ResourcePack('r', 5, 2);
        this.background = resourcePack;
        this.battle.barImage = this.background.nextImage();
        this.cursorImage = this.background.nextImage();
        try {
            // currentSize has to be read before nextStream, because nextStream advances the entry
            // index that currentSize uses to size the array.
            this.battle.groundPalettes = new byte[this.background.currentSize()];
            this.background.nextStream().readFully(this.battle.groundPalettes);
            this.battle.horizonPalettes = new byte[this.background.currentSize()];
            this.background.nextStream().readFully(this.battle.horizonPalettes);
        }
        catch (Exception e) { }
        // SoundPlayer reads its own entry from the pack, so it must be built between the palette
        // tables and the string table.
        this.sound = new SoundPlayer(this.background);
        this.game.helpTable = new StringTable(this.background.nextStream());
        this.game.lineCount = this.game.helpTable.count;
        // Rounds up to whole pages of 8 lines: 20 lines give 2 full pages, and the remainder of 4
        // adds a third.
        this.game.pageCount = this.game.helpTable.count / 8;
        if (this.game.lineCount % 8 != 0) {
            ++this.game.pageCount;
        }
        // Later drawing uses only the in-memory entries through selectFrame, so the stream is not
        // needed after this.
        this.background.close();
    }
    
    public void initBattle() {
        // Entries 0-82 of the "i" pack are kept in memory with a 27-slot cache; the stream closes
        // at once because selectFrame decodes from memory.
        this.battle.spriteSheet = new ResourcePack('i', 83, 27);
        this.battle.spriteSheet.close();
    }
    
    /**
     * Steps forward in a list of count items; past the end it wraps to 0 when wrap is true, or stays
     * on the last item otherwise.
     */
    public static int wrapNext(final int index, final int count, final boolean wrap) {
        int v = index + 1;
        // With count 0 the result is 0 when wrapping and -1 otherwise; wrapPrev below gives -1 and
        // 0 for the same cases.
        if (v >= count) {
            v = (wrap ? 0 : (count - 1));
        }
        return v;
    }
    
    /**
     * Steps back; below 0 it wraps to count - 1 when wrap is true, or stays on 0 otherwise.
     */
    public static int wrapPrev(final int index, final int count, final boolean wrap) {
        int v = index - 1;
        if (v < 0) {
            v = (wrap ? (count - 1) : 0);
        }
        return v;
    }
    
    /**
     * Key -7 resumes the battle; the select key (-6 or 53, the MIDP code of key 5) acts on the
     * row: row 0 resumes, row 1 toggles mute, row 2 goes to the ranking screen, which records the
     * current score. Up and down move over the 3 rows without wrapping.
     */
    private void handlePauseKey(final int key) {
        switch (key) {
            case -7: {
                this.setNextState(16);
                break;
            }
            case -6:
            case 53: {
                switch (this.menuIndex) {
                    case 0: {
                        this.setNextState(16);
                        return;
                    }
                    case 1: {
                        // Any nonzero volume becomes 0, and 0 becomes 127; drawPauseMenu reads
                        // this to swap the label, and SoundPlayer.applyVolume refuses to play at
                        // 0.
                        SoundPlayer.volume = ((SoundPlayer.volume != 0) ? 0 : 127);
                        return;
                    }
                    case 2: {
                        this.setNextState(5);
                        return;
                    }
                }
                break;
            }
            case -1:
            case 50: {
                this.menuIndex = wrapPrev(this.menuIndex, 3, false);
                // Restarting frame makes the cursor slide in again on the new row.
                this.frame = 0;
                break;
            }
            case -2:
            case 56: {
                this.menuIndex = wrapNext(this.menuIndex, 3, false);
                this.frame = 0;
                break;
            }
        }
    }
    
    /**
     * Select on row 0 starts the wipe (17), which leads into the battle; rows 1-3 go to states 5,
     * 4 and 3; row 4 calls game.stop.
     */
    private void handleMainMenuKey(final int key) {
        switch (key) {
            case -6:
            case 53: {
                switch (this.menuIndex) {
                    case 0: {
                        // Reset happens before the wipe, so the battle starts fresh when state 16
                        // is entered.
                        this.battle.reset();
                        this.setNextState(17);
                        break;
                    }
                    case 1: {
                        this.setNextState(5);
                        break;
                    }
                    case 2: {
                        this.setNextState(4);
                        break;
                    }
                    case 3: {
                        this.setNextState(3);
                        break;
                    }
                    case 4: {
                        this.game.stop();
                        break;
                    }
                }
                break;
            }
            case -2:
            case 56: {
                // Wraps around the 5 items: moving down from row 4 gives row 0, and moving up from
                // row 0 gives row 4.
                this.menuIndex = wrapNext(this.menuIndex, this.mainMenuItems.length() / 4, true);
                this.frame = 0;
                break;
            }
            case -1:
            case 50: {
                this.menuIndex = wrapPrev(this.menuIndex, this.mainMenuItems.length() / 4, true);
                this.frame = 0;
                break;
            }
        }
    }
    
    public void routeHeldKey(final int key, final int heldTicks) {
        // Only the battle state forwards held keys; every other state ignores them.
        switch (this.state) {
            case 16: {
                this.battle.handleKeyHeld(key);
                break;
            }
        }
    }
    
    public void onKeyReleased(final int key) {
        switch (this.state) {}
    }
    
    public void handleKey(final int key) {
        switch (this.state) {
            case 0: {
                // 0xfffffff means no key was pressed, so it does not leave the title screen.
                if (key != 0xfffffff) {
                    this.setNextState(1);
                    break;
                }
                break;
            }
            case 1: {
                this.handleMainMenuKey(key);
                break;
            }
            case 3: {
                switch (key) {
                    case -7: {
                        this.setNextState(1);
                        break;
                    }
                }
                break;
            }
            case 4: {
                this.handleHelpKey(key);
                break;
            }
            case 5: {
                switch (key) {
                    case -7: {
                        this.setNextState(1);
                        break;
                    }
                }
                break;
            }
            case 16: {
                this.battle.handleKeyPressed(key);
                break;
            }
            // Only the -6 key leaves the game-over screen, and entering state 5 is what inserts
            // the finished score.
            case 18: {
                switch (key) {
                    case -6: {
                        this.setNextState(5);
                        break;
                    }
                }
                break;
            }
            case 20: {
                this.handlePauseKey(key);
                break;
            }
        }
    }
    
    public void update() {
        // Only the title blink counter and the battle tick advance here; menu, wipe and ranking
        // animations advance inside paint.
        switch (this.state) {
            case 0: {
                ++this.frame;
                // Keeps frame in 0-7; paint shows the prompt for 0-3 and hides it for 4-7, a blink
                // with a period of 8 ticks.
                this.frame &= 0x7;
                break;
            }
            case 16: {
                this.battle.update();
                break;
            }
        }
    }
    
    public void applyState() {
        // Nothing happens unless a transition is pending, so calling this every frame is harmless.
        if (this.nextState < 0) {
            return;
        }
        this.game.onFrame();
        this.state = this.nextState;
        this.nextState = -1;
        this.frame = 0;
        this.subState = 0;
        // Stops any clip still reported as playing before the new state begins; states 0 and 16
        // then start the sound again.
        SoundPlayer.cleanupFinished();
        switch (this.state) {
            case 0: {
                this.sound.play();
                GameCanvas.flashPulse(50L);
                break;
            }
            case 1: {
                this.menuIndex = 0;
                GameCanvas.flashSteady();
                break;
            }
            case 4: {
                this.game.page = 0;
                break;
            }
            case 5: {
                this.highlightRank = -1;
                // Only positive scores are inserted, and zeroing the score afterwards stops a
                // later entry into state 5 from inserting it twice.
                if (this.battle.score > 0) {
                    this.insertScore(this.battle.score);
                }
                this.battle.score = 0;
                break;
            }
            case 20: {
                this.menuIndex = 0;
                break;
            }
            case 16: {
                this.sound.play();
                // Drops the background pack's cached images and its image reference on entering
                // the battle.
                this.background.clearCache();
                break;
            }
        }
    }
    
    public void setNextState(final int nextState) {
        this.nextState = nextState;
    }
    
    public void clearScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        // Covers the fixed 128x128 area that all the drawing code here uses; the centred text is
        // anchored at x 64.
        graphics.fillRect(0, 0, 128, 128);
    }
    
    public void paint(final Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        switch (this.state) {
            case 0: {
                this.background.selectFrame(0);
                graphics.drawImage(this.background.image, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (this.frame < 4) {
                    // Draws the prompt in black shifted one pixel left, right, down and up, then
                    // in white on top, which gives it an outline.
                    graphics.setColor(0);
                    graphics.drawString("按任意键开始", 63, 80, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("按任意键开始", 65, 80, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("按任意键开始", 64, 81, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("按任意键开始", 64, 79, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(16777215);
                    graphics.drawString("按任意键开始", 64, 80, Graphics.TOP | Graphics.HCENTER);
                }
                // Same idea with a single shadow: black one pixel right and down, then white in
                // place.
                graphics.setColor(0);
                graphics.drawString("示例游戏", 65, 115, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("www.games.example", 65, 128, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(16777215);
                graphics.drawString("示例游戏", 64, 114, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("www.games.example", 64, 127, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 1: {
                this.drawMainMenu(graphics);
                break;
            }
            case 3: {
                this.game.drawAbout(graphics);
                break;
            }
            case 4: {
                this.game.drawHelp(graphics);
                break;
            }
            case 5: {
                this.drawRanking(graphics);
                break;
            }
            case 16: {
                this.battle.paint(graphics);
                break;
            }
            case 17: {
                this.drawWipe(graphics);
                break;
            }
            case 18: {
                // 16711680 is 0xFF0000, a red band across the middle, with white text on it.
                graphics.setColor(16711680);
                graphics.fillRect(0, 64, 128, 15);
                graphics.setColor(16777215);
                graphics.drawString("游 戏 结 束", 64, 65, Graphics.TOP | Graphics.HCENTER);
                this.drawLeftButton(graphics, "英雄榜", 0);
                break;
            }
            case 20: {
                this.drawPauseMenu(graphics);
                break;
            }
        }
    }
    
    public void drawLeftButton(final Graphics graphics, final String label, final int color) {
        this.game.drawLeftButton(graphics, label, color);
    }
    
    public void drawRightButton(final Graphics graphics, final String label, final int color) {
        this.game.drawRightButton(graphics, label, color);
    }
    
    private void drawPauseMenu(final Graphics graphics) {
        // Three 15-pixel bands at y 33, 49 and 65, spaced 16 apart.
        int y = 33;
        for (int i = 0; i < 3; ++i) {
            // Rows 0 and 2 use slots 0 and 2; row 1 uses slot 1, or slot 3 (offset 12) when muted.
            int offset = i << 2;
            switch (i) {
                case 1: {
                    if (SoundPlayer.volume == 0) {
                        offset = 12;
                        break;
                    }
                    break;
                }
            }
            // 26112 is 0x006600, a dark green band; item text is 0x00FF00 green, and the selected
            // row is white.
            graphics.setColor(26112);
            graphics.fillRect(0, y, 128, 15);
            graphics.setColor(65280);
            if (menuIndex == i) {
                // Anchored at its right edge at x = frame, so the cursor slides in from the left
                // edge and restarts when frame wraps at 128.
                graphics.drawImage(cursorImage, frame, y, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(16777215);
            }
            graphics.drawSubstring(pauseMenuItems, offset, 4, 64, y + 1, Graphics.TOP | Graphics.HCENTER);
            y += 16;
        }
        // frame advances per paint here, so the cursor speed follows the repaint rate.
        ++frame;
        if (frame >= 128) {
            frame = 0;
        }
    }
    
    private void drawMainMenu(final Graphics graphics) {
        background.selectFrame(0);
        graphics.drawImage(background.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        int y = 48;
        for (int i = 0; i < mainMenuItems.length() / 4; ++i) {
            graphics.setColor(26112);
            // Bands are 64 pixels wide and start at y 48; the fifth band ends at 48 + 64 + 15 =
            // 127, the last pixel row.
            graphics.fillRect(0, y, 64, 15);
            graphics.setColor(65280);
            if (menuIndex == i) {
                graphics.drawImage(cursorImage, frame, y, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(16777215);
            }
            graphics.drawSubstring(mainMenuItems, i << 2, 4, 5, y + 1, Graphics.TOP | Graphics.LEFT);
            y += 16;
        }
        ++frame;
        if (frame >= 64) {
            frame = 0;
        }
    }
    
    private void handleHelpKey(final int key) {
        switch (key) {
            case -4:
            case 54: {
                // Right (-4 or 6) and left (-3 or 52) step through the pages without wrapping; -7
                // returns to the main menu.
                this.game.page = wrapNext(this.game.page, this.game.pageCount, false);
                break;
            }
            case -3:
            case 52: {
                this.game.page = wrapPrev(this.game.page, this.game.pageCount, false);
                break;
            }
            case -7: {
                this.setNextState(1);
                break;
            }
        }
    }
    
    private void drawWipe(final Graphics graphics) {
        // Checked before drawing, so the 130-pixel frame is still drawn, and the battle begins at
        // the next applyState.
        if (this.frame > 128) {
            this.setNextState(16);
        }
        // Fills with whatever colour graphics last had, covering the strip the image has already
        // passed.
        graphics.fillRect(0, 0, this.frame, 128);
        this.background.selectFrame(4);
        // Frame 4 is right-anchored at x = frame, so its right edge moves 10 pixels per paint,
        // from 0 to 130.
        graphics.drawImage(this.background.image, this.frame, 0, Graphics.TOP | Graphics.RIGHT);
        this.frame += 10;
    }
    
    /**
     * Inserts into the descending table by carrying a value down. With 10240, 2560, 640, 160, 40,
     * 10 and a new 700, rows 0-1 stay, row 2 takes 700 and carries 640, and each later row takes
     * the carried value and passes its own on, giving 10240, 2560, 700, 640, 160, 40. The 10 drops
     * off, and highlightRank becomes 2.
     */
    private void insertScore(final int newScore) {
        int score = newScore;
        this.highlightRank = -1;
        int i = this.scores.extractEntryCount(1074135040);
        int rank = 0;
        while (rank < i) {
            final int stored = this.scores.readValue(1074135040, rank);
            // The strict comparison puts an equal score below the stored one; a score below every
            // entry leaves the table unchanged and highlightRank at -1.
            if (stored < score) {
                this.scores.writeValue(score, 1074135040, rank);
                score = stored;
                if (this.highlightRank < 0) {
                    this.highlightRank = rank;
                }
            }
            ++rank;
        }
        this.scores.save();
    }
    
    private void drawRanking(final Graphics graphics) {
        this.clearScreen(graphics, 0);
        int x = 10;
        int y = 15;
        int step = 12;
        int indent = 0;
        final int count = this.scores.extractEntryCount(1074135040);
        switch (this.subState) {
            case 1: {
                ++this.frame;
                this.frame &= 0xF;
                int shade = 8;
                // 4352 is 0x001100, so shade 8 gives 0x008800; each following divider darkens,
                // down to 0x002200 after six rows.
                graphics.setColor(4352 * shade);
                graphics.drawLine(0, y - 2, 128, y - 2);
                for (int i = 0; i < count; ++i) {
                    graphics.setColor(16777215);
                    // frame cycles 0-15, and the highlighted row turns orange (0xFFAA00) when bit
                    // 2 is clear, which is 4 paints out of every 8.
                    if (this.highlightRank == i && (this.frame & 0x4) == 0x0) {
                        graphics.setColor(16755200);
                    }
                    final int value = this.scores.readValue(1074135040, i);
                    final String string = value + "";
                    // Pads to 6 digits: 640 has 3 digits, so "000" is prefixed, giving "000640".
                    graphics.drawString("000000".substring(string.length()) + value, x, y, Graphics.TOP | Graphics.LEFT);
                    y += 16;
                    x += step;
                    graphics.setColor(4352 * (--shade));
                    graphics.drawLine(0, y - 2, 128, y - 2);
                }
                break;
            }
            case 0: {
                // rows slide up from the bottom until each one reaches its slot
                int settled = 0;
                graphics.setColor(16777215);
                for (int j = 0; j < count; ++j) {
                    final int value = this.scores.readValue(1074135040, j);
                    // Row j starts 26*j pixels below the bottom edge and climbs 16 pixels per
                    // paint, until it reaches its slot y = 15 + 16j.
                    int rowY = 128 - this.frame + 13 * j * 2;
                    if (rowY < y) {
                        rowY = y;
                        ++settled;
                    }
                    final String string = value + "";
                    // x is shifted by the distance still to climb, so rows move diagonally into
                    // the staircase of slots at x = 10 + 12j.
                    graphics.drawString("000000".substring(string.length()) + value, x + rowY - y, rowY, Graphics.TOP | Graphics.LEFT);
                    y += 16;
                    x += step;
                }
                this.frame += 16;
                // The last row's slot is 95 and it starts at 258 - frame, so it settles once frame
                // reaches 176, the twelfth paint; then the blinking phase begins.
                if (settled == count) {
                    this.subState = 1;
                    this.frame = 0;
                }
                break;
            }
        }
        this.background.selectFrame(1);
        // The in-memory frame 1 is drawn near the top right on both ranking phases.
        graphics.drawImage(this.background.image, 89, 5, Graphics.TOP | Graphics.LEFT);
        this.drawRightButton(graphics, "主菜单", 16777215);
    }
}
