/*
 * Calls the host's pause, resume and destroy on the shared game and checks what each one leaves
 * behind. After a pause or a destroy, no loop thread runs, no race layer is left in the layer
 * manager and every tune is closed. A resume plays the intro again, loads the tunes again and runs
 * exactly one loop.
 */
package pridenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Layer;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The host's pauseApp, startApp and destroyApp. destroyApp ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest extends HeadlessGame {

    static void assertReleased() {
        // The loop is awaited first, so the checks below only run once no frame can change the
        // layers or the tunes.
        waitFor("the loop to stop", () -> loops() == 0);
        Layer[] gameLayers = {game.city, game.moto, game.road, game.offRoadTrack, game.car1, game.car2,
            game.car3, game.chooseSign, game.bar, game.clockLayer, game.checkSign, game.winSign};
        // Compared by identity: no slot may hold one of the race's layers, while the menu's own
        // layers may stay.
        for (int i = 0; i < game.layers.getSize(); i++)
            for (Layer l : gameLayers)
                assertTrue("a game layer is removed", game.layers.getLayerAt(i) != l);
        for (Player p : tunes())
            assertEquals("each tune is closed", Player.CLOSED, p.getState());
    }

    @Test
    public void pauseAppThenStartAppComesBackThroughTheIntro() throws Exception {
        race(1);
        // Paused in the middle of a race, so there are race layers and a started loop to release.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertReleased();

        MIDletBridge.getMIDletAccess().startApp();
        waitFor("the promo", () -> game.promoLogo.isVisible());
        menu();
        // Exactly one loop, so the resume cannot leave the paused loop running beside the new one.
        assertEquals(1, loops());
        assertFalse("the tunes are loaded again", game.gameMusic.getState() == Player.CLOSED);

        // A restore that follows at once, before the old loop wakes, still leaves one loop.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        menu();
        // Half a second gives a loop that was still ending time to either exit or show up as a
        // second loop.
        sleep(500);
        assertEquals(1, loops());
    }

    @Test
    public void thenDestroyAppReleasesEverything() throws Exception {
        // Destroyed from the menu, after the earlier test has left the game resumed.
        menu();
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertReleased();
    }
}
