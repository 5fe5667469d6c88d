/*
 * Runs the game as a numbered state machine in which keyPressed, update and paint each switch on
 * state. requestState only records nextState, and applyStateChange later installs it, resetting
 * frame and transitionCounter and registering the touch buttons for the new state. init creates
 * the SaveData, Board and loader that the other methods use, and loadMenu assigns the sheet that
 * startDialogue reads. Dialogue state 21 shares frame, transitionCounter, lineIndex, linePage and
 * lineDone among updateDialogue, paintDialogue, paintLine and handleDialogueKey, and its exit
 * picks the next state by dialogueId.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameEngine {
   /**
    * -1 matches no case in keyPressed, update or paint, so nothing happens until applyStateChange
    * installs a requested state.
    */
   public int state = -1;
   /**
    * Pending state; -1 means none, and applyStateChange sets it back to -1 after using it.
    */
   public int nextState = -1;
   /**
    * Blink counter in states 0 and 5, masked to 0..7 with text shown while below 4; in dialogue it
    * is instead the box phase 0..4.
    */
   public int frame;
   /**
    * Title fade progress in state 0 (6 up to 30), half-height of the dialogue box while it opens
    * or closes, and a hold timer in between.
    */
   public int transitionCounter;
   /**
    * Selected row: 0..4 with wraparound in the main menu, and 0..3 clamped at both ends in the
    * pause menu.
    */
   private int menuIndex;
   public GameApp app;
   /**
    * Assigned only in the constructor, so randomInt needs a GameEngine to have been built first.
    */
   private static Random random;
   public SpriteSheet loader;
   public int[] cursors = new int[4];
   public int[] levels = new int[4];
   public int[] unusedSlots = new int[4];
   public int[] unusedCounters = new int[4];
   /**
    * Sliced six characters at a time by paintPauseMenu; the fifth slice, at offset 24, replaces
    * row 2 while the sound is muted.
    */
   private String pauseMenuLabels = " \u7ee7\u7eed\u6e38\u620f  \u4fdd\u5b58\u8fdb\u5ea6 \u97f3\u6548   \u5f00 \u9000\u51fa\u6e38\u620f \u97f3\u6548   \u5173";
   /**
    * Five 8-character entries, one per main menu row 0..4, for 40 characters in all.
    */
   private String mainMenuLabels = "  \u5f00\u59cb\u6e38\u620f    \u7ee7\u7eed\u6e38\u620f    \u6e38\u620f\u8bf4\u660e  \u5173      \u4e8e  \u9000\u51fa\u6e38\u620f  ";
   /**
    * Eight 4-character labels, one per row of paintStats, read at offset i << 2.
    */
   private String statLabels = "\u91cd\u8bd5\u6b21\u6570\u8017\u5f39\u6570 \u6740\u6b7b\u6570 \u6253\u6655\u6570 \u88ab\u53d1\u73b0 \u5269\u4f59\u4f53\u529b\u603b\u8017\u65f6 \u603b\u8bc4\u4ef7 ";
   public SpriteSheet levelSheet;
   /**
    * Ending circles: centres are packed as x << 16 | y, and radii start at or below zero so each
    * circle appears at its own time.
    */
   private int[] particlePositions = new int[4];
   private int[] particleSizes = new int[4];
   public Board board;
   public boolean firstRun = true;
   public MidiPlayer titleMusic;
   public MidiPlayer levelDoneSound;
   public MidiPlayer trapSound;
   public MidiPlayer shotSound;
   public MidiPlayer storySound;
   public SaveData saveData;
   public int savedLevel;
   public int savedCheckpoint;
   /**
    * Entry 0 holds the speaker digits and entries 1 onward hold the dialogue lines.
    */
   private Level dialogueText;
   /**
    * Speaker hex digits shifted left one nibble, so nibble lineIndex + 1 names the speaker of line
    * lineIndex, reading from the rightmost digit.
    */
   private int speakerDigits;
   /**
    * Index of the current line, where 0 is the first line after the speaker entry.
    */
   private int lineIndex;
   /**
    * Page of the current line, 30 characters per page.
    */
   private int linePage;
   private int dialogueId;
   /**
    * Written by paintLine, read by handleDialogueKey, so a key acts on what the last paint showed.
    */
   private boolean lineDone;

   public GameEngine(GameApp app) {
      this.app = app;
      GameApp.startSecondTicker();
      this.state = -1;
      random = new Random(System.currentTimeMillis());
      random.setSeed(System.currentTimeMillis());
   }

   /**
    * Returns a value in min..max inclusive; randomInt(16, 224) takes a non-negative draw modulo
    * 209 and adds 16. max must not be below min.
    */
   public static int randomInt(int min, int max) {
      if (min == max) {
         return min;
      } else {
         return Math.abs(random.nextInt()) % (max - min + 1) + min;
      }
   }

   /**
    * readImage and nextEntry take no index, so the order of these calls decides which entry each
    * consumer gets: four icons, then the text table, then scene data, then player data.
    */
   public void init() {
      this.saveData = new SaveData();
      this.loadRecords();
      this.app.aboutText = "\u53cd\u6050\u7279\u5de5\u4e4b\u96f6\u70b9\u884c\u52a8 " + this.app.aboutText;
      this.app.lineLengths[0] = 9;
      this.app.lineLengths[1] = 1;
      this.board = new Board(this);
      this.loader = new SpriteSheet('r', 2, 1);
      this.board.warnIcon = this.loader.readImage();
      this.board.badgeIcon = this.loader.readImage();
      this.board.flagIcon = this.loader.readImage();
      this.board.flagIconAlt = this.loader.readImage();
      this.app.textTable = new Level(this.loader.nextEntry());
      this.app.lineCount = this.app.textTable.count;
      // Pages of 13 lines, rounded up: 27 lines give 2 full pages plus 1 for the remainder, so 3.
      this.app.pageCount = this.app.textTable.count / 13;
      if (this.app.lineCount % 13 != 0) {
         this.app.pageCount++;
      }

      Scene.load(this.loader.nextEntry());
      this.board.player.load(this.loader.nextEntry());
      this.loader.close();
      this.titleMusic = new MidiPlayer(0);
      this.levelDoneSound = new MidiPlayer(1);
      this.trapSound = new MidiPlayer(2);
      this.shotSound = new MidiPlayer(3);
      this.storySound = new MidiPlayer(4);
   }

   public void loadMenu() {
      // levelSheet is assigned only here and startDialogue seeks into it, so loadMenu must run
      // before any dialogue starts.
      this.levelSheet = new SpriteSheet('m', 0, 0);
      this.levelSheet.close();
      this.board.sprites = new SpriteSheet('t', 164, 80);
      this.board.sprites.close();
      TileMap.loadPalette();
   }

   private void handlePauseMenuKey(int key) {
      switch (key) {
         case -7:
            // state is assigned directly rather than through requestState, so applyStateChange
            // does not run and frame must be set here.
            this.state = 21;
            this.lineIndex = 1;
            this.linePage = 0;
            this.frame = 2;
            break;
         case -6:
         case -5:
         case Canvas.KEY_NUM5:
            switch (this.menuIndex) {
               case 0:
                  this.state = 21;
                  this.lineIndex = 1;
                  this.linePage = 0;
                  this.frame = 2;
                  break;
               case 1:
                  // Stores the board's current level and checkpoint so Continue in the main menu
                  // can restart there.
                  this.savedLevel = this.board.level;
                  this.savedCheckpoint = this.board.checkpoint;
                  this.saveRecords();
                  this.state = 21;
                  this.lineIndex = 3;
                  this.linePage = 0;
                  this.frame = 2;
                  break;
               case 2:
                  // Toggles between muted (0) and full volume (255).
                  MidiPlayer.volume = MidiPlayer.volume != 0 ? 0 : 255;
                  break;
               case 3:
                  this.state = 21;
                  this.lineIndex = 2;
                  this.linePage = 0;
                  this.frame = 2;
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            // Rows are clamped, not wrapped: down on row 3 stays on 3.
            this.menuIndex++;
            if (this.menuIndex > 3) {
               this.menuIndex = 3;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            this.menuIndex--;
            if (this.menuIndex < 0) {
               this.menuIndex = 0;
            }
            break;
         case 34848:
            this.state = 21;
            this.lineIndex = 1;
            this.linePage = 0;
            this.frame = 2;
            break;
         case 34849:
            this.savedLevel = this.board.level;
            this.savedCheckpoint = this.board.checkpoint;
            this.saveRecords();
            this.state = 21;
            this.lineIndex = 3;
            this.linePage = 0;
            this.frame = 2;
            break;
         case 34850:
            MidiPlayer.volume = MidiPlayer.volume != 0 ? 0 : 255;
            break;
         case 34851:
            this.state = 21;
            this.lineIndex = 2;
            this.linePage = 0;
            this.frame = 2;
      }
   }

   private void handleMenuKey(int key) {
      switch (key) {
         case -6:
         case -5:
         case Canvas.KEY_NUM5:
            switch (this.menuIndex) {
               case 0:
                  // New game starts level 1 at checkpoint 0, then opens story dialogue 11, whose
                  // default exit leads to board state 16.
                  this.loader.clearCache();
                  this.firstRun = true;
                  this.board.startLevel(1, 0);
                  this.startDialogue(11);
                  break;
               case 1:
                  // Continue does nothing until a save exists; paintMainMenu greys this row out
                  // in the same case.
                  if (this.savedLevel > 0) {
                     this.loader.clearCache();
                     this.board.startLevel(this.savedLevel, this.savedCheckpoint);
                     this.requestState(16);
                  }
                  break;
               case 2:
                  this.requestState(4);
                  break;
               case 3:
                  this.requestState(3);
                  break;
               case 4:
                  this.app.stop();
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            // Left on row 0 wraps to row 4, and right on row 4 wraps back to 0.
            this.menuIndex--;
            if (this.menuIndex < 0) {
               this.menuIndex = 4;
            }
            break;
         case -4:
         case Canvas.KEY_NUM6:
            this.menuIndex++;
            if (this.menuIndex > 4) {
               this.menuIndex = 0;
            }
      }
   }

   /**
    * Only board state 16 uses held keys, passing them to the board to move the view.
    */
   public void keyHeld(int key, int ticks) {
      switch (this.state) {
         case 16:
            this.board.moveView(key);
      }
   }

   public void handleReleaseKey(int key) {
      switch (this.state) {
      }
   }

   /**
    * Routes a pressed key to the handler for the current state; states with no case here ignore
    * keys.
    */
   public void keyPressed(int key) {
      switch (this.state) {
         case 0:
            // 0xfffffff is the value clearDigitKey writes for "no key", so it never starts the
            // title fade.
            if (this.transitionCounter == 0 && key != 0xfffffff) {
               GameApp.startSecondTicker();
               this.transitionCounter = 6;
            }
            break;
         case 1:
            this.handleMenuKey(key);
            break;
         case 3:
            switch (key) {
               case -7:
                  this.requestState(1);
            }
            break;
         case 4:
            this.handleHelpKey(key);
            break;
         case 5:
            switch (key) {
               case -7:
                  // After the last level, key -7 on the stats screen does nothing, and the screen
                  // shows only the right label, to match.
                  if (this.board.level == 4) {
                     break;
                  }

                  this.requestState(1);
                  break;
               case -6:
                  if (this.board.level == 4) {
                     // The last level leads to dialogue 8, which returns to the main menu when it
                     // closes.
                     this.startDialogue(8);
                  } else {
                     this.board.startLevel(this.board.level + 1, 0);
                     this.requestState(16);
                  }
            }
            break;
         case 16:
            this.board.handleAction(key);
            break;
         case 20:
            this.handlePauseMenuKey(key);
            break;
         case 21:
            this.handleDialogueKey(key);
      }
   }

   /**
    * Advances animations for the states that animate; all other states stay still between key
    * presses.
    */
   public void update() {
      switch (this.state) {
         case 0:
            if (this.transitionCounter == 0) {
               this.frame++;
               this.frame &= 7;
            } else {
               // Starting at the 6 set by keyPressed, the counter goes 12, 18, 24, 30, so the main
               // menu is requested on the fourth update.
               this.transitionCounter += 6;
               if (this.transitionCounter == 30) {
                  this.requestState(1);
               }
            }
            break;
         case 5:
            this.frame++;
            this.frame &= 7;
            break;
         case 16:
            this.tickBoard();
            break;
         case 19:
            this.updateEnding();
            break;
         case 21:
            this.updateDialogue();
      }
   }

   /**
    * Clears the old state's buttons first, so only the buttons registered below stay active for
    * the new state.
    */
   public void applyStateChange() {
      if (this.nextState < 0) {
         return;
      }

      this.app.clearButtons();
      this.state = this.nextState;
      this.nextState = -1;
      this.frame = 0;
      this.transitionCounter = 0;
      switch (this.state) {
         case 0:
            this.loader.selectImage(0);
            this.titleMusic.playLoop();
            GameApp.startOneShotTimer(50L);
            this.app.addButton(144, 0, 0, 240, 320);
            break;
         case 1:
            MidiPlayer.stopAll();
            this.loader.selectImage(0);
            this.menuIndex = 0;
            // Reloads the save so the Continue row reflects the latest saveRecords.
            this.loadRecords();
            GameApp.startSecondTicker();
            // Left and right arrows and the centre area map to the keys handleMenuKey uses to move
            // and select.
            this.app.addButton(Canvas.KEY_NUM4, 0, 200, 40, 40);
            this.app.addButton(Canvas.KEY_NUM6, 200, 200, 40, 40);
            this.app.addButton(Canvas.KEY_NUM5, 70, 200, 100, 40);
            break;
         case 2:
            this.menuIndex = 0;
            break;
         case 4:
            this.app.pageIndex = 0;
            break;
         case 16:
            this.board.resumeClock();
            break;
         case 19:
            for (int i = 0; i < 4; i++) {
               // Radii from -30 to 0 grow by 10 per update and are drawn once positive, so each
               // circle appears after 1 to 4 updates.
               this.particleSizes[i] = randomInt(-30, 0);
               // x in the high bits, y in the low 16 bits
               this.particlePositions[i] = randomInt(16, 224) << 16 | randomInt(16, 304);
            }
            break;
         case 20:
            this.menuIndex = 0;
            int y = 112;

            for (int i = 0; i < 4; i++) {
               // Ids 34848..34851 are the ones handlePauseMenuKey takes as touch codes; the rows
               // are 24 pixels apart from y = 112, matching paintPauseMenu.
               this.app.addButton(34848 | i, 80, y - 2, 80, 24);
               y += 24;
            }
      }
   }

   /**
    * Takes effect only when applyStateChange next runs; until then state and its handlers stay
    * unchanged.
    */
   public void requestState(int newState) {
      this.nextState = newState;
   }

   public void fillBackground(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   public void paint(Graphics graphics) {
      graphics.setFont(GameApp.font);
      switch (this.state) {
         case 0:
            graphics.drawImage(this.loader.currentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            int y = 209;
            // Shows the prompt for frames 0..3 of the 8-frame cycle, so it blinks.
            if (this.frame < 4) {
               graphics.setColor(0xffffff);
               graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, y, Graphics.HCENTER | Graphics.TOP);
            }

            graphics.setColor(0xffffff);
            graphics.drawString("\u661f\u8fb0\u5de5\u4f5c\u5ba4", 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("www.publisher.example", 120, 319, Graphics.HCENTER | Graphics.BOTTOM);
            break;
         case 1:
            if (this.loader.currentImage != null) {
               graphics.drawImage(this.loader.currentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            this.paintMainMenu(graphics);
            break;
         case 3:
            this.app.drawAbout(graphics);
            break;
         case 4:
            this.app.drawPages(graphics);
            break;
         case 5:
            this.paintStats(graphics);
            break;
         case 16:
            this.board.render(graphics);
            break;
         case 19:
            this.paintEnding(graphics);
            break;
         case 20:
            this.paintPauseMenu(graphics);
            break;
         case 21:
            this.paintDialogue(graphics);
      }
   }

   public void drawRightLabel(Graphics graphics, String text, int color) {
      this.app.drawRightButton(graphics, text, color);
   }

   public void drawLeftLabel(Graphics graphics, String text, int color) {
      this.app.drawLeftButton(graphics, text, color);
   }

   /**
    * Draws four rows 24 pixels apart from y = 112 inside the box from y 110 to 209, matching the
    * touch rows added in applyStateChange.
    */
   private void paintPauseMenu(Graphics graphics) {
      this.fillBackground(graphics, 0);
      graphics.setColor(0x440000);
      graphics.fillRect(0, 110, 239, 99);
      graphics.setColor(0xff0000);
      graphics.drawRect(0, 110, 239, 99);
      this.drawRightLabel(graphics, "\u9009\u62e9", 0xff0000);
      graphics.setColor(0xffffff);
      graphics.drawString("\u8981\u6211\u4e3a\u4f60\u505a\u70b9\u4ec0\u4e48", 6, 65, Graphics.LEFT | Graphics.BOTTOM);
      int y = 112;

      for (int i = 0; i < 4; i++) {
         // Each label in pauseMenuLabels is six characters long, so row i starts at i * 6.
         int offset = i * 6;
         switch (i) {
            case 2:
               // sound entry shows "off" when muted
               if (MidiPlayer.volume == 0) {
                  // Row 2 normally reads the slice at 12; when muted it reads the fifth slice at
                  // 24.
                  offset = 24;
               }
            case 0:
            case 1:
         }

         graphics.setColor(0xffffff);
         graphics.drawSubstring(this.pauseMenuLabels, offset, 6, 120, y, Graphics.HCENTER | Graphics.TOP);
         y += 24;
      }
   }

   /**
    * Shows only the selected entry between arrow marks; the Continue row is greyed when savedLevel
    * is 0 or less, the same case in which handleMenuKey ignores it.
    */
   private void paintMainMenu(Graphics graphics) {
      int y = 209;
      graphics.setColor(0xffffff);
      if (this.menuIndex == 1 && this.savedLevel <= 0) {
         graphics.setColor(0x989796);
      }

      // mainMenuLabels holds 8-character entries, so row n starts at n << 3, for example row 2 at
      // 16.
      graphics.drawSubstring(this.mainMenuLabels, this.menuIndex << 3, 8, 120, y, Graphics.HCENTER | Graphics.TOP);
      y++;
      graphics.setColor(0xffffff);
      // Each arrow is drawn twice, 2 pixels apart, to make it thicker.
      graphics.drawString("<", 2, y, Graphics.LEFT | Graphics.TOP);
      graphics.drawString("<", 4, y, Graphics.LEFT | Graphics.TOP);
      graphics.drawString(">", 237, y, Graphics.RIGHT | Graphics.TOP);
      graphics.drawString(">", 235, y, Graphics.RIGHT | Graphics.TOP);
   }

   /**
    * Help pages stop at the ends rather than wrap: with pageCount 3, next on page 2 stays on 2.
    */
   private void handleHelpKey(int key) {
      switch (key) {
         case -7:
            this.requestState(1);
            break;
         case -4:
         case Canvas.KEY_NUM6:
            this.app.pageIndex = wrapIncrement(this.app.pageIndex, this.app.pageCount, false);
            break;
         case -3:
         case Canvas.KEY_NUM4:
            this.app.pageIndex = wrapDecrement(this.app.pageIndex, this.app.pageCount, false);
      }
   }

   /**
    * Example: value 2, count 3 gives 0 with wrap and 2 without. With count 0 and no wrap the
    * result is -1.
    */
   public static int wrapIncrement(int value, int count, boolean wrap) {
      if (++value >= count) {
         value = wrap ? 0 : count - 1;
      }

      return value;
   }

   /**
    * Example: value 0, count 3 gives 2 with wrap and 0 without.
    */
   public static int wrapDecrement(int value, int count, boolean wrap) {
      if (--value < 0) {
         value = wrap ? count - 1 : 0;
      }

      return value;
   }

   /**
    * Draws eight label and value rows 22 pixels apart from y = 1, values right-aligned at x 230.
    */
   private void paintStats(Graphics graphics) {
      this.fillBackground(graphics, 0);
      int y = 1;
      int x = 10;
      int value = 0;

      for (int i = 0; i < 8; i++) {
         graphics.setColor(0xbb0000);
         graphics.drawSubstring(this.statLabels, i << 2, 4, x, y, Graphics.LEFT | Graphics.TOP);
         switch (i) {
            case 0:
               value = this.board.attempts;
               break;
            case 1:
               value = this.board.shotsFired;
               break;
            case 2:
               value = this.board.kills;
               break;
            case 3:
               value = this.board.knockouts;
               break;
            case 4:
               value = this.board.detections;
               break;
            case 5:
               value = this.board.healthLeft;
               break;
            case 6:
               // Milliseconds to whole seconds: 125400 shows as 125.
               value = this.board.elapsedMs / 1000;
               break;
            case 7:
               value = this.board.score;
               // A new record makes the score blink between gold and white using the 8-frame cycle
               // from update.
               if (this.board.newRecord) {
                  if (this.frame < 4) {
                     graphics.setColor(0xf8bf24);
                  } else {
                     graphics.setColor(0xffffff);
                  }
               }
         }

         graphics.drawString(Integer.toString(value), 230, y, Graphics.RIGHT | Graphics.TOP);
         y += 22;
      }

      // The soft-key labels match keyPressed in state 5: only the right key acts after the last
      // level.
      if (this.board.level == 4) {
         this.drawRightLabel(graphics, "\u7ed3\u675f", 0xff0000);
      } else {
         this.drawRightLabel(graphics, "\u4e0b\u4e00\u5173", 0xff0000);
         this.drawLeftLabel(graphics, "\u4e3b\u83dc\u5355", 0xff0000);
      }
   }

   /**
    * The player states listed first keep a held key; every other state, including ones not
    * listed, drops a held digit key.
    */
   private void tickBoard() {
      // The board ticks first, so the player state checked below is the one after this tick.
      this.board.tick();
      switch (this.board.player.state) {
         case 2:
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         case 13:
         case 19:
         case 23:
         case 27:
         case 28:
            break;
         case 3:
         case 4:
         case 6:
         case 11:
         case 12:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 20:
         case 21:
         case 22:
         case 24:
         case 25:
         case 26:
         default:
            this.clearDigitKey();
      }
   }

   /**
    * Only circles with a positive radius are drawn, and the text is drawn over them.
    */
   private void paintEnding(Graphics graphics) {
      graphics.setColor(0xa81616);

      for (int i = 0; i < 4; i++) {
         if (this.particleSizes[i] > 0) {
            // The bounding box is the centre minus the radius, with width and height twice the
            // radius: centre (100, 200) and radius 20 give a box at (80, 180) of size 40.
            graphics.fillArc(
               (this.particlePositions[i] >> 16) - this.particleSizes[i],
               (this.particlePositions[i] & 65535) - this.particleSizes[i],
               this.particleSizes[i] << 1,
               this.particleSizes[i] << 1,
               0,
               360
            );
         }
      }

      graphics.setColor(0xffffff);
      graphics.drawString("\u6e38   \u620f   \u7ed3   \u675f", 120, 160, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Opens dialogue 10 once every radius is at least 128. The smallest start, -30, reaches 130 on
    * the 16th update, and a start of 0 reaches 130 on the 13th.
    */
   private void updateEnding() {
      boolean allGrown = true;

      for (int i = 0; i < 4; i++) {
         this.particleSizes[i] += 10;
         if (this.particleSizes[i] < 128) {
            allGrown = false;
         }
      }

      if (allGrown) {
         this.startDialogue(10);
      }
   }

   /**
    * Keys 0x10010000 and 0x10010001 address save bytes 0 and 1, and the values come back as signed
    * bytes.
    */
   public void loadRecords() {
      this.savedLevel = this.saveData.getByte(0x10010000);
      this.savedCheckpoint = this.saveData.getByte(0x10010001);
   }

   /**
    * Writes both bytes into the save block, then persists the whole block.
    */
   public void saveRecords() {
      this.saveData.setByte((byte) this.savedLevel, 0x10010000);
      this.saveData.setByte((byte) this.savedCheckpoint, 0x10010001);
      this.saveData.save();
   }

   public int getHeldKey() {
      return this.app.lastKey;
   }

   /**
    * Only digit keys 0..9 are replaced with the 0xfffffff "no key" value; negative key codes stay
    * held.
    */
   public void clearDigitKey() {
      if (this.app.lastKey >= Canvas.KEY_NUM0 && this.app.lastKey <= Canvas.KEY_NUM9) {
         this.app.lastKey = 0xfffffff;
      }
   }

   public void startDialogue(int id) {
      this.dialogueId = id;
      this.dialogueText = null;
      // The sheet is closed right after the entry is read, so each dialogue reopens it by id.
      this.dialogueText = new Level(this.levelSheet.seekEntry(id));
      this.levelSheet.close();
      // first entry holds one hex digit per line naming its speaker
      this.speakerDigits = (int) Long.parseLong(this.dialogueText.getLine(0), 16);
      this.speakerDigits <<= 4;
      this.lineIndex = 0;
      this.linePage = 0;
      // Through applyStateChange, frame and transitionCounter start at 0, so every dialogue begins
      // with the box opening.
      this.requestState(21);
   }

   /**
    * Sets lineDone only when the current page reaches the end of the text; handleDialogueKey uses
    * it to move to the next line.
    */
   private void paintLine(Graphics graphics) {
      this.lineDone = false;
      graphics.setColor(0xffffff);
      int x = 4;
      int y = 136;
      // Line lineIndex is text entry lineIndex + 1, because entry 0 holds the speaker digits.
      String text = this.dialogueText.getLine(this.lineIndex + 1);
      // each page shows up to three rows of ten characters
      int start = this.linePage * 30;

      for (int i = 0; i < 3; i++) {
         // For a 25-character text on page 0, rows 0 and 1 draw 10 characters each, and row 2
         // draws the last 5 and sets lineDone.
         if (text.length() <= start + 10 * i + 10) {
            graphics.drawSubstring(text, start + 10 * i, text.length() - start - 10 * i, x, y, Graphics.LEFT | Graphics.TOP);
            this.lineDone = true;
            break;
         }

         // A full row of 10: for a 31-character text, page 0 draws three full rows without setting
         // lineDone, and page 1 draws the last character.
         graphics.drawSubstring(text, start + 10 * i, 10, x, y, Graphics.LEFT | Graphics.TOP);
         y += 22;
      }
   }

   /**
    * Draws the box for the current phase; the name, text and choice labels appear only in phase 2.
    */
   private void paintDialogue(Graphics graphics) {
      this.fillBackground(graphics, 0);
      // frame is the box phase set by updateDialogue: 0 opens, 1 holds, 2 shows text, 3 holds, 4
      // closes.
      switch (this.frame) {
         case 0:
         case 4:
            graphics.setColor(0x440000);
            // The box is centred on y 160 with height 2 * counter - 1, so at 50 it fills y 110 to
            // 209, the same as the fixed box in phases 1 to 3.
            graphics.fillRect(0, 160 - this.transitionCounter, 239, (this.transitionCounter << 1) - 1);
            graphics.setColor(0xff0000);
            graphics.drawRect(0, 160 - this.transitionCounter, 239, (this.transitionCounter << 1) - 1);
            break;
         case 1:
         case 3:
            graphics.setColor(0x440000);
            graphics.fillRect(0, 110, 239, 99);
            graphics.setColor(0xff0000);
            graphics.drawRect(0, 110, 239, 99);
            break;
         case 2:
            // While the text is shown, a tap anywhere above y 280 acts as KEY_NUM5 and moves the
            // text on.
            this.app.addButton(Canvas.KEY_NUM5, 0, 0, 240, 280);
            graphics.setColor(0x440000);
            graphics.fillRect(0, 110, 239, 99);
            graphics.setColor(0xff0000);
            graphics.drawRect(0, 110, 239, 99);
            // Picks the speaker of line lineIndex from its nibble: 0 and 1 each have their own
            // name, and any other value shares a third.
            if ((this.speakerDigits >> (this.lineIndex + 1 << 2) & 15) == 0) {
               graphics.drawString("\u8c2d\u5a05", 10, 105, Graphics.LEFT | Graphics.BOTTOM);
            } else if ((this.speakerDigits >> (this.lineIndex + 1 << 2) & 15) == 1) {
               graphics.drawString("\u83ab\u6797\u5c06\u519b", 10, 105, Graphics.LEFT | Graphics.BOTTOM);
            } else {
               graphics.drawString("\u8230\u957f", 10, 105, Graphics.LEFT | Graphics.BOTTOM);
            }

            this.paintLine(graphics);
            // Dialogues 9 and 10 show two choice labels on their first line; every other dialogue
            // gets a skip bar instead.
            switch (this.dialogueId) {
               case 9:
                  if (this.lineIndex == 0) {
                     this.drawRightLabel(graphics, "\u83dc\u5355", 0xff0000);
                     this.drawLeftLabel(graphics, "\u8fd4\u56de\u6e38\u620f", 0xff0000);
                  }
                  break;
               case 10:
                  if (this.lineIndex == 0) {
                     this.drawRightLabel(graphics, "\u518d\u8bd5\u4e00\u6b21", 0xff0000);
                     this.drawLeftLabel(graphics, "\u653e\u5f03", 0xff0000);
                  }
                  break;
               default:
                  // 34952 is the sprite id for the skip bar; handleDialogueKey takes the same value
                  // as a key and ends the dialogue.
                  this.app.addButton(34952, 0, 290, 240, 30);
                  graphics.setColor(0x440000);
                  graphics.fillRect(0, 290, 240, 30);
                  graphics.setColor(0xff0000);
                  graphics.drawRect(0, 290, 239, 29);
                  graphics.drawString("\u8df3\u8fc7", 120, 294, Graphics.HCENTER | Graphics.TOP);
            }
         case 5:
      }
   }

   /**
    * Moves the box through its phases: opening, holding, showing text until a key sets phase 3,
    * holding, then closing.
    */
   private void updateDialogue() {
      switch (this.frame) {
         case 0:
            this.transitionCounter += 6;
            // Rises 6 per update from 0 and passes 50 on the 9th update (54), which moves to phase
            // 1.
            if (this.transitionCounter >= 50) {
               this.frame = 1;
               this.transitionCounter = 0;
            }
            break;
         case 1:
            this.transitionCounter += 6;
            // Holds for 5 updates (30 is the first value at or past 26), then shows the text.
            if (this.transitionCounter >= 26) {
               this.frame = 2;
               this.transitionCounter = 0;
            }
            break;
         case 2:
            this.transitionCounter++;
            // Cycles 0..31 while the text is shown.
            this.transitionCounter &= 31;
            break;
         case 3:
            // handleDialogueKey sets 26 on entering phase 3, so 20, 14, 8, 2, -4 give 5 updates
            // before closing.
            this.transitionCounter -= 6;
            if (this.transitionCounter <= 0) {
               this.frame = 4;
               // Closing starts from the full height 50 and reaches -4 on the 9th update.
               this.transitionCounter = 50;
            }
            break;
         case 4:
            this.transitionCounter -= 6;
            if (this.transitionCounter <= 0) {
               switch (this.dialogueId) {
                  case 8:
                     this.requestState(1);
                     break;
                  case 9:
                     if (this.lineIndex == 2) {
                        this.requestState(1);
                     } else {
                        this.requestState(16);
                     }
                     break;
                  default:
                     this.requestState(16);
               }
            }
            break;
         case 5:
      }
   }

   /**
    * Keys count only while the text is shown in phase 2; keys pressed during the box animation are
    * dropped.
    */
   private void handleDialogueKey(int key) {
      if (this.frame == 2) {
         switch (this.dialogueId) {
            case 8:
               switch (key) {
                  case -6:
                  case -5:
                  case Canvas.KEY_NUM5:
                     // A select moves to the next page. Only if the last paint reached the end of
                     // the line does it move to the next line, or close the box once no entries
                     // are left.
                     this.linePage++;
                     if (this.lineDone) {
                        this.lineIndex++;
                        // Entry 0 holds the speaker digits, so line lineIndex is text entry
                        // lineIndex + 1; the dialogue ends when that entry would be past
                        // count.
                        if (this.lineIndex + 1 >= this.dialogueText.count) {
                           this.frame = 3;
                           this.transitionCounter = 26;
                        } else {
                           this.linePage = 0;
                        }
                     }
               }
               break;
            case 9:
               switch (key) {
                  case -7:
                     if (this.lineIndex == 0) {
                        this.lineIndex = 1;
                        this.linePage = 0;
                     } else {
                        this.frame = 3;
                        this.transitionCounter = 26;
                     }
                     break;
                  case -6:
                  case -5:
                  case Canvas.KEY_NUM5:
                     if (this.lineIndex == 0) {
                        this.requestState(20);
                     } else {
                        this.frame = 3;
                        this.transitionCounter = 26;
                     }
               }
               break;
            case 10:
               switch (key) {
                  case -7:
                     switch (this.lineIndex) {
                        case 0:
                           this.linePage = 0;
                           this.lineIndex = 2;
                           break;
                        case 1:
                           this.requestState(16);
                           // Retry goes back to the board and reloads the current checkpoint;
                           // requestState only takes effect later in applyStateChange.
                           this.board.loadLevel(this.board.checkpoint);
                           break;
                        case 2:
                           this.requestState(1);
                     }
                     break;
                  case -6:
                  case -5:
                  case Canvas.KEY_NUM5:
                     switch (this.lineIndex) {
                        case 0:
                           this.linePage = 0;
                           this.lineIndex = 1;
                           break;
                        case 1:
                           this.requestState(16);
                           this.board.loadLevel(this.board.checkpoint);
                           break;
                        case 2:
                           this.requestState(1);
                     }
               }
               break;
            default:
               switch (key) {
                  // Key -7 and a tap on the skip bar close the box at once, whatever line is
                  // shown.
                  case -7:
                  case 34952:
                     this.frame = 3;
                     this.transitionCounter = 26;
                     break;
                  case -6:
                  case -5:
                  case Canvas.KEY_NUM5:
                     this.linePage++;
                     if (this.lineDone) {
                        this.lineIndex++;
                        if (this.lineIndex + 1 >= this.dialogueText.count) {
                           this.frame = 3;
                           this.transitionCounter = 26;
                        } else {
                           this.linePage = 0;
                        }
                     }
               }
         }
      }
   }
}
