/*
 * Runs races on the shared game and checks the race rules as the game applies them frame by frame:
 * bike choice, the countdown, steering limits, lanes and the off-road push, cars, crashes,
 * bonuses, the clock and readouts, checkpoints with the new speed for each bike, the win, game
 * over, quitting with C and the tunes. Each test starts at the menu with 20 ms frames. Many tests
 * write game fields between frames to reach a case quickly, for example setting fuel to 1 to force
 * the next fuel drop to end a lap. Results are read after the race clock has moved, with a short
 * sleep so the frame in progress has finished.
 */
package pridenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class RaceTest extends HeadlessGame {

    /**
     * The centre of the play area, copied in setup; positions of the bike, the cars and the city
     * are checked as offsets from it.
     */
    int cx, cy;

    @Before
    public void backToTheMenu() throws Exception {
        // Phase 1000 is taken as a race left running by the previous test, and C leaves it.
        if (game.phase == 1000)
            press(C_KEY);
        menu();
        // 20 ms frames keep the tests short; tests that must write fields between two frames raise
        // the value to 50.
        game.sleepMs = 20;
        cx = game.centerX;
        cy = game.centerY;
    }

    /** The race clock once a condition holds and its frame has ended. */
    static int clockWhen(String what, BooleanSupplier condition) {
        waitFor(what, condition);
        // The sleep lets the frame that made the condition true finish, so two calls differ by
        // exactly the frames between the two events.
        sleep(5);
        return clock();
    }

    static void placeOnBike(Sprite car) {
        car.setVisible(true);
        // The car's reference pixel is put on the bike's, so the two overlap when the next frame
        // checks for a crash.
        car.setRefPixelPosition(game.moto.getRefPixelX(), game.moto.getRefPixelY());
    }

    static void hideCars() {
        game.car1.setVisible(false);
        game.car2.setVisible(false);
        game.car3.setVisible(false);
    }

    /** Each readout cell holds a digit's tile, and tile 10 for the digit 0. */
    static void assertCells(TiledLayer layer, int... tiles) {
        // Cells are read left to right along row 0; for example, a time of 60 reads as tiles 6 and
        // 10.
        for (int i = 0; i < tiles.length; i++)
            assertEquals("cell " + i, tiles[i], layer.getCell(i, 0));
    }

    /** After a game over or the win, FIRE returns through the promo to the menu. */
    static void fireAtTheEnd() {
        waitFor("the end of the count", () -> game.resultTimer == 20);
        press(FIRE);
        // The return always goes through the promo, then waits out the menu debounce.
        waitFor("the promo", () -> game.promoLogo.isVisible());
        menu();
    }

    static int pixel(Image image) {
        int[] rgb = new int[1];
        // Only the top-left pixel is read, which tells which PNG a sprite came from only if the
        // bike images differ at that pixel.
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void bikeChoiceMovesTheBarOverFourBikesAndTakesTheChosenOne() throws Exception {
        choose(2);
        // Each press below is made only once moveDelay is back at 8, so it is taken.
        waitFor("the bike choice", () -> game.gameState == 10 && game.moveDelay == 8);
        int top = game.bar.getRefPixelY();
        // UP on the top bike must leave bike 1.
        press(UP);
        assertEquals("the first bike is the top", 1, game.motoType);
        // The two presses come back to back: the second falls inside the eight-frame delay and is
        // dropped, so the bar moves only once.
        press(DOWN);
        press(DOWN);
        assertEquals("one move per eight frames", 2, game.motoType);
        for (int k = 0; k < 3; k++) {
            waitFor("the choice delay", () -> game.moveDelay == 8);
            press(DOWN);
        }
        assertEquals("the last bike is the bottom", 4, game.motoType);
        // Three moves down from the top shift the bar 90 px, which is 30 px per bike.
        assertEquals(top + 90, game.bar.getRefPixelY());

        // The bike sprite is replaced when a bike is taken, so a change of identity marks the
        // start of the race setup.
        Sprite menuMoto = game.moto;
        waitFor("the choice delay", () -> game.moveDelay == 8);
        press(FIRE);
        waitFor("the chosen bike", () -> game.moto != menuMoto);
        // Bike 4 starts with 12 laps, where bike 1 starts with 4 in the start test.
        assertEquals("laps", 12, game.lapsLeft);
        // Sprite keeps its image in a private field, so the field is read reflectively and its
        // first pixel is compared with moto4.png's.
        Field img = Sprite.class.getDeclaredField("img");
        img.setAccessible(true);
        assertEquals(pixel(Image.createImage("/moto4.png")), pixel((Image) img.get(game.moto)));
    }

    @Test
    public void raceStartShowsSignsTrackCityAndCountersThenRaces() throws Exception {
        // Stopped first, so started() below shows that the race start itself started the tune.
        game.gameMusic.stop();
        takeBike(1);
        // Checked while gameState is strictly between 52 and 68, when both countdown signs are up.
        waitFor("the countdown", () -> game.gameState > 52 && game.gameState < 68);
        assertTrue(game.readySign.isVisible() && game.startSign.isVisible());
        assertTrue(game.road.isVisible() && game.trackMark.isVisible() && game.city.isVisible());
        assertTrue(game.clockLayer.isVisible() && game.timeLayer.isVisible() && game.fuelLayer.isVisible()
            && game.lapsLeftLayer.isVisible());
        assertEquals(60, game.timeLeft);
        assertEquals(50, game.fuel);
        assertEquals(4, game.lapsLeft);
        assertTrue("the start tune", started(game.gameMusic));

        waitFor("racing", () -> game.gameState == 70);
        // Two frames into the race, both countdown signs are hidden.
        frames(2);
        assertFalse(game.readySign.isVisible() || game.startSign.isVisible());
    }

    @Test
    public void arrowsMoveTheBikeInsideTheAreaLeaningLeftOrRight() throws Exception {
        race(1);
        // Extra time so the race cannot end during the moves below.
        game.timeLeft = 90;
        hold(UP);
        // Every position seen on the way up must be an even distance from cy, since the bike moves
        // 2 px at a time.
        waitFor("the top", () -> {
            assertEquals("2 px steps", 0, (game.moto.getRefPixelY() - cy) % 2);
            return game.moto.getRefPixelY() == cy + 40;
        });
        // With the key still held for three more frames the bike stays put, so cy + 40 is the top
        // limit and, below, cy + 72 the bottom limit.
        frames(3);
        assertEquals(cy + 40, game.moto.getRefPixelY());
        release(UP);
        hold(DOWN);
        waitFor("the bottom", () -> game.moto.getRefPixelY() == cy + 72);
        frames(3);
        assertEquals(cy + 72, game.moto.getRefPixelY());
        release(DOWN);

        hold(RIGHT);
        // A sideways step can overshoot by a pixel, so the side limits are checked as cx + 88..89
        // and cx - 89..-88.
        waitFor("the right edge", () -> game.moto.getRefPixelX() >= cx + 88);
        frames(3);
        assertTrue(game.moto.getRefPixelX() <= cx + 89);
        // Frame 0 leans left, frame 1 is upright and frame 2 leans right.
        assertEquals("leaning right", 2, game.moto.getFrame());
        release(RIGHT);
        hold(LEFT);
        waitFor("the left edge", () -> game.moto.getRefPixelX() <= cx - 88);
        frames(3);
        assertTrue(game.moto.getRefPixelX() >= cx - 89);
        assertEquals("leaning left", 0, game.moto.getFrame());
        release(LEFT);
        // Two frames after the release, the sprite is back on the upright frame.
        frames(2);
        assertEquals("upright", 1, game.moto.getFrame());
    }

    @Test
    public void rollsSwitchLanesAndOffRoadPushesTheBikeAndShiftsTheCity() throws Exception {
        race(1);
        // Lane 0 is the road; a spawnTimer of 3 or less is taken as a roll just made, which leaves
        // the lane in place during the measurements.
        waitFor("the road lane just rolled", () -> game.lane == 0 && game.spawnTimer <= 3);
        int mark = game.trackMark.getFrame();
        int first = clockWhen("the marks to scroll", () -> game.trackMark.getFrame() != mark);
        int next = game.trackMark.getFrame();
        int second = clockWhen("the marks to scroll", () -> game.trackMark.getFrame() != next);
        // The two changes of the mark frame are timed by the race clock; with a framePeriod of 4,
        // they must come 3 clock frames apart.
        assertEquals("one mark frame per tick cycle, 1..framePeriod", game.framePeriod - 1, second - first);

        for (int lane = 1; lane <= 2; lane++) {
            // side is +1 for lane 1, where the bike is pushed and the city shifts to the right,
            // and -1 for lane 2, where both move to the left.
            int l = lane, side = lane == 1 ? 1 : -1;
            waitFor("lane " + lane + " just rolled", () -> game.lane == l && game.spawnTimer <= 3);
            // Time, the bike and the city are reset, so after 20 frames the push and the shift are
            // measured from cx.
            game.timeLeft = 60;
            game.moto.setRefPixelPosition(cx, cy + 60);
            game.city.setRefPixelPosition(cx, game.city.getRefPixelY());
            frames(20);
            assertEquals(lane, game.lane);
            assertTrue(game.offRoadTrack.isVisible() && game.offRoadMark.isVisible() && !game.road.isVisible());
            // At least 15 px of push over the 20 frames.
            assertTrue("the bike is pushed", (game.moto.getRefPixelX() - cx) * side >= 15);
            int shift = (game.city.getRefPixelX() - cx) * side;
            // Over the same 20 frames, the city moves only 1 or 2 px.
            assertTrue("the city shifts", shift == 1 || shift == 2);
        }
    }

    @Test
    public void carsComeDownOneAfterAnotherAndStayOffTheVerges() throws Exception {
        race(1);
        Sprite[] cars = {game.car1, game.car2, game.car3};
        boolean[] seen = new boolean[3];
        // Runs until car 3 is visible and more than 50 px below cy, so all three cars have come
        // down.
        while (!game.car3.isVisible() || game.car3.getRefPixelY() <= cy + 50) {
            // Read between frames: a car's sideways step is undone within its frame.
            frames(1);
            for (int i = 0; i < 3; i++) {
                if (!cars[i].isVisible())
                    continue;
                // Until its top passes the foot of the track, a car keeps its 25 px inside the
                // track's 70 px, give or take the pixel that MicroEmulator misreads in a mirrored
                // sprite.
                int x = cars[i].getRefPixelX();
                // Only cars still above cy + 97 are held to the side bounds.
                if (cars[i].getRefPixelY() <= cy + 97)
                    assertTrue("car " + (i + 1) + " at " + (x - cx), x >= cx - 24 && x <= cx + 23);
                // The first time a car is seen, the car before it must already be more than 50 px
                // below cy, so the cars come in the order 1, 2, 3.
                if (!seen[i] && i > 0)
                    assertTrue("the car before is 50 px down", cars[i - 1].getRefPixelY() > cy + 50);
                seen[i] = true;
            }
        }
    }

    @Test
    public void touchingACarCostsOneUnitOncePerTenFramesAndTheBikeBlinks() throws Exception {
        race(1);
        // 50 ms frames leave time to put car 1 back on the bike between frames.
        game.sleepMs = 50;
        game.hitMusic.stop();
        frames(1);
        game.timeLeft = 60;
        game.countdownTimer = 2;
        // crashFlag 0 clears any crash in progress, so the first touch counts as a new hit.
        game.crashFlag = 0;
        int start = clock();
        boolean[] blinked = {false};
        // The supplier always returns false: it runs on every poll only to keep car 1 on the bike
        // and to note any moment the bike is hidden, while the clock ends the wait.
        BooleanSupplier onTheBike = () -> {
            placeOnBike(game.car1);
            blinked[0] |= !game.moto.isVisible();
            return false;
        };
        // Time left is 59 after 9 frames and 58 by frame 17: a hit costs one unit, and the next
        // unit is charged ten frames later, not on every frame spent on the car.
        waitFor("9 frames", () -> onTheBike.getAsBoolean() || clock() >= start + 9);
        sleep(10);
        assertEquals("one unit for the first hit", 59, game.timeLeft);
        waitFor("17 frames", () -> onTheBike.getAsBoolean() || clock() >= start + 17);
        sleep(10);
        assertEquals("one more on the tenth frame", 58, game.timeLeft);
        assertTrue(blinked[0]);
        assertTrue("the crash tune", started(game.hitMusic));
    }

    @Test
    public void aRolledGasStationOrTireHouseAddsTwoUnitsBelow96() throws Exception {
        race(1);
        game.sleepMs = 2;
        // Fast frames until a lane with a gas station or a tire house rolls, with time topped up
        // so the race does not end first.
        waitFor("a gas station or tire house", () -> {
            if (game.timeLeft < 30)
                game.timeLeft = 60;
            return game.gasStation.isVisible() || game.tireHouse.isVisible();
        });
        game.sleepMs = 50;
        frames(1);
        boolean gas = game.gasStation.isVisible();
        // The cars are hidden, so only the building can touch the bike.
        hideCars();
        game.countdownTimer = 2;
        game.crashFlag = 0;
        game.moto.setVisible(true);
        game.bonusMusic.stop();
        game.timeLeft = 50;
        // Placed 20 px left of cx next to the gas station, or 20 px right next to the tire house.
        game.moto.setRefPixelPosition(gas ? cx - 20 : cx + 20, cy + 60);
        frames(1);
        // 50 + 2 = 52 after one frame next to the building.
        assertEquals(52, game.timeLeft);
        assertTrue("the bonus tune", started(game.bonusMusic));

        // 95 is still below 96, so two more units give 97; at 97 no bonus is added.
        game.timeLeft = 95;
        frames(1);
        assertEquals(97, game.timeLeft);
        frames(1);
        assertEquals("no bonus from 96 up", 97, game.timeLeft);
    }

    @Test
    public void clockCountsFramesAndTimeAndFuelDropEvery19FramesOnTwoDigitReadouts() throws Exception {
        race(4);
        // Bike 4 starts with 12 laps, shown as tiles 1 and 2.
        assertCells(game.lapsLeftLayer, 1, 2);
        assertEquals(60, game.timeLeft);
        assertCells(game.timeLayer, 6, 10);

        int f0 = game.fuel;
        // Two fuel drops must be 19 clock frames apart and one unit each.
        int first = clockWhen("fuel to drop", () -> game.fuel != f0);
        int f1 = game.fuel;
        int second = clockWhen("fuel to drop", () -> game.fuel != f1);
        assertEquals(19, second - first);
        assertEquals(f1 - 1, game.fuel);
        assertEquals("time left drops on the same frames", game.finishTimer, game.countdownTimer);
        // Set to 6 so the next drop gives 5, shown as tiles 10 and 5.
        game.fuel = 6;
        waitFor("fuel 5", () -> game.fuel == 5);
        sleep(5);
        assertCells(game.fuelLayer, 10, 5);

        // Slower frames so the clock written below is in place before the next frame reads it.
        game.sleepMs = 50;
        frames(1);
        // The next frame shows 98:59:59; cells 2 and 5 hold tile 0 between the pairs of digits.
        game.hours = 98;
        game.minutes = 59;
        game.seconds = 58;
        waitFor("98:59:59", () -> game.seconds == 59);
        sleep(5);
        assertCells(game.clockLayer, 9, 8, 0, 5, 9, 0, 5, 9);
        // One more frame carries into the hours, which reach 99 and wrap to 0 along with the
        // minutes.
        waitFor("the wrap", () -> game.seconds == 0);
        sleep(5);
        assertEquals("hours wrap at 99", 0, game.hours + game.minutes);
        assertCells(game.clockLayer, 10, 10, 0, 10, 10, 0, 10, 10);
    }

    /** Empties the fuel and waits for the checkpoint to end. */
    static void checkpoint() throws Exception {
        // Stopped so started() below shows that the checkpoint started the tune.
        game.checkMusic.stop();
        // Fuel 1 falls to 0 on the next fuel frame, which brings a checkpoint while laps remain.
        game.fuel = 1;
        waitFor("the checkpoint sign", () -> game.checkSign.isVisible());
        if (game.framePeriod == 5) {
            // In a full race on bike 4 the marks' tick stands at 3 of 1..4 on the frame before
            // the first checkpoint ends, and the period of 4 then begins.
            waitFor("the frame before the new lap", () -> game.finishTimer == 129);
            sleep(10);
            // Written after that frame has ended, so the tick carried into the new lap matches the
            // one in a full race.
            game.tick = 3;
        }
        waitFor("the new lap", () -> !game.checkSign.isVisible());
        sleep(5);
        // Once the new lap begins, time and fuel are back at 60 and 50.
        assertEquals(60, game.timeLeft);
        assertEquals(50, game.fuel);
        assertTrue("the checkpoint tune", started(game.checkMusic));
    }

    @Test
    public void emptyFuelWithLapsLeftGivesACheckpointAndTheBikesSpeedForTheNewLap() throws Exception {
        race(4);
        game.sleepMs = 50;
        // Bike 4's own laps first, then each other bike's table, read by the same checkpoint
        // with motoType and the laps set just before it.
        int[][] bikeLapsAndPeriod = {{4, 11, 4}, {4, 10, 4}, {4, 9, 3}, {4, 7, 2}, {3, 6, 4}, {3, 4, 3},
            {3, 2, 2}, {2, 4, 4}, {2, 2, 3}, {1, 1, 4}};
        // Each row is a bike, the laps left after the checkpoint and the framePeriod expected
        // then; for example, bike 3 going down to 4 laps gets a period of 3.
        for (int[] expected : bikeLapsAndPeriod) {
            game.motoType = expected[0];
            // Set one above the expected value, since the checkpoint takes one lap off.
            game.lapsLeft = expected[1] + 1;
            checkpoint();
            // Faster frames again for the wait on the next checkpoint.
            game.sleepMs = 20;
            assertEquals("laps left", expected[1], game.lapsLeft);
            assertEquals("bike " + expected[0] + " at " + expected[1] + " laps", expected[2], game.framePeriod);
            frames(3);
            // tick must stay within 1..framePeriod after the period changes, or the marks would
            // stop scrolling.
            assertTrue("the marks still scroll, tick " + game.tick, game.tick <= game.framePeriod);
        }
        // The last row leaves 1 lap, shown as tiles 10 and 1.
        assertCells(game.lapsLeftLayer, 10, 1);
    }

    @Test
    public void emptyFuelOnTheLastLapShowsFinishThenWinAndFireReturnsToTheMenu() throws Exception {
        race(1);
        game.gameMusic.stop();
        game.timeLeft = 60;
        // On the last lap with fuel 1, the next fuel drop ends the race in a win rather than a
        // checkpoint.
        game.lapsLeft = 1;
        game.fuel = 1;
        waitFor("the finish sign", () -> game.finishSign.isVisible());
        waitFor("the win sign", () -> game.winSign.isVisible());
        assertEquals(0, game.lapsLeft);
        // The game-over sign stays hidden on a win.
        assertFalse(game.gameSign.isVisible());
        assertTrue("the finish tune", started(game.gameMusic));
        fireAtTheEnd();
    }

    @Test
    public void timeRunningOutShowsGameOverStopsTheRaceAndFireReturnsToTheMenu() throws Exception {
        race(1);
        game.gameMusic.stop();
        // Time 1 reaches 0 on the next time tick.
        game.timeLeft = 1;
        waitFor("game over", () -> game.gameSign.isVisible());
        int stoppedAt = clock();
        assertEquals(0, game.timeLeft);
        assertTrue("the game-over tune", started(game.gameMusic));
        waitFor("the end of the count", () -> game.resultTimer == 20);
        // The clock has not moved since game over, so no race frame runs during the end count.
        assertEquals("the race has stopped", stoppedAt, clock());
        fireAtTheEnd();
    }

    @Test
    public void aCrashThatTakesTheLastUnitOnTheTimeTickStillEndsInGameOver() throws Exception {
        race(1);
        game.sleepMs = 50;
        frames(1);
        hideCars();
        placeOnBike(game.car1);
        game.moto.setVisible(true);
        game.crashFlag = 0;
        game.timeLeft = 1;
        // A countdownTimer of 19 puts the time tick on the same frame as the crash, so both take a
        // unit from 1; time must still read 0, shown as tiles 10 and 10, and end in game over.
        game.countdownTimer = 19;
        waitFor("game over", () -> game.gameSign.isVisible());
        assertEquals(0, game.timeLeft);
        assertCells(game.timeLayer, 10, 10);
        fireAtTheEnd();
    }

    @Test
    public void cKeyDuringARaceReturnsToTheMenuAtOnce() throws Exception {
        race(1);
        press(C_KEY);
        // C goes straight back: the menu background shows and the bike is hidden, and then the
        // promo plays before the menu.
        waitFor("the menu background", () -> game.background.isVisible() && !game.moto.isVisible());
        waitFor("the promo", () -> game.promoLogo.isVisible());
        menu();
    }

    @Test
    public void tunesThatFailedToLoadLeaveTheRaceRunning() throws Exception {
        // Saved so the finally block can restore the real players for later tests.
        Player[] tunes = tunes();
        // A failure in loadMusic leaves the players null.
        game.gameMusic = game.hitMusic = game.bonusMusic = game.checkMusic = null;
        try {
            race(1);
            placeOnBike(game.car1);
            // The crash, then the checkpoint and game over, would each start a tune, and each must
            // run with no players.
            waitFor("a crash", () -> game.crashFlag > 0);
            game.fuel = 1;
            // Fuel 1 forces a checkpoint, and lapsLeft falling from 4 to 3 shows that it ran.
            waitFor("the next lap", () -> game.lapsLeft == 3);
            game.timeLeft = 1;
            fireAtTheEnd();
        } finally {
            game.gameMusic = tunes[0];
            game.hitMusic = tunes[1];
            game.bonusMusic = tunes[2];
            game.checkMusic = tunes[3];
        }
    }

    @Test
    public void withSoundOffNoTuneStarts() throws Exception {
        // Row 3 turns sound off; the end of the test toggles it back on so later tests find it on.
        choose(3);
        menu();
        Player[] tunes = tunes();
        // Stopped first, so any STARTED state afterwards could only come from this race.
        for (Player p : tunes)
            p.stop();
        race(1);
        placeOnBike(game.car1);
        waitFor("a crash", () -> game.crashFlag > 0);
        game.fuel = 1;
        waitFor("the checkpoint sign", () -> game.checkSign.isVisible());
        game.timeLeft = 1;
        waitFor("game over", () -> game.gameSign.isVisible());
        for (Player p : tunes)
            assertFalse(started(p));
        fireAtTheEnd();
        // Toggled back on, which the last assertion confirms.
        choose(3);
        menu();
        assertEquals(2, game.soundState);
    }
}
