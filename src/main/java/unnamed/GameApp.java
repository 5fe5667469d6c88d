/*
 * Drives the game on its own thread. Each loop pass ticks a shared timer, repaints synchronously,
 * then yields until 70 ms have passed since the pass began. paint runs the frame: while state is
 * negative it applies any pending engine state change, hands the buffered keys to the engine,
 * updates and draws it. Other states form the startup sequence 0, 10, 1, 20, 2, then -100. Key and
 * pointer events only record keys into pendingKey, lastKey and releasedKey, which applyInput
 * delivers once per frame. Touch buttons live in parallel arrays of 128 slots; slots 1 and 2 hold
 * the soft keys and addButton uses slots 3 and up.
 */
package unnamed;

import game.Gamelet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameApp extends Canvas implements Runnable {

    private static long timerStart;
    private static long timerDeadline;
    private static boolean timerRepeat;
    /**
     * 0 does nothing, 1 restarts the timer with the same delay at each deadline, and 2 restarts a
     * one-second timer at each deadline.
     */
    private static int timerMode;
    /**
     * Button widths are measured with this font, so they match the drawn label only if labels use
     * it.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * 70 ms per frame gives about 14 frames per second.
     */
    private final long frameMillis = 70L;

    /**
     * Each key field holds 0xfffffff when empty; pendingKey is delivered once, and lastKey stays
     * as the held key until a release clears it.
     */
    public int pendingKey;

    public int lastKey;

    public int releasedKey;

    /**
     * Frames since the last press or touch, passed to the engine with the held key.
     */
    public int idleCount;

    private GameEngine engine;

    private int[] buttonIds;

    private short[] buttonX;

    private short[] buttonY;

    private short[] buttonW;

    private short[] buttonH;


    public static int pointerX;

    public static int pointerY;

    public static boolean running = true;

    private boolean stopped;

    /**
     * A negative value means the game is running; other values are startup stages handled in
     * drawState.
     */
    private int state;

    private Image stateImage;

    public byte[] lineLengths;

    public String aboutText;

    public Level textTable;

    /**
     * Pages hold 13 lines each.
     */
    public int pageIndex;

    public int pageCount;

    public int lineCount;

    public GameApp() {
        state = 0;
        lineLengths = new byte[] {4, 8, 7, 7, 10, 1, 13, 16};
        aboutText = "\u7248\u672c\uff1aV1.0\u4E2D\u56FD\u5927\u9646\u5730\u533A\u7531\u793A\u4F8B\u8F6F\u4EF6\u516C\u53F8\u72EC\u5BB6\u53D1\u884C (C) \u6837\u672C\u6E38\u620F 2004Power by EXAMPLE";
        setFullScreenMode(true);
        engine = new GameEngine(this);
        pendingKey = 0xfffffff;
        lastKey = 0xfffffff;
        releasedKey = 0xfffffff;
        idleCount = 0;
        stopped = false;
        buttonIds = new int[128];
        buttonX = new short[128];
        buttonY = new short[128];
        buttonW = new short[128];
        buttonH = new short[128];
        // Needed because new arrays hold id 0, which would mark every slot as used and make
        // addButton return -2.
        clearButtons();
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        try {
            long enterMillis;
            while (!stopped) {
                tickTimers();
                enterMillis = System.currentTimeMillis() + frameMillis;
                repaint();
                serviceRepaints();
                while (enterMillis > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Ends the MIDlet both after stop and after an exception in the loop.
        Gamelet.instance.notifyDestroyed();
    }

    /**
     * gc runs on every frame, even during startup.
     */
    private void updateFrame() {
        if (state < 0) {
            engine.applyStateChange();
            applyInput();
            engine.update();
        }
        System.gc();
    }

    private void applyInput() {
        // The press is delivered once and then cleared; the held key goes out on every frame with
        // the idle count.
        engine.keyPressed(pendingKey);
        pendingKey = 0xfffffff;
        idleCount++;
        engine.keyHeld(lastKey, idleCount);
        if (releasedKey != 0xfffffff) {
            // A release also clears lastKey, so keyHeld stops seeing the key on the next frame.
            engine.handleReleaseKey(releasedKey);
            releasedKey = 0xfffffff;
            lastKey = 0xfffffff;
        }
    }

    public void paint(Graphics graphics) {
        if (engine == null) {
            return;
        }
        // Game logic runs inside paint, so it advances only when the frame is painted.
        updateFrame();
        if (state < 0) {
            engine.paint(graphics);
        } else {
            drawState(graphics);
        }
    }

    private void drawState(Graphics graphics) {
        SpriteSheet sheet;
        switch (state) {
        case 1:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 269, 240, 51);
            if (engine.transitionCounter == 0) {
                engine.frame++;
                if (engine.frame > 5) {
                    engine.transitionCounter = 1;
                    engine.frame = 0;
                }
                // x = frame * 48 - 48, so frames 1 to 5 give 0 to 192.
                graphics.drawImage(stateImage, engine.frame * 48 - 48, 320, Graphics.LEFT | Graphics.BOTTOM);
                break;
            }
            engine.frame++;
            if (engine.frame > 5) {
                // The second phase slides the image from x 191 back to 186, then moves on to
                // loading the menu.
                state = 20;
            }
            graphics.drawImage(stateImage, 192 - engine.frame, 320, Graphics.LEFT | Graphics.BOTTOM);
            break;

        case 10:
            engine.frame = 0;
            engine.transitionCounter = 0;
            engine.init();
            state = 1;
            break;

        case 2:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 269, 240, 51);
            graphics.drawImage(stateImage, 187, 320, Graphics.LEFT | Graphics.BOTTOM);
            engine.transitionCounter++;
            // After 10 frames of the menu image it requests engine state 0, clears all input and
            // enters the running state -100.
            if (engine.transitionCounter == 10) {
                System.gc();
                engine.requestState(0);
                pendingKey = 0xfffffff;
                lastKey = 0xfffffff;
                releasedKey = 0xfffffff;
                idleCount = 0;
                state = -100;
            }
            break;

        case 20:
            engine.loadMenu();
            state = 2;
            break;

        case 0:
            // Reads the first image of sheet 'l' and draws it at 5, 5, then keeps the sheet's next
            // image in stateImage for stages 1 and 2.
            sheet = new SpriteSheet('l', 0, 0);
            stateImage = sheet.readImage();
            engine.fillBackground(graphics, 0xffffff);
            sheet.selectImage(0);
            graphics.drawImage(stateImage, 5, 5, Graphics.LEFT | Graphics.TOP);
            stateImage = null;
            stateImage = sheet.readImage();
            sheet.close();
            sheet.clearCache();
            sheet = null;
            state = 10;
            break;
        }
    }

    public void drawAbout(Graphics graphics) {
        graphics.setColor(0x3e0606);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0x7c0c0c);
        graphics.drawRect(1, 1, 237, 317);
        graphics.setColor(0xee4848);
        int y = 10;
        int offset = 0;
        // Each entry is the char count of one line, taken from aboutText in order; their total
        // must not exceed its length or drawSubstring throws.
        for (int line = 0; line < lineLengths.length; line++) {
            graphics.drawSubstring(aboutText, offset, lineLengths[line], 5, y, Graphics.LEFT | Graphics.TOP);
            // Lines are spaced 22 pixels apart.
            y += 22;
            offset += lineLengths[line];
        }
        drawLeftButton(graphics, "\u8FD4\u56DE", 0xffffff);
    }

    public void drawPages(Graphics graphics) {
        graphics.setColor(0x3e0606);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0x7c0c0c);
        graphics.drawRect(1, 1, 237, 317);
        graphics.setColor(0xee4848);
        int y;
        // The arrow and its KEY_NUM4 or KEY_NUM6 button appear only when an earlier or a later
        // page exists.
        if (pageIndex > 0) {
            graphics.drawLine(6, 160, 6, 154);
            graphics.drawLine(5, 160, 2, 157);
            graphics.drawLine(2, 157, 5, 154);
            addButton(KEY_NUM4, 0, 146, 24, 24);
        }
        if (pageIndex < pageCount - 1) {
            graphics.drawLine(233, 160, 233, 154);
            graphics.drawLine(234, 160, 237, 157);
            graphics.drawLine(237, 157, 234, 154);
            addButton(KEY_NUM6, 216, 146, 24, 24);
        }
        y = 7;
        int index = pageIndex * 13;
        for (int row = 0; row < 13 && index < lineCount; row++) {
            graphics.drawString(textTable.getLine(index), 10, y, Graphics.LEFT | Graphics.TOP);
            y += 22;
            index++;
        }
        graphics.drawString("- " + (pageIndex + 1) + "/" + pageCount + " -", 120, 317, Graphics.HCENTER | Graphics.BOTTOM);
        drawLeftButton(graphics, "\u8FD4\u56DE", 0xee4848);
    }

    public void drawLeftButton(Graphics graphics, String label, int color) {
        graphics.setColor(color);
        graphics.drawString(label, 2, 318, Graphics.LEFT | Graphics.BOTTOM);
        // Writes slot 2 directly as key -7, as wide as the label plus 2 pixels.
        buttonIds[2] = -7;
        buttonX[2] = 0;
        buttonY[2] = 296;
        buttonW[2] = (short) (2 + font.stringWidth(label));
        buttonH[2] = 24;
    }

    public void drawRightButton(Graphics graphics, String label, int color) {
        graphics.setColor(color);
        graphics.drawString(label, 237, 318, Graphics.RIGHT | Graphics.BOTTOM);
        // Slot 1 becomes key -6 and reaches from the label's left edge to the right side of the
        // screen.
        buttonIds[1] = -6;
        buttonX[1] = (short) (237 - font.stringWidth(label));
        buttonY[1] = 296;
        buttonW[1] = (short) (240 - buttonX[1]);
        buttonH[1] = 24;
    }

    // 0xfffffff marks an empty button slot
    public void clearButtons() {
        for (int slot = 0; slot < 128; slot++) {
            buttonIds[slot] = 0xfffffff;
        }
    }

    public void removeButton(int id) {
        for (int slot = 0; slot < 128; slot++) {
            // Only the first slot holding the id is freed.
            if (buttonIds[slot] == id) {
                buttonIds[slot] = 0xfffffff;
                return;
            }
        }
    }

    // Returns the slot used, -1 if the id is already registered, -2 if no slot is free
    public int addButton(int id, int x, int y, int w, int h) {
        int slot;
        // Duplicates are looked for only in slots 3 to 127, so the soft-key slots do not block an
        // id.
        for (slot = 3; slot < 128; slot++) {
            if (buttonIds[slot] == id) {
                return -1;
            }
        }
        for (slot = 3; slot < 128; slot++) {
            if (buttonIds[slot] == 0xfffffff) {
                buttonIds[slot] = id;
                buttonX[slot] = (short) x;
                buttonY[slot] = (short) y;
                buttonW[slot] = (short) w;
                buttonH[slot] = (short) h;
                Logger.log("btn " + slot, id);
                return slot;
            }
        }
        return -2;
    }

    public void keyPressed(int key) {
        pendingKey = key;
        lastKey = key;
        // Resetting idleCount restarts the held-key count in applyInput.
        idleCount = 0;
    }

    public void keyReleased(int key) {
        releasedKey = key;
    }

    public void pointerPressed(int x, int y) {
        idleCount = 0;
        pointerX = x;
        pointerY = y;
        for (int i = 0; i < 128; i++) {
            // The first slot that contains the point wins; edges count, so a 32-wide box at x 19
            // takes x from 19 to 51.
            if (buttonIds[i] != 0xfffffff && x >= buttonX[i] && y >= buttonY[i] && x <= buttonX[i] + buttonW[i] && y <= buttonY[i] + buttonH[i]) {
                pendingKey = buttonIds[i];
                lastKey = buttonIds[i];
                break;
            }
        }
    }

    public void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    public void pointerReleased(int x, int y) {
        for (int i = 0; i < 128; i++) {
            // There is no break here, so the last matching slot sets releasedKey.
            if (buttonIds[i] != 0xfffffff && x >= buttonX[i] && y >= buttonY[i] && x <= buttonX[i] + buttonW[i] && y <= buttonY[i] + buttonH[i]) {
                releasedKey = buttonIds[i];
            }
        }
    }

    /**
     * Only sets the deadline and flag; timerMode is left as it is.
     */
    public static void startRepeatingTimer(long delayMs) {
        timerStart = System.currentTimeMillis();
        timerDeadline = timerStart + delayMs;
        timerRepeat = true;
    }

    public static void startOneShotTimer(long delayMs) {
        timerStart = System.currentTimeMillis();
        timerDeadline = timerStart + delayMs;
        timerRepeat = false;
    }

    private static void tickTimers() {
        switch (timerMode) {
        case 0:
        default:
            break;

        case 1:
            if (timerDeadline <= System.currentTimeMillis()) {
                if (timerRepeat) {
                    // In mode 1 each expiry restarts with the same delay and flips the repeat
                    // flag.
                    startOneShotTimer(timerDeadline - timerStart);
                } else {
                    startRepeatingTimer(timerDeadline - timerStart);
                }
            }
            break;

        case 2:
            if (timerDeadline <= System.currentTimeMillis()) {
                startRepeatingTimer(1000L);
            }
            break;
        }
    }

    public static void startAdaptiveTimer(long delayMs) {
        timerMode = 1;
        startRepeatingTimer(delayMs);
    }

    public static void startSecondTicker() {
        timerMode = 2;
        startRepeatingTimer(1000L);
    }

}
