/*
 * Chooses menu row 7, then checks that the emulator leaves the Motocross MIDlet, that no game loop
 * thread is left and that the game tune is closed.
 */
package pridenix;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends HeadlessGame {

    @Test
    public void fireOnExitEndsTheMidletAndTheLauncherComesBack() {
        choose(7);
        waitFor("the launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Motocross));
        waitFor("the loop to stop", () -> loops() == 0);
        assertEquals(Player.CLOSED, game.gameMusic.getState());
    }
}
