/*
 * Runs a motocross racing game as a MIDlet. Its fields hold the shared state, sprites and sound
 * players, and a nested canvas thread draws and polls keys once per pass. startApp resets the
 * counters and starts that thread. The thread's first frames go full screen, load images and
 * sounds, show intro logos and then the menu, and Play Game hands the loop over to race frames.
 * The race moves through gameState values for bike choice, countdown and live control, with spawn,
 * car, checkpoint and result timers counted in frames rather than clock time. pauseApp and
 * destroyApp take the layers down, set stopped to end the loop and close the players, and a later
 * startApp rebuilds everything through the same loading path.
 */
package pridenix;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet keeps the game values as package fields and hands its sprites straight to the nested
 * canvas, which reads and changes them from its loop thread; the lifecycle methods below work on
 * the same fields.
 */
public class Motocross extends MIDlet   {

    GameScreen canvas;
 
    /**
     * Rebuilt by initIntroSprites on each full load. Index 0 of a LayerManager is painted on top,
     * so the order of the append and insert calls made while loading decides which layer covers
     * which.
     */
    LayerManager layers;

    /**
     * Started at the race start, at game over and at the finish, each time only when soundState is
     * 2 and the player is not null.
     */
    Player gameMusic;
    Player hitMusic;
    Player bonusMusic;
    Player checkMusic;

    Sprite city;
    Sprite trackMark;
    Sprite offRoadMark;
    Sprite moto;
    Sprite road;
    Sprite offRoadTrack;
    Sprite gasStation;
    Sprite chooseSign;
    Sprite bar;
    Sprite tireHouse;
    Sprite car1,car2,car3;
    Sprite readySign;
    Sprite labelSign;
    Sprite startSign;
    Sprite checkSign;
    Sprite finishSign;
    Sprite gameSign;
    Sprite winSign;
    
    TiledLayer background;
    Sprite publisherLogo;
    Sprite promoLogo;
    Sprite presentsLogo;

    /**
     * Digit rows built by createCounters from 6 by 7 tiles of one number image; the show methods
     * rewrite their cells whenever the values change.
     */
    TiledLayer clockLayer;
    TiledLayer timeLayer;
    TiledLayer fuelLayer;
    TiledLayer lapsLeftLayer;

    /**
     * state selects the screen: 0 intro, 1 menu, 2 start game, 3 drawn by drawHowToPlay, 4 drawn
     * by drawCredits, 5 drawn by drawHelp.
     */
    short state;
    /**
     * Highlighted menu entry, kept in 2..7: 2 Play Game, 3 Sound, 4 How to Play, 5 Control Keys, 6
     * About, 7 Exit. resetState and resetToMenu put it back on 2.
     */
    short menuIndex;
    /**
     * 2 means sound on and 1 means sound off; every sound start in the canvas checks for 2 before
     * calling its player.
     */
    short soundState;
    
    /**
     * 0 while no race is running, which gates the per-frame race updates in runGameFrame; from 1
     * it counts up to framePeriod and restarts to pace the track animation.
     */
    int tick;
    /**
     * Frames per animation step for the track marks, cars, signs and roadside buildings. It starts
     * at 5 and updateFrameRate lowers it, down to 2, as laps pass, so everything paced by it
     * speeds up.
     */
    int framePeriod;
    /**
     * 0 is the road, and 1 and 2 are the two off-road sides; it is rerolled in 0..2 at each spawn
     * decision unless a gas station or tire house is showing.
     */
    int lane;
    /**
     * 0 stops spawning; otherwise it counts from 1 to 25 and a spawn decision is made there, so
     * with the restart at 1 one decision comes every 24 frames.
     */
    int spawnTimer;
    /**
     * Paces the sideways shift of the city on off-road lanes: it counts from 1 and at 20 moves the
     * city 1 px and restarts at 1.
     */
    int sideTimer;
    /**
     * 0 while no gas station is showing; otherwise the frame count of its animation, which runs
     * until framePeriod*7.
     */
    int gasTimer;
    /**
     * Latest sideways roll for a car: 0 stays, 1 steps left, 2 steps right.
     */
    int carMove;
    /**
     * 0 while no tire house is showing; otherwise the frame count of its animation, which runs
     * until framePeriod*6.
     */
    int tireTimer;
    /**
     * 0 while racing. It is set to 1 on time out or 5 after a win and then counts up to 20 and
     * rests there; FIRE at 20 sets 200, and 200 sends the game back to the menu on the next race
     * frame.
     */
    int resultTimer;
    /**
     * Drive counters for the three cars: 0 idle, positive while driving, -100 parked after passing
     * the bottom. car1 starts again only when car3 leaves, and each car1 start resets the other
     * two to 0 so they can be launched again.
     */
    int carTimer;
    int car2Timer;
    int car3Timer;
    /**
     * 0 means a crash can be taken. 1 marks the frame of a crash, and 2..10 is a blink cooldown
     * during which further contacts are ignored.
     */
    int crashFlag;

    /**
     * Chosen bike from 1 to 4; createMoto takes the image and lap count from it and
     * updateFrameRate the speed steps.
     */
    int motoType;
    /**
     * Counts up to 8 and stops there; each selection step on the choose screen resets it, and both
     * a step and FIRE need it at 8, so the choice can change at most once every 8 frames.
     */
    int moveDelay;
    /**
     * Set to 4, 6, 9 or 12 by createMoto, lowered by 1 at each checkpoint and once more at the
     * finish.
     */
    int lapsLeft;      
    /**
     * Starts at 50 each lap and drops by 1 every 19 frames; reaching 0 ends the lap, so a full lap
     * lasts 50 * 19 = 950 frames.
     */
    int fuel;
    /**
     * Race clock advanced by one second per race frame while tick > 0, so it counts frames, not
     * real seconds.
     */
    int hours,minutes,seconds;
    /**
     * Starts at 60 each lap, drops by 1 every 19 frames and by 1 per crash, and gains 2 per gas or
     * tire bonus only while below 96, so it stays at most 97 and fits two digits; 0 ends the game.
     */
    int timeLeft;  

    /**
     * 0 stops the time countdown; otherwise it cycles 1..20.
     */
    int countdownTimer;
    /**
     * Below 100 it paces the fuel drop; at 100 and above it runs the checkpoint or finish sign
     * sequence.
     */
    int finishTimer;
    /**
     * Set to 1 while the moto touches the gas station or tire house; it then counts up to 5 and
     * stays there, and the bonus is paid when it reaches 2.
     */
    int collideTimer;

    /**
     * Menu debounce. An accepted key raises it to 1 and sets menuChanged, and the same call raises
     * it to 2; the next calls raise it to 3 and 4, where it resets to 0, so the two calls after an
     * accepted key ignore all keys.
     */
    int keyCooldown;
    /**
     * Screen center, taken after full-screen mode is requested; the 176 by 176 play square and
     * every sprite position are derived from it.
     */
    int centerX;
    int centerY;
    /**
     * Race flow: 0 resets the race, 1..10 runs the bike choice screen, FIRE jumps to 51, 51..69
     * shows ready and start, 70 gives live control and 100 means the race has ended.
     */
    int gameState;

    /**
     * Outer flow: 0 before setup, 100..102 loading, 1 and 2 the intro logos, 3 logo removal, 4
     * intro done, 1000 race frames.
     */
    int phase;
    /**
     * Frame count inside intro phases 1 and 2, reset to 0 at each change of phase.
     */
    int phaseCounter;
    /**
     * True from an accepted menu key until keyCooldown returns to 0.
     */
    boolean menuChanged;
    /**
     * Set by pauseApp and destroyApp; the run loop exits at its next check.
     */
    boolean stopped;
    /**
     * Sleep per loop pass in milliseconds, chosen at the end of loading from how long loading
     * took.
     */
    int sleepMs = 1;
    int gameAction;

    /**
     * Milliseconds from the first frame to the end of loading, read only to choose sleepMs.
     */
    private long elapsedTime;
    private long startTime;
    private long endTime;
    /**
     * Spawn roll in 0..9: 0 can start a gas station and 5 a tire house, so each spawn decision has
     * a 1 in 10 chance of each.
     */
    int roll;

    public Sprite getMoto()  {
        return moto;
    }

    public Sprite getCar1()  {
        return car1;
    }

    public Sprite getCar2()  {
        return car2;
    }

    public Sprite getCar3()  {
        return car3;
    }

    /**
     * Shared random source for spawn rolls, lane changes and car drift.
     */
    public GameRandom rnd = new GameRandom(this);

    /**
     * Only the canvas is built here; sprites, layers and players are made later on the loop thread
     * while loading.
     */
    public Motocross()
    {
        canvas = new GameScreen(this);
    }

    /**
     * Called once per full load from drawFrame, after the sprites exist; the players read MIDI
     * streams from class resources.
     */
    void loadMusic() {
        try {
            // Each player loops once and is prefetched at load so start() during play has less
            // delay. Any failure leaves the remaining players null, and the game then plays on
            // without them.
            gameMusic = Manager.createPlayer(getClass().getResourceAsStream("/game.mid"),"audio/midi"); gameMusic.setLoopCount(1); gameMusic.prefetch(); gameMusic.realize();
            hitMusic = Manager.createPlayer(getClass().getResourceAsStream("/hit.mid"),"audio/midi"); hitMusic.setLoopCount(1); hitMusic.prefetch(); hitMusic.realize();
            bonusMusic = Manager.createPlayer(getClass().getResourceAsStream("/get.mid"),"audio/midi"); bonusMusic.setLoopCount(1); bonusMusic.prefetch(); bonusMusic.realize();
            checkMusic = Manager.createPlayer(getClass().getResourceAsStream("/check.mid"),"audio/midi"); checkMusic.setLoopCount(1); checkMusic.prefetch(); checkMusic.realize();
        }
        catch (Exception e) { 
            System.out.println(e.getMessage()); 
        } 
    }

    /**
     * Returns the counters to their start values and phase 0, so the next drawFrame repeats
     * full-screen setup and loading. The sprites are left as they are until loading replaces them.
     */
    void resetState() {
        tick = 0;
        framePeriod = 5;
        lane = 0;
        spawnTimer = 0;
        sideTimer = 0;
        gasTimer = 0;
        tireTimer = 0;
        carTimer = 0;
        car2Timer = 0;
        car3Timer = 0;
        crashFlag = 0;
        gameState = 0;
        stopped = false;
        state = 0;
        menuIndex = 2;
        soundState = 2;
        keyCooldown = 0;
        phase = 0;
        phaseCounter = 0;
        menuChanged = false;
    }

    public void startApp()
    {
        Display d;
        d = Display.getDisplay(this);
        
        // resetState sets phase 0, so the loop redoes full-screen setup and loading. That rebuilds
        // the LayerManager and sprites and reopens the players closed in pauseApp. It runs before
        // the loop starts, so the new loop does not see the stopped flag that pauseApp left.
        resetState();
        canvas.startGameLoop();
        d.setCurrent(canvas);
    }

    /**
     * Takes each created game sprite and counter layer out of the LayerManager, ends the loop
     * through stopped and closes the players. Sprites are null until the first load, so each
     * removal checks first. The background and logos stay in the old manager, which the next load
     * replaces.
     */
    public void pauseApp()
    {
        if (city !=null)
        layers.remove(city);
        if (tireHouse !=null)
        layers.remove(tireHouse);
        if (gasStation !=null)
        layers.remove(gasStation);
        if (trackMark !=null)
        layers.remove(trackMark);
        if (offRoadMark !=null)
        layers.remove(offRoadMark);
        if (moto !=null)
        layers.remove(moto);
        if (road !=null)
        layers.remove(road);
        if (offRoadTrack !=null)
        layers.remove(offRoadTrack);
        if (car1 !=null)
        layers.remove(car1);
        if (car2 !=null)
        layers.remove(car2);
        if (car3 !=null)
        layers.remove(car3);
        if (chooseSign !=null)
        layers.remove(chooseSign);
        if (bar !=null)
        layers.remove(bar);
        if (readySign !=null)
        layers.remove(readySign);
        if (labelSign !=null)
        layers.remove(labelSign);
        if (startSign !=null)
        layers.remove(startSign);
        if (clockLayer !=null)
        layers.remove(clockLayer);
        if (timeLayer !=null)
        layers.remove(timeLayer);
        if (fuelLayer !=null)
        layers.remove(fuelLayer);
        if (lapsLeftLayer !=null)
        layers.remove(lapsLeftLayer);
        if (checkSign !=null)
        layers.remove(checkSign);
        if (finishSign !=null)
        layers.remove(finishSign);
        if (gameSign !=null)
        layers.remove(gameSign);
        if (winSign !=null)
        layers.remove(winSign);
        // The loop reads this only before each pass, so a frame already in progress may still run
        // while the players close below.
        stopped = true;
        if (gameMusic!=null)
        gameMusic.close();
        if (hitMusic!=null)
        hitMusic.close();
        if (bonusMusic!=null)
        bonusMusic.close();
        if (checkMusic!=null)
        checkMusic.close();
    } 

    /**
     * Same teardown as pauseApp; unconditional is not read. The Exit menu entry calls it after
     * notifyDestroyed.
     */
    public void destroyApp(boolean unconditional)
    {
        if (city !=null)
            layers.remove(city);

        if (tireHouse !=null)
            layers.remove(tireHouse);

        if (gasStation !=null)
            layers.remove(gasStation);

        if (trackMark !=null)
            layers.remove(trackMark);

        if (offRoadMark !=null)
            layers.remove(offRoadMark);

        if (moto !=null)
            layers.remove(moto);

        if (road !=null)
            layers.remove(road);

        if (offRoadTrack !=null)
            layers.remove(offRoadTrack);

        if (car1 !=null)
            layers.remove(car1);

        if (car2 !=null)
            layers.remove(car2);

        if (car3 !=null)
            layers.remove(car3);

        if (chooseSign !=null)
            layers.remove(chooseSign);

        if (bar !=null)
            layers.remove(bar);

        if (readySign !=null)
            layers.remove(readySign);

        if (labelSign !=null)
            layers.remove(labelSign);

        if (startSign !=null)
            layers.remove(startSign);

        if (clockLayer !=null)
            layers.remove(clockLayer);

        if (timeLayer !=null)
            layers.remove(timeLayer);

        if (fuelLayer !=null)
            layers.remove(fuelLayer);

        if (lapsLeftLayer !=null)
            layers.remove(lapsLeftLayer);

        if (checkSign !=null)
            layers.remove(checkSign);

        if (finishSign !=null)
            layers.remove(finishSign);

        if (gameSign !=null)
            layers.remove(gameSign);

        if (winSign !=null)
            layers.remove(winSign);

        stopped = true;

        if (gameMusic!=null)
            gameMusic.close();

        if (hitMusic!=null)
            hitMusic.close();

        if (bonusMusic!=null)
            bonusMusic.close();

        if (checkMusic!=null)
            checkMusic.close();
    }
    
    /**
     * Random subclass with its own nextInt(n), which draws from next(31) and returns a value in
     * 0..n-1.
     */
    public static class GameRandom extends Random {

        private final Motocross game;

        public GameRandom(Motocross gameMIDlet) {
            this.game = gameMIDlet;
        }

        @Override
        public int nextInt(int n) {
            if (n<=0)
                throw new IllegalArgumentException("n must be positive");
            // (n & -n) == n holds only for powers of two: 8 & -8 is 8, while 10 & -10 is 2. For a
            // power of two, multiplying by the 31 random bits and shifting right by 31 keeps the
            // top bits, so n = 8 returns the top 3 bits.
            if ((n & -n) == n)
                return (int)( (n * (long)next(31)) >> 31);
            int bits, val;
            // Otherwise bits % n would favor small results drawn from the last partial block below
            // 2^31. The sum overflows to negative exactly in that block, and the draw is repeated.
            // For n = 10, 2^31 mod 10 is 8, so the bits 2147483640 to 2147483647 are rejected.
            do {
                bits = next(31);
                val = bits % n;
            } while (bits - val + (n - 1) < 0);
            return val;
        }
    }
    
    /**
     * GameCanvas that runs every screen from one loop thread, drawing into its off-screen buffer
     * and showing each frame on flushGraphics.
     */
    public static class GameScreen extends GameCanvas implements Runnable {
        
        private final Motocross game;
        // This is the thread of the latest startGameLoop. A loop left over from before a pause
        // ends at its next check, even when a quick resume has cleared stopped again.
        private Thread loop;

        public GameScreen(Motocross gameMIDlet) {
            // true suppresses normal key events for game keys, so game keys are read by polling
            // getKeyStates, while other keys still reach keyPressed.
            super(true);
            this.game = gameMIDlet;
        }
 
        void initIntroSprites(Graphics g) {
            
            Font f = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
            g.setFont(f);
            try {
                game.publisherLogo = new Sprite(Image.createImage("/xing.png"));
                game.promoLogo = new Sprite(Image.createImage("/promo.png"));
                game.presentsLogo = new Sprite(Image.createImage("/presents.png"));
                // Reference pixels at the image centers let the positions below be given as
                // centers; the logos start hidden, and intro phases 1 and 2 reveal them.
                game.publisherLogo.defineReferencePixel(game.publisherLogo.getWidth()/2,game.publisherLogo.getHeight()/2);
                game.promoLogo.defineReferencePixel(game.promoLogo.getWidth()/2,game.promoLogo.getHeight()/2);
                game.presentsLogo.defineReferencePixel(game.presentsLogo.getWidth()/2,game.presentsLogo.getHeight()/2);
                game.publisherLogo.setRefPixelPosition(game.centerX,game.centerY); 
                game.promoLogo.setRefPixelPosition(game.centerX,game.centerY); 
                game.presentsLogo.setRefPixelPosition(game.centerX,game.centerY+40); 
                game.publisherLogo.setVisible(false);
                game.promoLogo.setVisible(false);
                game.presentsLogo.setVisible(false);
                // initIntroSprites builds a new LayerManager each time it runs. The logos go in
                // first and the background right after them, so the background sits above every
                // sprite appended later. That is why hideBackground must run before play begins.
                game.layers = new LayerManager();
                game.layers.append(game.publisherLogo);
                game.layers.append(game.promoLogo);
                game.layers.append(game.presentsLogo);
                createBackground();
                game.layers.append(game.background);
            }
            catch (IOException ex) {
            }
        }     

        /**
         * Builds each play sprite and counter and appends them below the background. The city,
         * moto, chooseSign and bar are left visible, and runGameFrame sets the visibility of each
         * of them once play starts.
         */
        void initMenuSprites() {
            try {

                game.city = new Sprite(Image.createImage("/city.png"));
                game.city.defineReferencePixel(game.city.getWidth()/2,game.city.getHeight()/2);
                game.city.setRefPixelPosition(game.centerX,game.centerY-60);

                game.labelSign = new Sprite(Image.createImage("/label.png"));
                game.labelSign.defineReferencePixel(game.labelSign.getWidth()/2,game.labelSign.getHeight()/2);
                game.labelSign.setRefPixelPosition(game.centerX,game.centerY-2);
                game.labelSign.setVisible(false);

                // The check and finish signs are frame strips of 121 by 87, and their sequences
                // step through frames 0 to 4.
                game.checkSign = new Sprite(Image.createImage("/check.png"),121,87);
                game.checkSign.defineReferencePixel(game.checkSign.getWidth()/2,game.checkSign.getHeight()/2);
                game.checkSign.setRefPixelPosition(game.centerX,game.centerY+13);
                game.checkSign.setVisible(false);

                game.finishSign = new Sprite(Image.createImage("/finish.png"),121,87);
                game.finishSign.defineReferencePixel(game.finishSign.getWidth()/2,game.finishSign.getHeight()/2);
                game.finishSign.setRefPixelPosition(game.centerX,game.centerY+13);
                game.finishSign.setVisible(false);

                game.startSign = new Sprite(Image.createImage("/start.png"));
                game.startSign.defineReferencePixel(game.startSign.getWidth()/2,game.startSign.getHeight()/2);
                game.startSign.setRefPixelPosition(game.centerX,game.centerY+20);
                game.startSign.setVisible(false);

                // Frame 1 is the resting frame; in race state handleGameInput shows 0 while LEFT
                // is held and 2 while RIGHT is held.
                game.moto = new Sprite(Image.createImage("/moto1.png"),14,25);
                game.moto.defineReferencePixel(game.moto.getWidth()/2,game.moto.getHeight()/2);
                game.moto.setRefPixelPosition(game.centerX,game.centerY+72);
                game.moto.setFrame(1);

                game.chooseSign = new Sprite(Image.createImage("/choose.png"));
                game.chooseSign.defineReferencePixel(game.chooseSign.getWidth()/2,game.chooseSign.getHeight()/2);
                game.chooseSign.setRefPixelPosition(game.centerX,game.centerY);

                game.readySign = new Sprite(Image.createImage("/ready.png"));
                game.readySign.defineReferencePixel(game.readySign.getWidth()/2,game.readySign.getHeight()/2);
                game.readySign.setRefPixelPosition(game.centerX,game.centerY-40);
                game.readySign.setVisible(false);

                game.winSign = new Sprite(Image.createImage("/win.png"));
                game.winSign.defineReferencePixel(game.winSign.getWidth()/2,game.winSign.getHeight()/2);
                game.winSign.setRefPixelPosition(game.centerX,game.centerY-40);
                game.winSign.setVisible(false);

                game.gameSign = new Sprite(Image.createImage("/game.png"));
                game.gameSign.defineReferencePixel(game.gameSign.getWidth()/2,game.gameSign.getHeight()/2);
                game.gameSign.setRefPixelPosition(game.centerX,game.centerY-40);
                game.gameSign.setVisible(false);

                game.bar = new Sprite(Image.createImage("/bar.png"));
                game.bar.defineReferencePixel(game.bar.getWidth()/2,game.bar.getHeight()/2);
                game.bar.setRefPixelPosition(game.centerX,game.centerY-57);

                game.road = new Sprite(Image.createImage("/road.png"));
                game.road.defineReferencePixel(game.road.getWidth()/2,game.road.getHeight()/2);
                game.road.setRefPixelPosition(game.centerX,game.centerY+34);
                game.road.setVisible(false);

                game.offRoadTrack = new Sprite(Image.createImage("/troad.png"));
                game.offRoadTrack.defineReferencePixel(game.offRoadTrack.getWidth()/2,game.offRoadTrack.getHeight()/2);
                game.offRoadTrack.setRefPixelPosition(game.centerX,game.centerY+34);
                game.offRoadTrack.setVisible(false);

                // The gas station has five frames and sits left of center, and the tire house has
                // four and sits right; touching either pays the time bonus in checkCollisions.
                game.gasStation = new Sprite(Image.createImage("/gas.png"),81,103);
                game.gasStation.defineReferencePixel(game.gasStation.getWidth()/2,game.gasStation.getHeight()/2);
                game.gasStation.setRefPixelPosition(game.centerX-48,game.centerY+25);
                game.gasStation.setVisible(false);

                game.tireHouse = new Sprite(Image.createImage("/tireman.png"),81,101);
                game.tireHouse.defineReferencePixel(game.tireHouse.getWidth()/2,game.tireHouse.getHeight()/2);
                game.tireHouse.setRefPixelPosition(game.centerX+44,game.centerY+25);
                game.tireHouse.setVisible(false);

                game.car1 = new Sprite(Image.createImage("/car1.png"),25,21);
                game.car1.defineReferencePixel(game.car1.getWidth()/2,game.car1.getHeight()/2);
                game.car1.setRefPixelPosition(game.centerX,game.centerY);
                game.car1.setVisible(false);

                game.car2 = new Sprite(Image.createImage("/car2.png"),25,21);
                game.car2.defineReferencePixel(game.car2.getWidth()/2,game.car2.getHeight()/2);
                game.car2.setRefPixelPosition(game.centerX,game.centerY);
                game.car2.setVisible(false);

                game.car3 = new Sprite(Image.createImage("/car3.png"),25,21);
                game.car3.defineReferencePixel(game.car3.getWidth()/2,game.car3.getHeight()/2);
                game.car3.setRefPixelPosition(game.centerX,game.centerY);
                game.car3.setVisible(false);

                // The track marks advance one frame per tick cycle to animate the road surface.
                game.trackMark = new Sprite(Image.createImage("/mark.png"),1,107);
                game.trackMark.defineReferencePixel(game.trackMark.getWidth()/2,game.trackMark.getHeight()/2);
                game.trackMark.setRefPixelPosition(game.centerX,game.centerY+35);
                game.trackMark.setVisible(false);
                
                game.offRoadMark = new Sprite(Image.createImage("/tmark.png"),31,106);
                game.offRoadMark.defineReferencePixel(game.offRoadMark.getWidth()/2,game.offRoadMark.getHeight()/2);
                game.offRoadMark.setRefPixelPosition(game.centerX,game.centerY+35);
                game.offRoadMark.setVisible(false);

                createCounters();

                game.clockLayer.setVisible(false);
                game.timeLayer.setVisible(false);
                game.fuelLayer.setVisible(false);
                game.lapsLeftLayer.setVisible(false);
            } 
            catch (IOException ex) {
            }
            // Appended in this order, readySign sits highest of these and city lowest. Only the
            // moto is later moved, when createMoto reinserts it at index 0, above every other
            // layer.
            game.layers.append(game.readySign);
            game.layers.append(game.gameSign);
            game.layers.append(game.winSign);
            game.layers.append(game.startSign);
            game.layers.append(game.checkSign);
            game.layers.append(game.finishSign);
            game.layers.append(game.labelSign);
            game.layers.append(game.clockLayer);
            game.layers.append(game.timeLayer);
            game.layers.append(game.fuelLayer);
            game.layers.append(game.lapsLeftLayer);
            game.layers.append(game.moto);
            game.layers.append(game.bar);
            game.layers.append(game.chooseSign);
            game.layers.append(game.car1);
            game.layers.append(game.car2);
            game.layers.append(game.car3);
            game.layers.append(game.gasStation);
            game.layers.append(game.tireHouse);
            game.layers.append(game.trackMark);
            game.layers.append(game.offRoadMark);
            game.layers.append(game.road);
            game.layers.append(game.offRoadTrack);
            game.layers.append(game.city);
            // The view window origin equals the offset used for each paint call, so a layer at (x,
            // y) lands on screen at (x, y), and sprite positions are plain screen coordinates.
            game.layers.setViewWindow(game.centerX-88,game.centerY-88,176,176);
        }     

        /**
         * Each call starts a new thread and makes it the current loop; an older thread sees that
         * it is no longer loop and leaves run.
         */
        public void startGameLoop() {
            loop = new Thread(this);
            loop.start();
        }

        /**
         * State 4 screen: each line is centered on centerX at a fixed offset from centerY.
         */
        void drawCredits(Graphics g) {
            g.setColor(0x0000FF);
            g.drawString(" Presented by :",game.centerX,game.centerY-53,g.TOP | g.HCENTER);
            g.setColor(0xECDD35);
            g.drawString("Acme Games",game.centerX,game.centerY-23,g.TOP | g.HCENTER);
            g.drawString("and",game.centerX,game.centerY-8,g.TOP | g.HCENTER);
            g.drawString("Example Studio",game.centerX,game.centerY+7,g.TOP | g.HCENTER);
            g.setColor(0x0000FF);
            g.drawString(">Press FIRE to Menu<",game.centerX,game.centerY+37,g.TOP | g.HCENTER);
        }
  
        /**
         * State 5 screen listing the keys; same centered layout as drawCredits.
         */
        void drawHelp(Graphics g) {
            g.setColor(0xECDD35);
            g.drawString("LEFT(4)-RIGHT(6)",game.centerX,game.centerY-66,g.TOP | g.HCENTER);
            g.drawString("UP(2)-DOWN(8) to",game.centerX,game.centerY-50,g.TOP | g.HCENTER);
            g.drawString("move your moto.",game.centerX,game.centerY-34,g.TOP | g.HCENTER);
            g.drawString("FIRE(5) to Exit",game.centerX,game.centerY-17,g.TOP | g.HCENTER);
            g.drawString("after Game/Finish.",game.centerX,game.centerY-2,g.TOP | g.HCENTER);
            g.drawString("In Game, press C",game.centerX,game.centerY+14,g.TOP | g.HCENTER);
            g.drawString("to Exit to Menu.",game.centerX,game.centerY+30,g.TOP | g.HCENTER);
            g.setColor(0x0000FF);
            g.drawString(">Press FIRE to Menu<",game.centerX,game.centerY+55,g.TOP | g.HCENTER);
        }

        /**
         * State 3 screen with the rules; same centered layout, with the FIRE hint at the bottom.
         */
        void drawHowToPlay(Graphics g) {
            g.setColor(0xECDD35);
            g.drawString("Avoid all cars.",game.centerX,game.centerY-66,g.TOP | g.HCENTER);
            g.drawString("Hit Gas Station",game.centerX,game.centerY-50,g.TOP | g.HCENTER);
            g.drawString("or Tire House to",game.centerX,game.centerY-34,g.TOP | g.HCENTER);
            g.drawString("get extra time.",game.centerX,game.centerY-17,g.TOP | g.HCENTER);
            g.drawString("Hit car/off road",game.centerX,game.centerY-2,g.TOP | g.HCENTER);
            g.drawString("will decrease",game.centerX,game.centerY+14,g.TOP | g.HCENTER);
            g.drawString("your time.",game.centerX,game.centerY+30,g.TOP | g.HCENTER);
            g.setColor(0x0000FF);
            g.drawString(">Press FIRE to Menu<",game.centerX,game.centerY+55,g.TOP | g.HCENTER);
        }

        /**
         * Draws the title and six entries 16 px apart and wraps the entry matching menuIndex in >
         * and <. The Sound entry shows ON when soundState is 2 and OFF otherwise.
         */
        void drawMenu(Graphics g) {
            g.setColor(0xECDD35);
            g.drawString("JAKARTA MOTOCROSS",game.centerX,game.centerY-70,g.TOP | g.HCENTER);
            g.drawString("CHALLENGE",game.centerX,game.centerY-56,g.TOP | g.HCENTER);
            g.setColor(0x0000FF);

            if (game.menuIndex == 2)
                g.drawString("> Play Game <",game.centerX,game.centerY-30,g.TOP | g.HCENTER);
            else
                g.drawString("Play Game",game.centerX,game.centerY-30,g.TOP | g.HCENTER);

            if (game.menuIndex == 3) {
                if (game.soundState == 2)
                    g.drawString("> Sound ON <",game.centerX,game.centerY-14,g.TOP | g.HCENTER);
                else
                    g.drawString("> Sound OFF <",game.centerX,game.centerY-14,g.TOP | g.HCENTER);
            }
            else {
                if (game.soundState == 2)
                    g.drawString("Sound ON",game.centerX,game.centerY-14,g.TOP | g.HCENTER);
                else
                    g.drawString("Sound OFF",game.centerX,game.centerY-14,g.TOP | g.HCENTER);
            }
            
            if (game.menuIndex == 4)
                g.drawString("> How to Play <",game.centerX,game.centerY+2,g.TOP | g.HCENTER);
            else
                g.drawString("How to Play",game.centerX,game.centerY+2,g.TOP | g.HCENTER);

            if (game.menuIndex == 5)
                g.drawString("> Control Keys <",game.centerX,game.centerY+18,g.TOP | g.HCENTER);
            else
                g.drawString("Control Keys",game.centerX,game.centerY+18,g.TOP | g.HCENTER);

            if (game.menuIndex == 6)
                g.drawString("> About <",game.centerX,game.centerY+34,g.TOP | g.HCENTER);
            else
                g.drawString("About",game.centerX,game.centerY+34,g.TOP | g.HCENTER);

            if (game.menuIndex == 7)
                g.drawString("> Exit <",game.centerX,game.centerY+50,g.TOP | g.HCENTER);
            else
                g.drawString("Exit",game.centerX,game.centerY+50,g.TOP | g.HCENTER);
        }
    
        /**
         * Menu and intro frames draw before reading keys. Game frames draw before handleGameInput,
         * so input applied here shows on the next frame.
         */
        public void run() {
            // The thread identity check ends a loop that was replaced by a newer startGameLoop;
            // both conditions are read once per pass.
            while (!game.stopped && loop == Thread.currentThread()) {
                if (game.phase < 1000) {
                    drawFrame(this.getGraphics());
                    handleMenuInput();
                }           
                // This is not an else: when drawFrame switches phase to 1000 in this pass, the
                // first race frame runs in the same pass.
                if (game.phase == 1000) {
                    runGameFrame(this.getGraphics());
                    handleGameInput();
                }
                // sleepMs sets the frame rate, since every timer counts loop passes.
                try {
                     Thread.sleep(game.sleepMs);
                }
                catch (Exception ex) {}
            }
        }
        
        /**
         * Polls keys for the menu (state 1) and the three text screens (states 3 to 5), using
         * keyCooldown as debounce; other states read no keys here.
         */
        private void handleMenuInput() {
            int keyState = getKeyStates();
            
            if (game.state == 1) {
                if ((keyState & FIRE_PRESSED) != 0) {                    
                    // The checks below are separate ifs, so an entry changed here is tested again.
                    // Play sets menuIndex to 7, and the Exit check then sees keyCooldown already
                    // at 1 and does nothing.
                    if (game.menuIndex == 2) {
                        if (game.keyCooldown == 0) {
                            game.menuIndex = 7;
                            game.state = 2;
                            game.keyCooldown++;
                            game.menuChanged = true;
                        }
                    }
                    if (game.menuIndex == 3)  {
                        if (game.keyCooldown == 0) {
                            // Flips 2 to 1 and 1 to 2, turning sound off and on.
                            if (game.soundState < 2)
                                game.soundState++;
                            else
                                game.soundState = 1;
                            game.keyCooldown++;
                            game.menuChanged = true;
                        }
                    }
                    if (game.menuIndex == 4)  {
                        if (game.keyCooldown == 0) {
                            // The entries map to screens out of menu order: How to Play opens
                            // state 3, Control Keys state 5 and About state 4.
                            game.state = 3;
                            game.keyCooldown++;
                            game.menuChanged = true;
                        }
                    }
                    if (game.menuIndex == 5)  {
                        if (game.keyCooldown == 0) {
                            game.state = 5;
                            game.keyCooldown++;
                            game.menuChanged = true;
                        }
                    }
                    if (game.menuIndex == 6)  {
                        if (game.keyCooldown == 0) {
                            game.state = 4;
                            game.keyCooldown++;
                            game.menuChanged = true;
                        }
                    }
                    if (game.menuIndex == 7)  {
                        if (game.keyCooldown == 0) {
                            // notifyDestroyed reports the end to the platform, and destroyApp then
                            // sets stopped, which ends this loop.
                            game.notifyDestroyed();                    
                            game.destroyApp(false);
                        }
                    }
                }
                
                if ((keyState & UP_PRESSED) != 0)  {
                    if (game.menuIndex > 2 && game.keyCooldown == 0) {                             
                        game.menuIndex--;
                        game.keyCooldown++;
                        game.menuChanged = true;
                    }
                }
                if ((keyState & DOWN_PRESSED) != 0)  {
                    if (game.menuIndex < 7 && game.keyCooldown == 0) {                             
                        game.menuIndex++;
                        game.keyCooldown++;
                        game.menuChanged = true;
                    }
                }
            }
            
            // Text screens return to the menu on FIRE. In the call that opened one, keyCooldown is
            // already 1, so the same press doesn't close it at once.
            if (game.state >= 3 && game.state <= 5) {
                if (game.keyCooldown == 0) {
                    if ((keyState & FIRE_PRESSED) != 0) {
                        game.state = 1;
                        game.keyCooldown++;
                        game.menuChanged = true;
                    }
                }
            }
           
            // Example: DOWN accepted, keyCooldown goes 0 to 1 and then 2 here; the next call makes
            // it 3, and the one after makes it 4, which resets it to 0.
            if (game.menuChanged)
                game.keyCooldown++;
            
            if (game.keyCooldown == 4) {
                game.keyCooldown = 0;
                game.menuChanged = false;
            }
        }

        /**
         * Run once as play begins. Hiding the background uncovers the sprites below it, gameState
         * 0 makes runGameFrame reset the race, and resultTimer 0 clears any value keyPressed left
         * while in the menu.
         */
        void hideBackground() {
            game.background.setVisible(false);
            game.resultTimer = 0;
            game.gameState = 0;
        }

        /**
         * Stops the race timers, hides the race sprites and signs and shows the background again.
         * phase 2 with state 0 replays the promo logo, and phases 3 and 4 then lead to the menu;
         * gameState 100 keeps the race logic idle until hideBackground sets 0.
         */
        void resetToMenu() {
            game.gameSign.setVisible(false);
            game.finishSign.setVisible(false);
            game.winSign.setVisible(false);
            game.checkSign.setVisible(false);
            game.tick = 0;
            game.sideTimer = 0;
            game.countdownTimer = 0;
            game.finishTimer = 0;
            game.carTimer = 0;
            game.car1.setVisible(false);
            game.car2Timer = 0;
            game.car2.setVisible(false);
            game.car3Timer = 0;
            game.car3.setVisible(false);
            game.gasTimer = 0;
            game.gasStation.setVisible(false);
            game.tireTimer = 0;
            game.tireHouse.setVisible(false);
            game.gameState = 100;
            game.moto.setVisible(false);
            game.road.setVisible(false);
            game.offRoadTrack.setVisible(false);
            game.trackMark.setVisible(false);
            game.offRoadMark.setVisible(false);
            game.background.setVisible(true);
            game.state = 0;
            game.menuIndex = 2;
            game.keyCooldown = 0;
            game.phaseCounter = 0;
            game.menuChanged = false;
            game.phase = 2;
        }

        /**
         * Draws one frame of loading, intro, menu or text screen and advances phase; only the
         * state 2 branch leaves this flow, by setting phase 1000.
         */
        private void drawFrame(Graphics g) {
            // The dark fill and the play square are drawn only in phases 1..99, so the loading
            // frames keep only the Loading text on the screen.
            if (game.phase > 0 && game.phase < 100) {
                g.setColor(0x202025);
                g.fillRect(0,0,this.getWidth(),this.getHeight());
                // play area background
                g.setColor(0x1F205D);
                g.fillRect(game.centerX-88,game.centerY-88,176,176);
            }
            // Layers are painted before the menu and text screens, so that text lands on top of
            // the background.
            if (game.state > 0)
                game.layers.paint(g,game.centerX-88,game.centerY-88);
            if (game.state == 0) {    
                if (game.phase == 0) {
                    // Full-screen mode can change getWidth and getHeight, so the center is taken
                    // again at phase 102, just before the sprites are placed.
                    this.setFullScreenMode(true);
                    try {
                        Thread.sleep(1);
                    }
                    catch (Exception ex) {}
                    game.centerX = this.getWidth()/2;       
                    game.centerY = this.getHeight()/2;   
                    // phase goes to 100 and then 101 in this same call, so one more frame shows
                    // Loading before the loading work at 102.
                    game.phase = 100;
                    game.startTime = System.currentTimeMillis();
                } 
                if (game.phase > 99)
                    game.phase++;
                if (game.phase == 102) {
                    game.centerX = game.canvas.getWidth()/2;       
                    game.centerY = game.canvas.getHeight()/2;   
                    initIntroSprites(g);    
                    initMenuSprites();
                    
                    game.loadMusic();
                    
                    game.endTime = System.currentTimeMillis();
                    game.elapsedTime = game.endTime - game.startTime;
                    // Example: loading that took 600 ms gives 50 ms per pass, and loading that
                    // took 1500 ms gives 1 ms.
                    if (game.elapsedTime < 1000)
                        game.sleepMs = 50;
                    if (game.elapsedTime >= 1000)
                        game.sleepMs = 1;
                    // phase 1 starts the intro in this same call.
                    game.phase = 1;
                }
                // The publisher logo shows for 15 frames, with the presents logo added from the
                // 10th.
                if (game.phase == 1) {
                    game.publisherLogo.setVisible(true);
                    game.phaseCounter++;
                    if (game.phaseCounter == 10)
                        game.presentsLogo.setVisible(true);
                    if (game.phaseCounter == 15) {
                        game.phaseCounter = 0;
                        game.publisherLogo.setVisible(false);
                        game.presentsLogo.setVisible(false);
                        game.phase = 2;
                    }
                }
                // The promo logo shows on a 128 px square for 15 frames; resetToMenu returns here
                // after each race.
                if (game.phase == 2) {
                    g.setColor(0x21418C);
                    g.fillRect(game.centerX-64,game.centerY-64,128,128);
                    game.promoLogo.setVisible(true);
                    game.phaseCounter++;
                    if (game.phaseCounter == 15) {
                        game.phaseCounter = 0;
                        game.promoLogo.setVisible(false);
                        game.phase = 3;
                    }
                }
                // Only the publisher and presents logos are taken out; the promo logo stays in the
                // layer list, hidden.
                if (game.phase == 3) {
                    if (game.publisherLogo != null)
                        game.layers.remove(game.publisherLogo);
                    if (game.presentsLogo != null)
                        game.layers.remove(game.presentsLogo);
                    game.phase = 4;
                }
                // phase stays at 4, which the state 2 branch below needs before play can start.
                if (game.phase == 4) {
                    game.state = 1;
                }
            }
            
            if (game.state == 1) {
                drawMenu(g);
            }
            
            // Play Game sets state 2; on phase 4 the background is hidden and phase 1000 hands the
            // loop to race frames.
            if (game.state == 2) {
                if (game.phase == 4) {
                    hideBackground();
                    game.phase = 1000;
                }
            }
            
            if (game.state == 3) {
                drawHowToPlay(g);
            }
            
            if (game.state == 4) {
                drawCredits(g);
            }
            
            if (game.state == 5) {
                drawHelp(g);
            }
            
            // During the intro, the layers are painted here, after the intro fills above, because
            // the paint call at the top runs only once state is above 0.
            if (game.phase > 0 && game.phase < 100) {
                game.layers.setViewWindow(game.centerX-88,game.centerY-88,176,176);
                if (game.state == 0)
                    game.layers.paint(g,game.centerX-88,game.centerY-88);
            }
            
            if (game.phase >= 100 && game.phase <= 102)
                g.drawString("Loading ...",10,10,g.TOP | g.LEFT);
            
            flushGraphics();
        }

        /**
         * Stores the game action of each key delivered here. Key code -8 sets resultTimer to 200,
         * which the next race frame acts on by calling resetToMenu, whatever the race state.
         */
        public void keyPressed(int code) {
            game.gameAction = this.getGameAction(code); 
            
            if (code == -8) {
                game.resultTimer = 200;
            }
        }

        /**
         * Polls keys after each race frame; movement applies only in gameState 70, and the bike
         * choice only in gameState 10.
         */
        private void handleGameInput() {
            int keyState = getKeyStates();
            
            if ((keyState & FIRE_PRESSED) != 0) {                    
                // resultTimer rests at 20 after a time out or a win, and FIRE there sets 200, so
                // the next frame returns to the menu.
                if (game.resultTimer == 20) {
                    game.resultTimer = 200;
                }
                if (game.gameState == 10) {
                    // FIRE on the choose screen jumps to 51, past 11..50; runGameFrame then counts
                    // on to 70 while the ready signs show.
                    if (game.moveDelay == 8) {
                        game.gameState = 51;
                    }
                }
            }
                
            if ((keyState & LEFT_PRESSED) != 0) {   
                if (game.gameState == 70) {
                    game.moto.setFrame(0);
                    // Horizontal steps of 2 px are taken only while the reference x is inside the
                    // edges of the 176 px square.
                    if (game.moto.getRefPixelX() > game.centerX-88) {
                        game.moto.move(-2,0);
                    }
                }
            }       
            else if ((keyState & RIGHT_PRESSED) != 0) {   
                if (game.gameState == 70) {
                    game.moto.setFrame(2);
                    if (game.moto.getRefPixelX() < game.centerX+88) {
                        game.moto.move(2,0);
                    }
                }
            }
            else  
                game.moto.setFrame(1);
                      
            if ((keyState & UP_PRESSED) != 0) {   
                if (game.gameState == 70) {
                    // Vertical movement stays between centerY+40 and the start row at centerY+72.
                    if (game.moto.getRefPixelY() > game.centerY+40) {
                        game.moto.move(0,-2);
                    }
                }
                if (game.gameState == 10) {
                    // Each step moves the highlight bar by 30 px and keeps motoType within 1..4.
                    if (game.motoType > 1) {
                        if (game.moveDelay == 8) {
                            game.moveDelay = 0;
                            game.motoType--;
                            game.bar.move(0,-30);
                        }
                    }
                }
            }
            else if ((keyState & DOWN_PRESSED) != 0) { 
                if (game.gameState == 70) {
                    if (game.moto.getRefPixelY() < game.centerY+72) {
                        game.moto.move(0,2);
                    }
                }
                if (game.gameState == 10) {
                    if (game.motoType < 4) {
                        if (game.moveDelay == 8) {
                            game.moveDelay = 0;
                            game.motoType++;
                            game.bar.move(0,30);
                        }
                    }
                }
            }
            
            // Capped at 8, the value that both selection and FIRE wait for.
            if (game.moveDelay < 8)
                game.moveDelay++;
        }

        /**
         * Applies crashes and time bonuses once per race frame. Pixel-level collidesWith counts
         * only visible sprites, so hidden cars, roadside buildings and track images never
         * register.
         */
        void checkCollisions() {
            if (game.getMoto().collidesWith(game.gasStation,true))
                game.collideTimer = 1;
            if (game.getMoto().collidesWith(game.tireHouse,true))
                game.collideTimer = 1;          
            // Touching the visible road or off-road image, or any car, starts a crash only when no
            // crash is running.
            if (game.getMoto().collidesWith(game.road,true)) {
                if (game.crashFlag == 0)
                    game.crashFlag = 1;
            }              
            if (game.getMoto().collidesWith(game.offRoadTrack,true)) {
                if (game.crashFlag == 0)
                    game.crashFlag = 1;
            }              
            if (game.getMoto().collidesWith(game.car1,true)) {
                if (game.crashFlag == 0)
                    game.crashFlag = 1;
            }              
            if (game.getMoto().collidesWith(game.car2,true)) {
                if (game.crashFlag == 0)
                    game.crashFlag = 1;
            }              
            if (game.getMoto().collidesWith(game.car3,true)) {
                if (game.crashFlag == 0)
                    game.crashFlag = 1;
            }              
            // Each crash costs one time unit and plays the hit sound once, whatever else is
            // touched during the cooldown.
            if (game.crashFlag == 1) {
                if (game.soundState == 2 && game.hitMusic != null) {
                    try {
                        game.hitMusic.start(); 
                    } 
                    catch (MediaException e) {}
                }
                if (game.timeLeft > 0)
                    game.timeLeft--;
            }
            
            // Example: crashFlag goes 1 to 2 on the crash frame, then the moto is hidden at 3, 6
            // and 9 and shown on the others, and at 10 it is reset to 0 and shown.
            if (game.crashFlag > 0) {
                game.crashFlag++;
                if (game.crashFlag%3 == 0)
                    game.moto.setVisible(false);
                else
                    game.moto.setVisible(true);
            }
            if (game.crashFlag == 10)  {
                game.crashFlag = 0;
                game.moto.setVisible(true);
            }
            
            showTime();
            
            // A fresh touch sets 1 and this raises it to 2 in the same frame, which pays the bonus
            // at once.
            if (game.collideTimer > 0 && game.collideTimer < 5)    
                game.collideTimer++;
            
            if (game.collideTimer == 2) {
                if (game.soundState == 2 && game.bonusMusic != null) {
                    try {
                        game.bonusMusic.start(); 
                    } 
                    catch (MediaException e) {}
                }
                // Example: timeLeft 95 becomes 97, while at 96 or more no time is added.
                if (game.timeLeft < 96)   
                    game.timeLeft += 2;
            }
        }

        /**
         * Advances tick and shows the road or an off-road track for the current lane, animating
         * the marks once per framePeriod frames; off-road lanes also push the moto sideways and
         * shift the city.
         */
        void updateLaneChange() {
            game.tick++;
            
            if (game.lane == 0) {
                game.offRoadTrack.setVisible(false);
                game.offRoadMark.setVisible(false);
                game.road.setVisible(true);
                game.trackMark.setVisible(true);
                // tick cycles 1..framePeriod. The track marks advance one frame per cycle, so a
                // smaller framePeriod scrolls faster. A tick already past a period lowered at a
                // checkpoint also ends the cycle.
                if (game.tick >= game.framePeriod) {
                    game.trackMark.nextFrame();
                    game.tick = 1;
                }
            }

            // Lanes 1 and 2 are off-road. Lane 2 uses TRANS_MIRROR to flip the lane 1 track, and
            // each pushes the moto sideways by 1 px a frame.
            if (game.gasTimer == 0 && game.tireTimer == 0 && game.lane == 1) {
                game.road.setVisible(false);
                game.trackMark.setVisible(false);
                game.offRoadTrack.setVisible(true);
                game.offRoadMark.setVisible(true);
                game.offRoadTrack.setTransform(Sprite.TRANS_NONE);
                game.offRoadMark.setTransform(Sprite.TRANS_NONE);
                game.offRoadMark.setRefPixelPosition(game.centerX-15,game.centerY+35);

                if (game.moto.getRefPixelX() < game.centerX+88)
                    game.moto.move(1,0);

                if (game.tick >= game.framePeriod) {
                    game.offRoadMark.nextFrame();
                    game.tick = 1;
                }

                // sideTimer starts at 1 with the race and only advances on off-road lanes; every
                // 19 frames there, the city moves 1 px the same way as the moto drift, up to 12 px
                // from center.
                if (game.sideTimer > 0)
                    game.sideTimer++;
                if (game.sideTimer == 20) {
                    if (game.city.getRefPixelX() < game.centerX+12)
                        game.city.move(1,0);
                    game.sideTimer = 1;
                }
            }

            if (game.gasTimer == 0 && game.tireTimer == 0 && game.lane == 2) {
                game.road.setVisible(false);
                game.trackMark.setVisible(false);
                game.offRoadTrack.setVisible(true);
                game.offRoadMark.setVisible(true);
                game.offRoadTrack.setTransform(Sprite.TRANS_MIRROR);
                game.offRoadMark.setTransform(Sprite.TRANS_MIRROR);
                game.offRoadMark.setRefPixelPosition(game.centerX+15,game.centerY+35);

                if (game.moto.getRefPixelX() > game.centerX-88)
                    game.moto.move(-1,0);

                if (game.tick >= game.framePeriod) {
                    game.offRoadMark.nextFrame();
                    game.tick = 1;
                }

                if (game.sideTimer > 0)
                    game.sideTimer++;
                if (game.sideTimer == 20) {
                    if (game.city.getRefPixelX() > game.centerX-12)
                        game.city.move(-1,0);
                    game.sideTimer = 1;
                }
            }
        }

        /**
         * Rebuilds the moto from the chosen bike's image and sets lapsLeft from motoType: 4, 6, 9
         * or 12.
         */
        void createMoto() {
            if (game.moto !=null)
                game.layers.remove(game.moto);
            try {
                switch (game.motoType) {
                    case 1: game.moto = new Sprite(Image.createImage("/moto1.png"),14,25); game.lapsLeft = 4; break;
                    case 2: game.moto = new Sprite(Image.createImage("/moto2.png"),14,25); game.lapsLeft = 6; break;
                    case 3: game.moto = new Sprite(Image.createImage("/moto3.png"),14,25); game.lapsLeft = 9; break;
                    case 4: game.moto = new Sprite(Image.createImage("/moto4.png"),14,25); game.lapsLeft = 12; break;
                }
                game.moto.defineReferencePixel(game.moto.getWidth()/2,game.moto.getHeight()/2);
                game.moto.setRefPixelPosition(game.centerX,game.centerY+72);
                game.moto.setFrame(1);
            } 
            catch (IOException ex) {
            }
            // Inserted at index 0, so the new moto draws above every other layer, the signs and
            // counters included.
            game.layers.insert(game.moto,0);
        }

        /**
         * Draws and updates one race frame: the state machine for choice and countdown, spawns,
         * roadside buildings, the three cars, the race clock, time and fuel countdowns, lap ends
         * and the result. It paints the layers last, so sprite changes made in this frame show at
         * once.
         */
        private void runGameFrame(Graphics g) {
            // A sky band 68 px high and a road area from centerY-19 down 107 px fill the play
            // square behind the sprites.
            g.setColor(0x202025);
            g.fillRect(0,0,getWidth(),getHeight());    
            g.setColor(0x41C9F6);
            g.fillRect(game.centerX-88,game.centerY-88,176,68);   
            g.setColor(0x71707E);
            g.fillRect(game.centerX-88,game.centerY-19,176,107);
            
            // gameState 0 resets the race and shows the choose screen; it then moves to 1 so this
            // runs only once per race.
            if (game.gameState == 0)  {
                game.moto.setVisible(false);
                game.city.setVisible(false);
                game.labelSign.setVisible(false);
                game.readySign.setVisible(false);
                game.startSign.setVisible(false);
                game.clockLayer.setVisible(false);
                game.timeLayer.setVisible(false);
                game.fuelLayer.setVisible(false);
                game.lapsLeftLayer.setVisible(false);
                game.bar.setVisible(false);
                game.bar.setRefPixelPosition(game.centerX,game.centerY-57);
                game.moto.setRefPixelPosition(game.centerX,game.centerY+72);
                game.chooseSign.setVisible(true);
                game.motoType = 1;
                game.moveDelay = 0;
                game.gameState = 1;
                game.hours = 0;
                game.minutes = 0;
                game.seconds = 0;
                showClock();
                game.timeLeft = 60;
                showTime();
                game.countdownTimer = 0;
                game.fuel = 50;
                game.finishTimer = 0;
                showFuel();
                game.resultTimer = 0;
                game.spawnTimer = 0;
                game.collideTimer = 0;
                game.framePeriod = 5;
            }
            
            if (game.gameState == 9)
                game.bar.setVisible(true);
            
            // Until gameState 11 the whole square is gray, behind the choose sign and bar.
            if (game.gameState < 11) {
                g.setColor(0x71707E);
                g.fillRect(game.centerX-88,game.centerY-88,176,176);
            }    
            
            // 1 to 10 steps on its own and then waits for FIRE, and 51 to 70 steps on its own
            // while the ready and start signs show.
            if (game.gameState > 0 && game.gameState < 10)
                game.gameState++;
            if (game.gameState > 50 && game.gameState < 70)
                game.gameState++;
            
            // Reached one frame after FIRE: the chosen bike is built and the track, signs and
            // counters are shown.
            if (game.gameState == 52) {
                if (game.soundState == 2 && game.gameMusic != null) {
                    try {
                        game.gameMusic.start(); 
                    } 
                    catch (MediaException e) {}
                }
                createMoto();
                game.bar.setVisible(false);
                game.chooseSign.setVisible(false);
                game.moto.setVisible(true);
                game.city.setVisible(true);
                game.road.setVisible(true);
                game.trackMark.setVisible(true);
                game.readySign.setVisible(true);
                game.labelSign.setVisible(true);
                game.startSign.setVisible(true);
                game.clockLayer.setVisible(true);
                game.timeLayer.setVisible(true);
                game.fuelLayer.setVisible(true);
                game.lapsLeftLayer.setVisible(true);
                showLapsLeft();
            }
            // The race timers start at 1 here, and tick > 0 below begins lane, collision and clock
            // updates in this same frame.
            if (game.gameState == 69) {
                game.tick = 1;
                game.spawnTimer = 1;
                game.sideTimer = 1;
                game.countdownTimer = 1;
                game.finishTimer = 1;
                game.readySign.setVisible(false);
                game.startSign.setVisible(false);
            }
            
            if (game.spawnTimer > 0)
                game.spawnTimer++;

            // roll 0 starts a gas station and roll 5 a tire house, each only on the road lane and
            // when none is running. A car wave starts only if carTimer is still 0, and the lane
            // changes only when no building is showing.
            if (game.spawnTimer == 25) {
                game.roll = game.rnd.nextInt(10);
                if (game.roll == 0 && game.gasTimer == 0)    
                    if (game.lane == 0)
                        game.gasTimer = 1;
                if (game.roll == 5 && game.tireTimer == 0)    
                    if (game.lane == 0)
                        game.tireTimer = 1;
                if (game.carTimer == 0)
                    game.carTimer = 1;      
                if (game.gasTimer == 0 && game.tireTimer == 0)
                    game.lane = game.rnd.nextInt(3);
                game.spawnTimer = 1;
            }

            // Example with framePeriod 5: the gas station shows frame 0 at 2, frames 1 to 4 at 10,
            // 15, 20 and 25, hides at 30 and is free again at 35.
            if (game.gasTimer > 0) {
                game.gasTimer++;
                if (game.gasTimer == 2) {
                    game.gasStation.setVisible(true);
                    game.gasStation.setFrame(0);
                }
                else if (game.gasTimer == game.framePeriod*2)
                    game.gasStation.setFrame(1);
                else if (game.gasTimer == game.framePeriod*3)
                    game.gasStation.setFrame(2);
                else if (game.gasTimer == game.framePeriod*4)
                    game.gasStation.setFrame(3);
                else if (game.gasTimer == game.framePeriod*5)
                    game.gasStation.setFrame(4);
                else if (game.gasTimer == game.framePeriod*6)
                    game.gasStation.setVisible(false);
                else if (game.gasTimer == game.framePeriod*7)
                    game.gasTimer = 0;
            }

            // Example with framePeriod 5: the tire house shows frame 0 at 2, frames 1 to 3 at 10,
            // 15 and 20, hides at 25 and is free again at 30.
            if (game.tireTimer > 0) {
                game.tireTimer++;
                if (game.tireTimer == 2) {
                    game.tireHouse.setVisible(true);
                    game.tireHouse.setFrame(0);
                }
                else if (game.tireTimer == game.framePeriod*2)
                    game.tireHouse.setFrame(1);
                else if (game.tireTimer == game.framePeriod*3)
                    game.tireHouse.setFrame(2);
                else if (game.tireTimer == game.framePeriod*4)
                    game.tireHouse.setFrame(3);
                else if (game.tireTimer == game.framePeriod*5)
                    game.tireHouse.setVisible(false);
                else if (game.tireTimer == game.framePeriod*6)
                    game.tireTimer = 0;
            }

            // Each car starts at the screen center and moves 4 px down every framePeriod frames;
            // from centerY to past centerY+100 takes 25 steps, which is 125 frames at framePeriod
            // 5.
            if (game.carTimer > 0) {
                game.carTimer++;
                if (game.carTimer == 2) {
                    game.car1.setRefPixelPosition(game.centerX,game.centerY);
                    game.car1.setVisible(true);
                    game.car1.setFrame(0);
                    // Parked cars hold -100, and only 0 lets the car ahead start them, so car2 and
                    // car3 are cleared here for the new wave.
                    game.car2Timer = 0;
                    game.car3Timer = 0;
                }
                if (game.carTimer%(game.framePeriod) == 0) {
                    game.car1.move(0,4);
                    
                    // A random sideways step is undone when it ends on an opaque pixel of the
                    // visible track image, which keeps cars off that image.
                    game.carMove = game.rnd.nextInt(3);
                    if (game.carMove == 1) {                                    
                        game.car1.move(-6,0);                                    
                        if (game.getCar1().collidesWith(game.road,true))     
                            game.car1.move(6,0);
                        if (game.getCar1().collidesWith(game.offRoadTrack,true))   
                            game.car1.move(6,0);                                       
                    }
                    if (game.carMove == 2) {                                    
                        game.car1.move(6,0);                                    
                        if (game.getCar1().collidesWith(game.road,true))     
                            game.car1.move(-6,0);
                        if (game.getCar1().collidesWith(game.offRoadTrack,true))   
                            game.car1.move(-6,0);                                       
                    }
                }
                // Frames 1 and 2 take over once the car passes 15 and 30 px below center.
                if (game.car1.getRefPixelY() > game.centerY+15)
                    game.car1.setFrame(1);
                if (game.car1.getRefPixelY() > game.centerY+30)
                    game.car1.setFrame(2);
                // Past centerY+50 the car starts car2, so the three cars follow each other down.
                if (game.car1.getRefPixelY() > game.centerY+50)
                    if (game.car2Timer == 0)
                        game.car2Timer = 1;
                // Past centerY+100 car1 parks at -100 and waits for car3 to restart it.
                if (game.car1.getRefPixelY() > game.centerY+100)
                    game.carTimer = -100;
            }

            if (game.car2Timer > 0) {
                game.car2Timer++;
                if (game.car2Timer == 2) {
                    game.car2.setRefPixelPosition(game.centerX,game.centerY);
                    game.car2.setVisible(true);
                    game.car2.setFrame(0);
                }
                // car2 steps 4 px sideways, where car1 steps 6 and car3 steps 5.
                if (game.car2Timer%game.framePeriod == 0) {
                    game.car2.move(0,4);
                    
                    game.carMove = game.rnd.nextInt(3);
                    if (game.carMove == 1) {                                    
                        game.car2.move(-4,0);                                    
                        if (game.getCar2().collidesWith(game.road,true))     
                            game.car2.move(4,0);
                        if (game.getCar2().collidesWith(game.offRoadTrack,true))   
                            game.car2.move(4,0);                                       
                    }
                    if (game.carMove == 2) {                                    
                        game.car2.move(4,0);                                    
                        if (game.getCar2().collidesWith(game.road,true))     
                            game.car2.move(-4,0);
                        if (game.getCar2().collidesWith(game.offRoadTrack,true))   
                            game.car2.move(-4,0);                                       
                    }
                }
                if (game.car2.getRefPixelY() > game.centerY+15)
                    game.car2.setFrame(1);
                if (game.car2.getRefPixelY() > game.centerY+30)
                    game.car2.setFrame(2);
                if (game.car2.getRefPixelY() > game.centerY+50)
                    if (game.car3Timer == 0)
                        game.car3Timer = 1;
                if (game.car2.getRefPixelY() > game.centerY+100)
                    game.car2Timer = -100;
            }

            if (game.car3Timer > 0) {
                game.car3Timer++;
                if (game.car3Timer == 2) {
                    game.car3.setRefPixelPosition(game.centerX,game.centerY);
                    game.car3.setVisible(true);
                    game.car3.setFrame(0);
                }
                if (game.car3Timer%game.framePeriod == 0)  {
                    game.car3.move(0,4);
                    
                    game.carMove = game.rnd.nextInt(3);
                    if (game.carMove == 1) {                                    
                        game.car3.move(-5,0);                                    
                        if (game.getCar3().collidesWith(game.road,true))     
                            game.car3.move(5,0);
                        if (game.getCar3().collidesWith(game.offRoadTrack,true))   
                            game.car3.move(5,0);                                       
                    }
                    if (game.carMove == 2) {                                    
                        game.car3.move(5,0);                                    
                        if (game.getCar3().collidesWith(game.road,true))     
                            game.car3.move(-5,0);
                        if (game.getCar3().collidesWith(game.offRoadTrack,true))   
                            game.car3.move(-5,0);                                       
                    }
                }
                if (game.car3.getRefPixelY() > game.centerY+15)
                    game.car3.setFrame(1);
                if (game.car3.getRefPixelY() > game.centerY+30)
                    game.car3.setFrame(2);
                // When car3 leaves the bottom with car1 parked, car1 restarts, and its start
                // clears the other two, beginning the next wave.
                if (game.car3.getRefPixelY() > game.centerY+100)  {
                    game.car3Timer = -100;
                    if (game.carTimer == -100)
                        game.carTimer = 1;
                }
            }
             
            // Race updates run only while tick > 0, which excludes the choose screen, the
            // countdown and the time after the race ends.
            if (game.tick > 0) {
                updateLaneChange();
                checkCollisions();

                game.seconds++;
                // Example: after 3600 frames the display reads 1 hour, 0 minutes and 0 seconds.
                if (game.seconds == 60) {
                    game.seconds = 0;
                    game.minutes++;
                }
                if (game.minutes == 60) {
                    game.minutes = 0;
                    game.hours++;
                }
                // At 99 hours the hours and minutes wrap to 0, which keeps the display at two
                // digits per field.
                if (game.hours == 99) {
                    game.hours = 0;
                    game.minutes = 0;
                }
                
                showClock();
            }

            if (game.countdownTimer > 0) {
                game.countdownTimer++;
                // The remaining time drops by 1 every 19 frames, independent of crashes. A crash in
                // the same frame may already have taken the last unit, so the drop never goes below
                // 0. The timer stops once timeLeft reaches 0.
                if (game.countdownTimer == 20) {
                    if (game.timeLeft > 0)
                        game.timeLeft--;
                    showTime();
                    game.countdownTimer = 1;
                }
                if (game.timeLeft == 0) {
                    game.countdownTimer = 0;
                }
            }

            // Running out of time sets resultTimer to 1, and the block below raises it to 2 in the
            // same frame, which ends the game.
            if (game.timeLeft == 0) {
                if (game.resultTimer == 0)    
                    game.resultTimer = 1;
            }

            // Fuel drops once every 19 frames; at 0, finishTimer jumps to 100, and the block below
            // starts the sign sequence in the same frame.
            if (game.finishTimer > 0 && game.finishTimer < 100) {
                game.finishTimer++;
                if (game.finishTimer == 20) {
                    game.fuel--;
                    showFuel();
                    game.finishTimer = 1;
                }
                if (game.fuel == 0) {
                    game.finishTimer = 100;
                }
            }
            if (game.finishTimer >= 100) {
                // Above 1 lap left a checkpoint is shown and a new lap begins. At exactly 1 the
                // finish sequence runs. motoType 1 starts at 4, so it has three checkpoints and
                // then the finish.
                if (game.lapsLeft-1 > 0) {
                    updateCheckpointSequence();
                }
                if (game.lapsLeft-1 == 0) {
                    updateFinishSequence();
                }
            }

            // Counts 1 or 5 up to 20 and stops; 200 is above the range and is left alone.
            if (game.resultTimer > 0 && game.resultTimer < 20)
                game.resultTimer++;

            // Only a time out passes through 2: the win path starts at 5, so it skips this
            // game-over setup.
            if (game.resultTimer == 2) {
                if (game.soundState == 2 && game.gameMusic != null) {
                    try {
                        game.gameMusic.start(); 
                    } 
                    catch (MediaException e) {}
                }
                game.gameSign.setVisible(true);
                game.tick = 0;
                game.sideTimer = 0;
                game.countdownTimer = 0;
                game.finishTimer = 0;
                game.spawnTimer = 0;
                game.carTimer = 0;
                game.car1.setVisible(false);
                game.car2Timer = 0;
                game.car2.setVisible(false);
                game.car3Timer = 0;
                game.car3.setVisible(false);
                game.gameState = 100;
            }

            // Either FIRE at 20 or keyPressed sets 200.
            if (game.resultTimer == 200) 
                resetToMenu();
            
            game.layers.paint(g,game.centerX-88,game.centerY-88);
            
            flushGraphics();
        }

        /**
         * This sets the speed for the lap just started, from the bike and the laps left. Lap
         * counts not listed keep the current period, so framePeriod only falls during a race. For
         * example, motoType 4 gives 4 at 11 laps, 3 at 9 and 2 at 7, which makes scrolling and cars
         * faster.
         */
        void updateFrameRate() {
            switch(game.motoType) {
                case 1:
                    if (game.lapsLeft == 1)  {  game.framePeriod = 4;  } 
                    break;
                case 2:
                    if (game.lapsLeft == 2)  {  game.framePeriod = 3;  }
                    if (game.lapsLeft == 4)  {  game.framePeriod = 4;  }
                    break;
                case 3:
                    if (game.lapsLeft == 2)  {  game.framePeriod = 2;  }
                    if (game.lapsLeft == 4)  {  game.framePeriod = 3;  }
                    if (game.lapsLeft == 6)  {  game.framePeriod = 4;  }
                    break;
                case 4:
                    if (game.lapsLeft == 7)  {  game.framePeriod = 2;  }
                    if (game.lapsLeft == 9)  {  game.framePeriod = 3;  }
                    if (game.lapsLeft == 11) {  game.framePeriod = 4;  }
                    break;
            }
        }

        /**
         * Runs once per frame from finishTimer 100 onward. Example with framePeriod 5: the sign
         * shows frame 0 at 102, frames 1 to 4 at 110, 115, 120 and 125, and the next lap starts at
         * 130. Spawning stops and the lane returns to the road while it plays.
         */
        void updateCheckpointSequence() {
            game.finishTimer++;
            if (game.finishTimer == 102) {
                game.checkSign.setVisible(true);
                game.checkSign.setFrame(0);
                game.spawnTimer = 0;
                game.lane = 0;
            }
            else if (game.finishTimer == 100+(game.framePeriod*2))
                game.checkSign.setFrame(1);
            else if (game.finishTimer == 100+(game.framePeriod*3))
                game.checkSign.setFrame(2);
            else if (game.finishTimer == 100+(game.framePeriod*4))
                game.checkSign.setFrame(3);
            else if (game.finishTimer == 100+(game.framePeriod*5))
                game.checkSign.setFrame(4);
            else if (game.finishTimer == 100+(game.framePeriod*6)) {
                if (game.soundState == 2 && game.checkMusic != null) {
                    try {
                        game.checkMusic.start(); 
                    } 
                    catch (MediaException e) {}
                }
                game.checkSign.setVisible(false);
                // The new lap gets full time and fuel again, and finishTimer 1 restarts the fuel
                // countdown.
                game.timeLeft = 60;
                showTime();
                game.fuel = 50;
                showFuel();
                game.finishTimer = 1;
                // lapsLeft is lowered before updateFrameRate because the rates are keyed on the
                // number of laps now left.
                game.lapsLeft--;
                updateFrameRate();
                showLapsLeft();
                game.spawnTimer = 1;
            }
        }

        /**
         * Plays the finish sign with the same timing as a checkpoint, then ends the race: lapsLeft
         * reaches 0, the timers and cars stop, gameState 100 ends race control, and resultTimer 5
         * counts to 20 with the win sign shown.
         */
        void updateFinishSequence() {
            game.finishTimer++;
            if (game.finishTimer == 102) {
                game.finishSign.setVisible(true);
                game.finishSign.setFrame(0);
                game.spawnTimer = 0;
                game.lane = 0;
            }
            else if (game.finishTimer == 100+(game.framePeriod*2))
                game.finishSign.setFrame(1);
            else if (game.finishTimer == 100+(game.framePeriod*3))
                game.finishSign.setFrame(2);
            else if (game.finishTimer == 100+(game.framePeriod*4))
                game.finishSign.setFrame(3);
            else if (game.finishTimer == 100+(game.framePeriod*5))
                game.finishSign.setFrame(4);
            else if (game.finishTimer == 100+(game.framePeriod*6)) {
                if (game.soundState == 2 && game.gameMusic != null) {
                    try {
                        game.gameMusic.start(); 
                    } 
                    catch (MediaException e) {}
                }
                game.lapsLeft--;
                showLapsLeft();
                game.tick = 0;
                game.sideTimer = 0;
                game.countdownTimer = 0;
                game.finishTimer = 0;
                game.carTimer = 0;
                game.car1.setVisible(false);
                game.car2Timer = 0;
                game.car2.setVisible(false);
                game.car3Timer = 0;
                game.car3.setVisible(false);
                game.gameState = 100;    
                game.resultTimer = 5;
                game.winSign.setVisible(true);
            }
        }

        /**
         * Writes lapsLeft as two digits, tens into cell 0 and ones into cell 1. A TiledLayer cell
         * of 0 stays empty, so digit 0 is written as tile 10 and digits 1 to 9 as their own index.
         * For example, 12 gives tiles 1 and 2, and 9 gives 10 and 9.
         */
        void showLapsLeft() {
            int l1,l2;
            l1 = game.lapsLeft/10;
            if (l1 == 0)
                l1 = 10;
            l2 = game.lapsLeft%10;
            if (l2 == 0)
                l2 = 10;
            game.lapsLeftLayer.setCell(0,0,l1);
            game.lapsLeftLayer.setCell(1,0,l2);
        }

        /**
         * Same two-digit mapping as showLapsLeft; fuel 50 gives tiles 5 and 10.
         */
        void showFuel() {
            int l1,l2;
            l1 = game.fuel/10;
            if (l1 == 0)
                l1 = 10;
            l2 = game.fuel%10;
            if (l2 == 0)
                l2 = 10;
            game.fuelLayer.setCell(0,0,l1);
            game.fuelLayer.setCell(1,0,l2);
        }

        /**
         * Same two-digit mapping for timeLeft, whose bonus cap keeps it at most 97 so two cells
         * are enough.
         */
        void showTime() {
            int l1,l2;
            l1 = game.timeLeft/10;
            if (l1 == 0)
                l1 = 10;
            l2 = game.timeLeft%10;
            if (l2 == 0)
                l2 = 10;
            game.timeLayer.setCell(0,0,l1);
            game.timeLayer.setCell(1,0,l2);
        }

        /**
         * Writes hours into cells 0 and 1, minutes into 3 and 4 and seconds into 6 and 7, each
         * with the tile 10 rule for digit 0; cells 2 and 5 stay as createCounters set them.
         */
        void showClock() {
            int l1,l2;
            l1 = game.seconds/10;
            if (l1 == 0)
                l1 = 10;
            l2 = game.seconds%10;
            if (l2 == 0)
                l2 = 10;
            game.clockLayer.setCell(6,0,l1);
            game.clockLayer.setCell(7,0,l2);
            
            l1 = game.minutes/10;
            if (l1 == 0)
                l1 = 10;
            l2 = game.minutes%10;
            if (l2 == 0)
                l2 = 10;
            game.clockLayer.setCell(3,0,l1);
            game.clockLayer.setCell(4,0,l2);
            
            l1 = game.hours/10;
            if (l1 == 0)
                l1 = 10;
            l2 = game.hours%10;
            if (l2 == 0)
                l2 = 10;
            game.clockLayer.setCell(0,0,l1);
            game.clockLayer.setCell(1,0,l2);
        }

        /**
         * Builds the four counters from the same 6 by 7 number tiles. Every cell starts at tile 10
         * except clock cells 2 and 5, which are 0 and stay empty. The clock and time sit at the
         * left edge, and fuel and laps at the right, 12 px wide each.
         */
        void createCounters()  throws IOException {
            game.clockLayer = new TiledLayer(8, 1, Image.createImage("/number.png"), 6, 7);
            for(int j=0; j<8; j++)
                game.clockLayer.setCell(j, 0, 10);
            game.clockLayer.setCell(2, 0, 0);
            game.clockLayer.setCell(5, 0, 0);
            game.clockLayer.setPosition(game.centerX-87,game.centerY-5);

            game.timeLayer = new TiledLayer(2, 1, Image.createImage("/number.png"), 6, 7);
            for(int j=0; j<2; j++)
                game.timeLayer.setCell(j, 0, 10);
            game.timeLayer.setPosition(game.centerX-87,game.centerY+15);

            game.fuelLayer = new TiledLayer(2, 1, Image.createImage("/number.png"), 6, 7);
            for(int j=0; j<2; j++)
                game.fuelLayer.setCell(j, 0, 10);
            game.fuelLayer.setPosition(game.centerX+74,game.centerY-5);

            game.lapsLeftLayer = new TiledLayer(2, 1, Image.createImage("/number.png"), 6, 7);
            for(int j=0; j<2; j++)
                game.lapsLeftLayer.setCell(j, 0, 10);
            game.lapsLeftLayer.setPosition(game.centerX+74,game.centerY+15);
        }

        /**
         * Builds an 8 by 8 grid of 22 px tiles, 176 px square, matching the play square, with tile
         * 1 in every cell, so it covers each layer below it until hideBackground hides it.
         */
        void createBackground() throws IOException {
            game.background = new TiledLayer(8, 8, Image.createImage("/tile.png"), 22, 22);
            
            int rc[] = {
                1, 1, 1, 1, 1, 1, 1, 1, 
                1, 1, 1, 1, 1, 1, 1, 1, 
                1, 1, 1, 1, 1, 1, 1, 1, 
                1, 1, 1, 1, 1, 1, 1, 1, 
                1, 1, 1, 1, 1, 1, 1, 1, 
                1, 1, 1, 1, 1, 1, 1, 1, 
                1, 1, 1, 1, 1, 1, 1, 1, 
                1, 1, 1, 1, 1, 1, 1, 1, 
            };
            for (int i = 0; i < rc.length; i++) {
                int rcX = i % 8;
                // (i - rcX) / 8 equals i / 8; for example, i = 13 gives column 5, row 1.
                int rcY = (i - rcX) / 8;
                game.background.setCell(rcX, rcY, rc[i]);
            }
            game.background.setPosition(game.centerX-88,game.centerY-88);
        }
    }
}
