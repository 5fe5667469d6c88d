package game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The running game, started as org.microemu.app.Headless starts it, on a 240x320 device with its
 * record stores in memory. MicroEmulator loads the MIDlet through its own class loader, so the
 * game is reached by reflection; keys and touches go in through GameApp as the emulator sends them.
 */
final class Game {
    /**
     * Arrow and soft keys come in as these negative codes; digits go in as their character codes,
     * so 53 is the 5 key and 54 the 6.
     */
    static final int LEFT = -3, RIGHT = -4, SOFT_RIGHT = -6, SOFT_LEFT = -7;

    final MIDlet midlet;
    final Object app;
    final Object engine;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        this.app = field(midlet, "canvas");
        this.engine = field(app, "engine");
    }

    /** Boots a new game, with a store of its own, up to its title screen. */
    static Game start() {
        // The previous test's MIDlet can still be current here, so the wait below needs a
        // different one or it would take the old game.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "game.Gamelet"});
        long end = System.currentTimeMillis() + 20000;
        MIDlet midlet;
        // The canvas field is set after the MIDlet becomes current; waiting for it keeps the
        // constructor from reading a null app and engine.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == old || midlet == null || field(midlet, "canvas") == null) {
            pause(20);
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet did not start");
            }
        }
        Game game = new Game(midlet);
        // Engine state 0 is the title screen.
        game.await("the title screen", () -> game.state() == 0);
        // The screen image is made at the first repaint; the previous game's launcher can paint
        // before this emulator has its 240x320 device. Then it is dropped and made again.
        NoUiDisplayComponent display = display();
        if (display.getDisplayImage().getWidth() != 240) {
            try {
                Field image = NoUiDisplayComponent.class.getDeclaredField("displayImage");
                image.setAccessible(true);
                // With the image nulled, getDisplayImage reads null until the next repaint builds
                // it at the device's size.
                image.set(display, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            game.await("a 240x320 screen", () -> display.getDisplayImage() != null);
        }
        return game;
    }

    private static NoUiDisplayComponent display() {
        EmulatorContext context = (EmulatorContext) field(MIDletBridge.getMicroEmulator(), "emulatorContext");
        return (NoUiDisplayComponent) context.getDisplayComponent();
    }

    /**
     * Looks through the class and then each superclass, so inherited fields are found; the first
     * match by name wins. It returns the value even when that is null, but a missing field fails
     * the test.
     */
    static Object field(Object owner, String name) {
        try {
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(owner);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no field " + name);
    }

    static int num(Object owner, String name) {
        Object value = field(owner, name);
        // Flags read as 1 or 0, so every field can be compared as an int; any other non-number
        // throws ClassCastException.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /**
     * Only public methods are searched, matched by name and number of arguments, never by types.
     * Int arguments go in boxed and invoke unboxes them.
     */
    static Object call(Object owner, String name, Object... args) {
        try {
            for (Method m : owner.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return m.invoke(owner, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    /** A static field of one of the game's classes, as the game's own class loader has it. */
    Object statik(String className, String name) {
        try {
            // The class has to come from the MIDlet's loader: the same name loaded here would be a
            // separate class with its own statics.
            Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int state() {
        return num(engine, "state");
    }

    Object board() {
        return field(engine, "board");
    }

    Object player() {
        return field(board(), "player");
    }

    Object guard() {
        return field(board(), "hazards");
    }

    int guardInt(String name) {
        // Each field of hazards is read as an array, and only index 0 is used.
        return java.lang.reflect.Array.getInt(field(guard(), name), 0);
    }

    /**
     * Polls every 5 ms and fails after 20 s. The game runs on its own thread, so the condition
     * sees values as they stand between frames.
     */
    void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            pause(5);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void hold(int key) {
        call(app, "keyPressed", key);
    }

    /** Lets go of a key and waits for the frame that takes the release. */
    void release(int key) {
        call(app, "keyReleased", key);
        // Waiting here keeps the next key from arriving in the same frame as this release.
        awaitRelease();
    }

    private void awaitRelease() {
        // The release has been taken once releasedKey reads 0xfffffff again.
        await("the release to be taken", () -> num(app, "releasedKey") == 0xfffffff);
    }

    /** Holds a key for two frames (GameApp counts the frames since the last key in idleCount). */
    void press(int key) {
        hold(key);
        // Two frames make sure the game ticks at least once with the key down before it is
        // released.
        await("two frames with the key", () -> num(app, "idleCount") >= 2);
        release(key);
    }

    void touchDown(int x, int y) {
        call(app, "pointerPressed", x, y);
    }

    void touchUp(int x, int y) {
        call(app, "pointerReleased", x, y);
        awaitRelease();
    }

    void touch(int x, int y) {
        touchDown(x, y);
        await("two frames with the touch", () -> num(app, "idleCount") >= 2);
        touchUp(x, y);
    }

    /** The colour the emulator's screen shows at x, y. */
    int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) display().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** Waits for a dialogue to show its text, when keys start to count. */
    void awaitDialogue(int id) {
        // State 21 is a dialogue. Keys are read from its frame 2 on; before that, a press would be
        // lost.
        await("dialogue " + id, () -> state() == 21 && num(engine, "dialogueId") == id && num(engine, "frame") == 2);
        int frames = num(app, "idleCount");
        // One more frame, so the text and buttons are on screen before pixels are read or touches
        // land on them.
        await("the dialogue drawn, with its buttons", () -> num(app, "idleCount") > frames);
    }

    void toMenu() {
        press(53);
        await("the main menu", () -> state() == 1);
    }

    /** From the title: a new game, its intro skipped, the agent standing at the start. */
    void newGame() {
        toMenu();
        // Menu index 0 is the new game; dialogue 11 is its intro, and SOFT_LEFT skips it.
        press(53);
        awaitDialogue(11);
        press(SOFT_LEFT);
        awaitPlay();
    }

    void awaitPlay() {
        // Engine state 16 is play, and player state 3 is standing.
        await("the agent standing in play", () -> state() == 16 && num(player(), "state") == 3);
    }

    /** Fires once and waits for the shot to end: keys pressed during it are dropped. */
    void shoot() {
        press(53);
        // Keys held during the shot are dropped, so callers wait until the player is standing
        // again.
        await("the shot to end", () -> num(player(), "state") == 3);
    }

    /** In play: -6 opens the pause dialogue, and -6 again its menu. */
    void openPauseMenu() {
        press(SOFT_RIGHT);
        awaitDialogue(9);
        press(SOFT_RIGHT);
        await("the pause menu", () -> state() == 20);
    }

    /** Holds 6 until the wait given returns, then lets go. */
    void walkRight(Runnable until) {
        hold(54);
        until.run();
        release(54);
    }

    void walkRightTo(int x) {
        walkRight(() -> await("the agent at x " + x, () -> num(player(), "posX") >= x));
    }

    /** From a new game: past the story dialogue to the agent at x. */
    void walkPastStoryTo(int x) {
        // The story dialogue opens while the agent walks, and the walk ends when it shows.
        walkRight(() -> awaitDialogue(12));
        press(SOFT_LEFT);
        awaitPlay();
        walkRightTo(x);
    }

    void stop() {
        call(app, "stop");
        // Waiting for the end means the next start sees a different current MIDlet.
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
