/*
 * Base class that the game's test classes extend. The first test class to run boots MicroEmulator
 * headless and keeps the running Motocross in a static field, so every later class in the JVM
 * reuses that one game and whatever state the previous test left. Tests act only through the
 * display's key calls and the host's lifecycle calls, then poll the game's public fields with
 * waitFor, which fails after a minute. The menu, bike and race helpers stack on press and waitFor:
 * each one first waits until the game is ready to take its next key.
 */
package pridenix;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless mode, in this JVM, and drives it with the keys and
 * lifecycle calls that the host itself makes.
 */
public abstract class HeadlessGame {

    /**
     * Raw key codes, handed as they are to the display's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, C_KEY = -8;

    /**
     * Set once by startEmulator and never replaced, so a test sees the screen, sound setting and
     * fields that earlier tests left behind.
     */
    static Motocross game;

    /** The publisher logo, the presents line and the promo, each once seen during the start. */
    static final boolean[] introSeen = new boolean[3];
    /** The row marked when the menu first came up. */
    static int firstMenuRow;

    /** GameCanvas keeps a press here until the next getKeyStates. */
    static final Field LATCHED;

    static {
        // Looked up once when the class loads; if GameCanvas has no such field, class
        // initialization fails and no test in any subclass can run.
        try {
            LATCHED = GameCanvas.class.getDeclaredField("latchedKeyState");
            LATCHED.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    @BeforeClass
    public static void startEmulator() {
        // Only the first class to run boots the emulator, so introSeen and firstMenuRow always
        // describe that one start.
        if (game == null) {
            // The MIDlet is looked up by polling below, so the lookup holds whether or not main
            // returns before the MIDlet exists.
            Headless.main(new String[] {"--appclassloader", "system", "pridenix.Motocross"});
            waitFor("the MIDlet to be created", () -> MIDletBridge.getCurrentMIDlet() instanceof Motocross);
            game = (Motocross) MIDletBridge.getCurrentMIDlet();
            // Each poll ORs in whether a logo is visible right then; a logo that is shown only
            // between two polls 2 ms apart would stay unmarked.
            waitFor("the menu", () -> {
                introSeen[0] |= game.publisherLogo != null && game.publisherLogo.isVisible();
                introSeen[1] |= game.presentsLogo != null && game.presentsLogo.isVisible();
                introSeen[2] |= game.promoLogo != null && game.promoLogo.isVisible();
                return game.state == 1;
            });
            firstMenuRow = game.menuIndex;
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 2 ms for up to 60 s; a stuck wait fails through the assertion, whose message
        // names what was awaited.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            sleep(2);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void hold(int code) {
        // The key counts as held until release is called; tests use this for moves that repeat
        // frame after frame.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** A press and release between two frames; returns once a frame's getKeyStates took it. */
    static void press(int code) {
        // Both calls happen before a frame can see the key held, so only GameCanvas's latch
        // records it; once the latch reads 0, one getKeyStates call has taken the press.
        hold(code);
        release(code);
        waitFor("a frame to read the key", () -> {
            try {
                return LATCHED.getInt(game.canvas) == 0;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        // The extra 5 ms lets the frame that read the key finish its update before the caller
        // checks the result.
        sleep(5);
    }

    /** Race frames counted by the clock, which counts one second a frame. */
    static int clock() {
        // Example: 0 h 2 min 5 s reads as 125. The value drops back to a small number when the
        // clock wraps after hours 98.
        return game.hours * 3600 + game.minutes * 60 + game.seconds;
    }

    /** Waits for n race frames to pass, then for the frame in progress to end. */
    static void frames(int n) {
        // The target is fixed before the wait starts, so n = 0 returns after the sleep alone.
        int end = clock() + n;
        waitFor(n + " race frames", () -> clock() >= end);
        // Lets the frame that advanced the clock finish its update before the caller reads any
        // fields.
        sleep(10);
    }

    static void menu() {
        // Also waits for keyCooldown to reach 0, so the next press lands outside the menu's
        // debounce.
        waitFor("the menu", () -> game.state == 1 && game.keyCooldown == 0);
    }

    /** Moves the marker to a menu row, 2..7, and presses FIRE there. */
    static void choose(int row) {
        menu();
        // One row per press, with a wait for the debounce after each; the direction is chosen
        // again from the current row on every pass.
        while (game.menuIndex != row) {
            press(game.menuIndex < row ? DOWN : UP);
            menu();
        }
        press(FIRE);
    }

    /** Takes bike k on the choice screen; the race then counts down to its start. */
    static void takeBike(int bike) {
        choose(2);
        // A press is made only when moveDelay is back at 8, because a press during the delay
        // between moves is not taken.
        waitFor("the bike choice", () -> game.gameState == 10 && game.moveDelay == 8);
        // Each DOWN moves the bar one bike lower; for example, reaching bike 4 from bike 1 takes
        // three presses.
        while (game.motoType != bike) {
            press(DOWN);
            waitFor("the choice delay", () -> game.moveDelay == 8);
        }
        press(FIRE);
    }

    static void race(int bike) {
        takeBike(bike);
        // gameState 70 comes after the countdown, so race returns with the bike already under
        // control.
        waitFor("racing", () -> game.gameState == 70);
    }

    /** How many threads run the game loop, GameScreen.run. */
    static int loops() {
        // Counts every stack frame of GameScreen.run across all live threads, so 0 means no thread
        // is inside the loop and 2 means a second loop is running beside the first.
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals(Motocross.GameScreen.class.getName()) && e.getMethodName().equals("run"))
                    n++;
        return n;
    }

    /** The four tunes that loadMusic loads. */
    static Player[] tunes() {
        // The fields are read at call time, so a test that swaps them sees the new values;
        // RaceTest keeps this array to put the players back afterwards.
        return new Player[] {game.gameMusic, game.hitMusic, game.bonusMusic, game.checkMusic};
    }

    static boolean started(Player p) {
        // Only STARTED counts; a tune that has been stopped or was never started does not.
        return p.getState() == Player.STARTED;
    }
}
