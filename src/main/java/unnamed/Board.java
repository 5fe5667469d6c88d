/*
 * Runs one level of play. It reads the map and tile data for the current level from the engine's
 * level sheet and places the player on a start cell. Each tick it advances the hazards, feeds the
 * held key to the player and corrects the view scroll. A pausable clock measures the run, and
 * finishLevel turns that time and the run counters into a score, keeps it if it beats the saved
 * best, then asks the engine for state 5. The touch buttons go into the app's button table and are
 * rebuilt only while buttonsDrawn is false. The static helpers treat a byte array as a bit set.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board {

    /**
     * -1 means idle; while zero or more, tick counts it up and sets it back to -1 on reaching 96.
     */
    private int cooldown;

    /**
     * Added to 12 to choose the dialogue that handleAction opens while cooldown is counting.
     */
    private int retryOffset;

    /**
     * Wraps through 0 to 31 and gives the x offset of the line that sweeps across the HUD bar.
     */
    private int frameTick;

    /**
     * A nonzero value makes drawHud show a flag icon and count the value down by one each frame;
     * bit 1 picks the alternate icon and the red background.
     */
    public int flashFlags;

    public SpriteSheet sprites;

    public Image warnIcon;

    public Image badgeIcon;

    public TileMap playfield;

    public TileData mapData;

    public int level;

    public Player2 player;

    public Scene hazards;

    public GameEngine engine;

    public int deathCause;

    /**
     * Values 0 to 2 pick a HUD colour pair; tick counts values above 3 down, and -1 marks that
     * player state 17 has already fired.
     */
    public int hitsTaken;

    /**
     * Bright and dark colours stored in pairs, picked by hitsTaken * 2.
     */
    public int[] palette = {0xff00, 0x6600, 0xffff00, 0xff6600, 0xff0000, 0x660000, 0xff0000, 0x660000};

    public int attempts;

    public int kills;

    public int elapsedMs;

    public int detections;

    public int healthLeft;

    public int knockouts;

    public int shotsFired;

    public int score;

    public boolean newRecord;

    public int selected;

    public Image flagIcon;

    public Image flagIconAlt;

    /**
     * When positive, the HUD shows the time left in place of the elapsed time.
     */
    public int bonusSeconds;

    public int checkpoint;

    /**
     * Totals of manual scrolling in pixels, changed by moveView.
     */
    private int scrollX;

    private int scrollY;

    /**
     * Cycles through 0 to 7 while aiming; values above 3 pick the bright crosshair colour and show
     * the badge.
     */
    private int pulse;

    /**
     * True while the four-direction button layout is active; it also stops autoAdjust from moving
     * the view.
     */
    private boolean aiming;

    public long startTime;

    private long pauseStart;

    private boolean paused;

    /**
     * When true, updateButtons keeps the current table; clearing it forces a rebuild.
     */
    private boolean buttonsDrawn;

    public static void clearAll(byte bits[])
    {
        int i = bits.length;
        for(int j = 0; j < i; j++)
            bits[j] = 0;

    }

    public static void setAll(byte bits[])
    {
        int i = bits.length;
        for(int j = 0; j < i; j++)
            bits[j] |= 0xff;

    }

    /**
     * Bit i sits in byte i >> 3 at bit i & 7; for example i = 11 tests bit 3 of byte 1.
     */
    public static boolean isBitClear(byte bits[], int i)
    {
        return (bits[i >> 3] & 1 << (i & 7)) == 0;
    }

    public static void clearBit(byte bits[], int i)
    {
        bits[i >> 3] &= ~(1 << (i & 7));
    }

    public static void setBit(byte bits[], int i)
    {
        bits[i >> 3] |= 1 << (i & 7);
    }

    /**
     * The engine must be stored before Player2 is built, because the player is given this board.
     */
    public Board(GameEngine engine)
    {
        cooldown = -1;
        retryOffset = 0;
        frameTick = 0;
        flashFlags = 0;
        deathCause = 0;
        hitsTaken = 0;
        newRecord = false;
        selected = -1;
        bonusSeconds = 0;
        checkpoint = 0;
        scrollX = 0;
        scrollY = 0;
        aiming = false;
        buttonsDrawn = false;
        pulse = 0;
        this.engine = engine;
        player = new Player2(this);
    }

    public void finishLevel()
    {
        engine.levelDoneSound.playOnce();
        // The elapsed time is truncated to int before scoring.
        elapsedMs = (int)elapsedTime();
        healthLeft = 3 - hitsTaken;
        // Example: 1 attempt, 40 shots, 2 kills, 0 knockouts, 1 detection, no hits (health 3),
        // 65000 ms gives 20000-2000-2000-400-500+3000-650 = 17450; the result can go negative.
        score = 20000 - attempts * 2000 - shotsFired * 50 - kills * 200 - knockouts * 10 - detections * 500 + healthLeft * 1000 - elapsedMs / 100;
        // keep the best score stored for this level
        int prevLevelScore = engine.saveData.getValue(0x40050002, level);
        newRecord = false;
        if(score > prevLevelScore)
        {
            engine.saveData.setValue(score, 0x40050002, level);
            newRecord = true;
        }
        engine.saveData.save();
        engine.requestState(5);
    }

    public void startLevel(int level, int checkpoint)
    {
        // loadLevel reads this.level, so level must be set first.
        this.level = level;
        loadLevel(checkpoint);
        this.checkpoint = checkpoint;
        resetClock();
        // Stopping the clock right after reset holds it at zero until resumeClock is called.
        pauseClock();
        shotsFired = 0;
        knockouts = 0;
        healthLeft = 0;
        detections = 0;
        elapsedMs = 0;
        kills = 0;
        // loadLevel has already raised attempts to 1, so this reset makes the first load
        // uncounted.
        attempts = 0;
    }

    /**
     * Clears the old map, tile data and scene and runs gc before reading, so the old level can be
     * freed before the new one is built.
     */
    public void loadLevel(int startIndex)
    {
        bonusSeconds = 0;
        selected = -1;
        flashFlags = 0;
        playfield = null;
        mapData = null;
        hazards = null;
        System.gc();
        // Each level takes two entries in the sheet, and this reads entry (level - 1) * 2; TileMap
        // and then TileData read from the same stream, so that order must stay.
        DataInputStream stream = engine.levelSheet.seekEntry((level - 1) * 2);
        playfield = new TileMap(stream);
        mapData = new TileData(this, stream);
        engine.levelSheet.close();
        // The view is 17 cells wide and at most 10 rows high.
        TileMap.setViewSize(17, Math.min(10, playfield.mapHeight));
        hazards = new Scene(this);
        hazards.reset();
        hitsTaken = 0;
        // The start position comes from the cell that links to start cell startIndex; shifting
        // left by 4 turns cells into pixels, so cell 5 becomes pixel 80.
        int cellIndex = mapData.indexOf(0, startIndex);
        int linkIndex = mapData.findByLink(cellIndex);
        player.posX = mapData.cellX[linkIndex] << 4;
        player.posY = mapData.cellY[linkIndex] << 4;
        player.reset(startIndex);
        deathCause = 0;
        // Scrolls so the player starts 4 cells from the left and 3 from the top of the view.
        playfield.setScroll(mapData.cellX[linkIndex] - 4, mapData.cellY[linkIndex] - 3);
        // Counts every load, including reloads, as an attempt.
        attempts++;
        buttonsDrawn = false;
        updateButtons(false);
    }

    private void drawHud(Graphics g)
    {
        if((flashFlags & 2) > 0)
            g.setColor(0x990000);
        else
            g.setColor(0);
        g.fillRect(176, 134, 30, 22);
        // hitsTaken picks a bright/dark pair from palette; values of 3 or more, and negatives,
        // fall back to pair 4.
        int pair = hitsTaken * 2;
        if(hitsTaken >= 3 || hitsTaken < 0)
            pair = 4;
        g.setColor(palette[pair + 1]);
        g.fillRect(207, 137, 32, 16);
        g.setColor(palette[pair]);
        // frameTick sweeps the line from x 207 to 238 across the 32-pixel bar.
        g.drawLine(207 + frameTick, 137, 207 + frameTick, 153);
        engine.loader.selectImage(1);
        g.drawImage(engine.loader.currentImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        if(deathCause > 0)
            g.drawImage(warnIcon, 222, 224, Graphics.LEFT | Graphics.TOP);
        if(flashFlags > 0)
        {
            if((flashFlags >> 1 & 1) == 0)
                g.drawImage(flagIcon, 191, 145, Graphics.HCENTER | Graphics.VCENTER);
            else
                g.drawImage(flagIconAlt, 191, 145, Graphics.HCENTER | Graphics.VCENTER);
            flashFlags--;
        }
        g.setColor(0xff00);
        long time = elapsedTime();
        if(bonusSeconds > 0)
        {
            // Setting bit 0x10 on every frame keeps the flag flashing for as long as the countdown
            // shows.
            flashFlags |= 0x10;
            // For example, 60 bonus seconds and 15500 ms elapsed give 44500, shown as 0:44.5.
            time = bonusSeconds * 1000 - time;
        }
        // Formats the time as m:ss.t, so 65000 ms shows as 1:05.0.
        long minutes = time / 60000L;
        long seconds = time / 1000L % 60L;
        long tenths = time % 1000L / 100L;
        g.drawString(minutes + (seconds < 10L ? ":0" : ":") + seconds + "." + tenths, 98, 134, Graphics.HCENTER | Graphics.TOP);
        // The crosshair is centred at 120, 64.
        if(aiming)
        {
            if(pulse > 3)
                g.setColor(0xff00);
            else
                g.setColor(0xaaffaa);
            g.drawArc(90, 34, 61, 61, 0, 360);
            g.drawLine(120, 24, 120, 104);
            g.drawLine(80, 64, 160, 64);
            if(pulse > 3)
                g.drawImage(badgeIcon, 222, 192, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void render(Graphics g)
    {
        // The HUD is drawn last so that it sits over the map and the hazards.
        playfield.paint(g);
        hazards.render(g);
        drawHud(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 0);
    }

    public void raiseAlarm()
    {
        // A detection is counted only when no flash is running; OR-ing 0xfc then keeps it flashing
        // for at least 252 HUD frames.
        if(flashFlags <= 0)
            detections++;
        flashFlags |= 0xfc;
    }

    /**
     * Keys -7 and 26214 switch between the two button layouts; keys -6 and 39321 open a dialogue
     * and stop the clock. 26214 and 39321 are the side button ids that updateButtons registers.
     */
    public void handleAction(int key)
    {
        switch(key)
        {
        case -7: 
        case 26214: 
            // Clearing buttonsDrawn makes updateButtons rebuild the table and not only store the
            // flag.
            buttonsDrawn = false;
            updateButtons(!aiming);
            break;

        case -6: 
        case 39321: 
            if(!aiming)
            {
                // While cooldown is counting, this opens story dialogue 12 + retryOffset, otherwise
                // the pause dialogue 9.
                if(cooldown > 0)
                {
                    cooldown = -1;
                    engine.startDialogue(12 + retryOffset);
                    pauseClock();
                } else
                {
                    engine.startDialogue(9);
                    pauseClock();
                }
            }
            break;
        }
    }

    /**
     * Keys -1 to -4 are the ids of the direction buttons in the aiming layout.
     */
    public void moveView(int key)
    {
        switch(key)
        {
        // Each step scrolls 2 px only while the player stays within the screen bounds.
        case -1:
            if(playfield.toScreenY(player.posY) < 304)
            {
                playfield.scrollVertical(2);
                scrollY += 2;
            }
            break;

        case -2:
            if(playfield.toScreenY(player.posY) > 16)
            {
                playfield.scrollVertical(-2);
                scrollY -= 2;
            }
            break;

        case -3:
            if(playfield.toScreenX(player.posX) < 240)
            {
                playfield.scrollHorizontal(2);
                scrollX += 2;
            }
            break;

        case -4:
            if(playfield.toScreenX(player.posX) > 0)
            {
                playfield.scrollHorizontal(-2);
                scrollX -= 2;
            }
            break;
        }
    }

    /**
     * Stops the clock so that time spent in the dialogue is not scored.
     */
    public void showStory(int story, boolean flag)
    {
        engine.storySound.playOnce();
        cooldown = -1;
        engine.startDialogue(12 + story);
        pauseClock();
    }

    public void tick()
    {
        frameTick++;
        frameTick &= 0x1f;
        if(cooldown >= 0)
        {
            cooldown++;
            if(cooldown == 96)
                cooldown = -1;
        }
        // Hazards update, the player acts on the held key and ends its frame, then hazards
        // advance; only after that is the scroll corrected against the new position.
        hazards.update();
        if(aiming)
        {
            pulse++;
            pulse &= 7;
            scrollX |= 1;
            scrollY |= 1;
            // While aiming, digit keys are cleared each tick so they do not reach the player.
            engine.clearDigitKey();
        }
        player.interact(engine.getHeldKey());
        player.onFrameEnd();
        hazards.advance();
        if(!aiming)
            autoAdjust();
        // Values above 3 count down by one per tick; reaching 3 fires player state 17 once and
        // parks hitsTaken at -1.
        if(hitsTaken >= 3)
            if(hitsTaken == 3)
            {
                hitsTaken = -1;
                player.setState(17, 0);
            } else
            {
                hitsTaken--;
            }
    }

    // keeps the player inside the visible area, leaning towards its facing side
    private void autoAdjust()
    {
        int screenX = playfield.toScreenX(player.posX);
        int screenY = playfield.toScreenY(player.posY);
        // First keeps the player between x 28 and 212 and y 48 and 80.
        if(screenX > 212)
            playfield.scrollHorizontal(-2);
        else
        if(screenX < 28)
            playfield.scrollHorizontal(2);
        if(screenY > 80)
            playfield.scrollVertical(-4);
        else
        if(screenY < 48)
            playfield.scrollVertical(4);
        // Reads the position again because the bounds step above may have scrolled.
        screenX = playfield.toScreenX(player.posX);
        int targetX;
        // Facing 2 pulls the player towards x 212, any other facing towards x 28.
        if(player.facing == 2)
            targetX = 212;
        else
            targetX = 28;
        // Within 10 pixels of the target it scrolls by the exact gap, for example from 205 to 212
        // it passes 7; further away it moves 10 pixels per tick.
        if(Math.abs(screenX - targetX) < 10)
            playfield.scrollHorizontal(targetX - screenX);
        else
        {
            if(screenX > targetX)
                playfield.scrollHorizontal(-10);
            if(screenX < targetX)
                playfield.scrollHorizontal(10);
        }
    }

    public void resetClock()
    {
        startTime = System.currentTimeMillis();
        pauseStart = startTime;
        paused = false;
    }

    public void pauseClock()
    {
        if(paused)
        {
            return;
        } else
        {
            pauseStart = System.currentTimeMillis();
            paused = true;
            return;
        }
    }

    public void resumeClock()
    {
        if(paused)
        {
            // Moves startTime forward by the length of the pause: started at 1000, paused at 5000
            // and resumed at 9000 gives a startTime of 5000, so the clock goes on from 4000.
            startTime = System.currentTimeMillis() - (pauseStart - startTime);
            paused = false;
        }
        buttonsDrawn = false;
        updateButtons(false);
    }

    /**
     * While paused, returns the time frozen at pauseStart.
     */
    public long elapsedTime()
    {
        if(paused)
            return pauseStart - startTime;
        else
            return System.currentTimeMillis() - startTime;
    }

    /**
     * The aiming flag is always stored, but the table is rebuilt only when buttonsDrawn is false.
     */
    private void updateButtons(boolean aiming)
    {
        this.aiming = aiming;
        if(buttonsDrawn)
            return;
        engine.app.clearButtons();
        int row;
        if(!aiming)
        {
            int x = 19;
            int y = 174;
            for(row = 0; row < 3; row++)
            {
                x = 19;
                for(int column = 0; column < 3; column++)
                {
                    // This lays out KEY_NUM1 to KEY_NUM9 with a 54-pixel pitch; for example row 1,
                    // column 2 is KEY_NUM6 at x 127, y 228.
                    engine.app.addButton(Canvas.KEY_NUM1 + column + row * 3, x, y, 32, 32);
                    x += 54;
                }

                y += 54;
            }

        } else
        {
            engine.app.addButton(-1, 73, 174, 32, 32);
            engine.app.addButton(-2, 73, 282, 32, 32);
            engine.app.addButton(-3, 19, 228, 32, 32);
            engine.app.addButton(-4, 127, 228, 32, 32);
        }
        // The grid KEY_NUM5 is removed first, because addButton refuses an id it already holds;
        // the re-added box is a larger 52 by 52 in both layouts.
        engine.app.removeButton(Canvas.KEY_NUM5);
        engine.app.addButton(Canvas.KEY_NUM5, 63, 218, 52, 52);
        engine.app.addButton(39321, 185, 159, 53, 17);
        engine.app.addButton(26214, 185, 191, 53, 17);
        engine.app.addButton(Canvas.KEY_NUM0, 185, 223, 53, 17);
        buttonsDrawn = true;
    }

}
