/*
 * Checks the shared game's menu: the intro recorded at start, where the marker stops and how often
 * a held key repeats, the sound toggle, the three info screens and the game's own random
 * generator.
 */
package pridenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends HeadlessGame {

    @Test
    public void startGoesThroughTheIntroToTheMenu() {
        // Both values were filled once when the emulator booted, so this test checks that one
        // start whichever class ran first.
        assertTrue("publisher logo, presents line and promo are shown",
            introSeen[0] && introSeen[1] && introSeen[2]);
        assertEquals("Play Game is marked", 2, firstMenuRow);
    }

    @Test
    public void markerStopsAtTheFirstAndLastRowAndAHeldKeyActsOncePerDebounce() {
        menu();
        // Row 2 is the first row, so UP must leave the marker there.
        press(UP);
        assertEquals(2, game.menuIndex);

        // The key is held rather than pressed, so the game's own repeat moves the marker once per
        // debounce.
        hold(DOWN);
        waitFor("row 3", () -> game.menuIndex == 3);
        long start = System.currentTimeMillis();
        waitFor("row 7", () -> game.menuIndex == 7);
        // Four more rows at one per three frames take twelve frames.
        assertTrue(System.currentTimeMillis() - start >= 10 * game.sleepMs);
        release(DOWN);
        // After the release, the debounce must end before the next press, so that press is read
        // fresh while the marker is on the last row.
        menu();
        press(DOWN);
        assertEquals(7, game.menuIndex);

        press(UP);
        assertEquals(6, game.menuIndex);
    }

    @Test
    public void fireOnSoundTogglesItOffAndOn() {
        choose(3);
        menu();
        // Expects sound to have been on before; RaceTest's sound test toggles it twice so the
        // setting comes back.
        assertEquals("Sound OFF", 1, game.soundState);
        press(FIRE);
        menu();
        assertEquals("Sound ON", 2, game.soundState);
    }

    @Test
    public void fireOnEachInfoRowShowsItsScreenAndFireReturns() {
        // Each pair is a menu row and the state its screen sets: row 4 gives 3, row 5 gives 5 and
        // row 6 gives 4.
        int[][] rowAndScreen = {{4, 3}, {5, 5}, {6, 4}};
        for (int[] r : rowAndScreen) {
            choose(r[0]);
            waitFor("the info screen", () -> game.state == r[1]);
            // FIRE waits for keyCooldown to clear so that the info screen takes it.
            waitFor("the debounce", () -> game.keyCooldown == 0);
            press(FIRE);
            menu();
        }
    }

    @Test
    public void gameRandomStaysInItsBoundAndRefusesNoBound() {
        // With 2000 draws and uniform values, the chance that one given value out of 10 never
        // comes up is 0.9^2000, far too small to fail by chance.
        for (int n : new int[] {1, 8, 10}) {
            boolean[] hit = new boolean[n];
            for (int i = 0; i < 2000; i++)
                hit[game.rnd.nextInt(n)] = true;
            for (boolean h : hit)
                assertTrue("every value 0.." + (n - 1) + " comes up", h);
        }
        // A bound of zero or below must throw IllegalArgumentException rather than return a value.
        for (int n : new int[] {0, -3}) {
            try {
                game.rnd.nextInt(n);
                throw new AssertionError("nextInt(" + n + ") must throw");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
