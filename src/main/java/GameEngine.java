import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Contains the actual game engine. Synchronizes the game.
 */
public class GameEngine implements Runnable {
    /**
     * Recomputed every tick from the alien count and level. It is both the step passed to move()
     * and the divisor that spaces out alien moves.
     */
    private int scrollSpeed;
    private GameCanvas gameCanvas;
    private HighScores scoreStore;
    private ImageBank assets;
    private SpriteGroup sprites;

    // Spaceship
    private Sprite ship;

    // The alien formation.
    private SpriteGroup aliens;

    private SpriteGroup playerShots;
    private SpriteGroup enemyShots;
    private SpriteGroup explosions;
    /**
     * Zero while the ship is alive. It counts loop ticks after the ship group empties, and
     * isDying() reports true while it is non-zero.
     */
    private int deathTicks;
    private static Random random;

    // The UFO currently in use.
    private Sprite currentUfo;
    private Sprite[] ufos;
    private int ufoLevel;

    // Time of the last handled key event
    private long lastKeyTime;

    // Did the user pause the game?
    private boolean paused = true;

    /**
     * Default constructor. Needs to get the canvas.
     * @param canvas GameCanvas the game is drawn on.
     * @exception IOException if the sprites cannot be created.
     * @exception RecordStoreException if there was a record store error
     * while trying to read high scores.
     */
    public GameEngine(GameCanvas canvas) throws IOException, RecordStoreException {
        this.gameCanvas = canvas;
        this.gameCanvas.setGame(this);
        this.scoreStore = HighScores.getInstance();
        // The field is static, so randomRange() works only after at least one engine has been
        // constructed. Each new engine replaces the shared generator.
        this.random = new Random();
        this.assets = ImageBank.getInstance();
        // createSprites() resets the score store, so constructing an engine always starts a fresh
        // game.
        createSprites();
    }

    /**
     * Creates the sprites. Call whenever starting a new game.
     * Initializes several containers - ship, sprites etc.
     * @exception IOException if the sprites cannot be created.
     */
    public void createSprites() throws IOException {

        // Resets the score store.
        this.scoreStore.reset();

        // Creates the spaceship
        this.ship =
            new Sprite(this.gameCanvas.getWidth() / 2 - 8,
                       this.gameCanvas.getHeight() - 16,
                       new Image[] {this.assets.getMiscImages()[1]});

        // Sprites contains the ship.
        this.sprites = new SpriteGroup();
        this.sprites.addElement(this.ship);

        // Creates the first set of aliens
        createAliens();

        this.ufos = new Sprite[3];
        // i walks the image pairs 0, 2, 4 and t the UFO slots 0 to 2. For example, ufos[1]
        // animates images 2 and 3.
        for (int i = 0, t = 0; i < 6; i += 2, t++) {
            this.ufos[t] =
                new Sprite(0, 500,
                           new Image[] {this.assets.getUfoImages()[i],
                                        this.assets.getUfoImages()[i + 1]});
        }
        // Every UFO starts parked at y 500, which the loop treats as "not on screen".
        this.currentUfo = this.ufos[0];

        // Explosions. They don't move.
        this.explosions = new SpriteGroup();
        this.explosions.setSpeedX(0);
        this.explosions.setSpeedY(0);
        this.explosions.setBottomLimit(this.gameCanvas.getHeight());

        // Player's shots. Always go up.
        this.playerShots = new SpriteGroup();
        // Negative, so shots move upward by 4 pixels per move.
        this.playerShots.setSpeedY(-4);
        this.playerShots.setBottomLimit(this.gameCanvas.getHeight());

        // Alien shots. Always go down.
        this.enemyShots = new SpriteGroup();
        this.enemyShots.setSpeedY(3);
        this.enemyShots.setBottomLimit(this.gameCanvas.getHeight());

        // Gives the GUI a bit of time to get going.
        try {
            Thread.sleep(300);
        } catch (Exception e) {}
    }

    /**
     * Creates the aliens. Call in <CODE>createSprites()</CODE>, once per
     * every level (completed set of aliens).
     * @exception IOException if the sprites cannot be created.
     */
    public void createAliens() throws IOException {
        // Four rows of five aliens
        this.aliens = new SpriteGroup();
        this.aliens.setSpeedX(2);
        this.aliens.setSpeedY(5);

        this.aliens.setLeftLimit(0);
        this.aliens.setRightLimit(this.gameCanvas.getWidth());
        this.aliens.setBottomLimit(this.gameCanvas.getHeight());
        // i steps 0, 2, 4, 6 to give four rows at y 33, 49, 65 and 81, and each row uses image
        // pair i and i+1. Column x runs 1, 16, 31, 46, 61.
        for (int i = 0; i < 8; i += 2)
            for (int t = 0; t < 5; t++) {
                this.aliens.addElement(new Sprite(t * 15 + 1, i * 8 + 33,
                                                  new Image[] {this.assets.getShipImages()[i],
                                                                                              this.assets.getShipImages()[i + 1]}));
            }
    }


    /**
     * @return The aliens. A SpriteGroup.
     */
    public SpriteGroup getAliens() {
        return this.aliens;
    }

    /**
     * @return The player's bullets shooting at enemy (up).
     */
    public SpriteGroup getPlayerShots() {
        return this.playerShots;
    }

    /**
     * @return The enemy's bullets shooting at player (down).
     */
    public SpriteGroup getEnemyShots() {
        return this.enemyShots;
    }

    /**
     * @return The explosions of shot UFOs.
     */
    public SpriteGroup getExplosions() {
        return this.explosions;
    }

    /**
     * @return The player's spaceship.
     */
    public Sprite getShip() {
        return this.ship;
    }

    /**
     * @return The "UFO" - when it is on the screen, else sits at 0,500.
     */
    public Sprite getCurrentUfo() {
        return this.currentUfo;
    }

    /**
     * @return The high score store.
     */
    public HighScores getScoreStore() {
        return this.scoreStore;
    }

    /** Starts the main loop of the game. */
    public void startLoop() {
        (new Thread(this)).start();
    }


    /** Pauses the game. */
    public void pauseGame() {
        this.paused = true;
    }


    /**
     * Checks if the game is currently paused.
     * @return <B>true</B> if the game is paused; else <B>false</B>.
     */
    public boolean isPaused() {
        return this.paused;
    }


    /**
     * Randomizes an integer using java.util.Random.
     * Half-inclusive - i.e. range is numbers (min) to (max - 1).
     * @return The randomized integer, will be in range min to (max - 1)
     * @param min The minimum. Result will be ge min (>= min).
     * @param max The maximum. Result will be lt max (< max).
     * @exception IllegalArgumentException if max LE min.
     */
    public static int randomRange(int min, int max) {
        if (max <= min)
            throw new IllegalArgumentException("Max not bigger than min");

        // The unsigned shift clears the sign bit, so the remainder is never negative. For example,
        // randomRange(0, 200) yields 0 to 199.
        return ((random.nextInt() >>> 1) % (max - min)) + min;
    }

    /**
     * The main animation loop is here, it runs the game. Paints it, too.
     */
    public void run() {
        // Counts loop iterations so that aliens move only on every (1 + scrollSpeed)th tick.
        int tick = 0;

        // The loop runs until pauseGame() or gameOver() clears this flag again. A later
        // startLoop() then needs a new thread.
        this.paused = false;
        while (!this.paused) {
            // State updates happen while holding the engine's lock. The repaint request is issued
            // between the two locked sections.
            synchronized (this) {

                try {
                    // About 50 ms per tick, so 20 ticks is roughly one second.
                    Thread.sleep(50);
                } catch (Exception e) {}

                // Calculate scroll speed
                this.scrollSpeed =
                    (this.aliens.size() * 3 / 4) - this.scoreStore.getLevel();

                // Never below zero.
                if (this.scrollSpeed < 0)
                    this.scrollSpeed = 0;

                // Move stuff that needs moving
                if (tick++ % (1 + this.scrollSpeed) == 0) {
                    try {
                        // Failures while moving are ignored so that one bad tick does not end the
                        // loop.
                        this.aliens.move(this.enemyShots, this.scrollSpeed);
                    } catch (IOException e) {} catch (RecordStoreException e) {}
                }

                // Move the UFO.
                if (this.currentUfo.getY() == 500 &&
                    randomRange(0, 200) < 5) {
                    chooseUfoType();
                    // y 14 marks an active UFO, and the checks below rely on that exact value.
                    this.currentUfo.setPosition(0, 14);
                }

                if (this.currentUfo.getY() == 14) {
                    // The alien spaceship "moves" from L to R
                    this.currentUfo.setPosition(this.currentUfo.getX()
                                                + (1 * this.ufoLevel), 14);

                    this.currentUfo.nextFrame();
                    // Firing chance per tick is 3, 6 or 9 in 200, depending on the type.
                    if (randomRange(0, 200) < (3 * this.ufoLevel))
                        this.enemyShots.addElement(new Sprite(this.currentUfo.getX(),
                                                              this.currentUfo.getY(),
                                                              2, 6, ImageBank.GREEN));

                    // Leaving past the right edge parks it again without scoring.
                    if (this.currentUfo.getX() > this.gameCanvas.getWidth())
                        this.currentUfo.setPosition(0, 500);

                    // UFO has been hit, explodes
                    if (this.playerShots.findCollision(this.currentUfo) != null) {
                        // Passing the explosions group makes the sprite remove itself after its
                        // last frame in nextFrame().
                        this.explosions.addElement(new Sprite(this.currentUfo.getX(),
                                                              this.currentUfo.getY(),
                                                              this.assets.getBoomImages(), this.explosions));
                        this.currentUfo.setPosition(0, 500);
                        // Worth 5, 10 or 15 points by type.
                        this.scoreStore.addScore(5 * this.ufoLevel);
                    }
                }

                // Moves the explosions
                try {
                    // Explosions fire nothing, hence no shot group.
                    this.explosions.move(null, this.scrollSpeed);
                } catch (IOException e) {} catch (RecordStoreException e) {}

                // Checks collisions with enemys and aliens
                this.playerShots.collideWithScore(this.aliens,
                                                  this.explosions, this.scoreStore);
                this.enemyShots.collideWith(this.sprites, this.explosions);
            }
            this.gameCanvas.repaint();

            // Next level if all aliens are gone, or a new ship if the ship exploded.
            synchronized (this) {
                // This group holds only the ship, so empty means the ship was destroyed.
                if (this.sprites.isEmpty()) {
                    // Lose a life, once per death.
                    if (!this.isDying())
                        this.scoreStore.decrementLives();

                    this.deathTicks++;
                    if (this.deathTicks == 20) {
                        this.deathTicks = 0;
                        if (this.scoreStore.isOutOfLives()) {
                            gameOver();
                            return;
                        } else {
                            // Create a new ship.
                            this.ship =
                                new Sprite(this.gameCanvas.getWidth() / 2 - 8,
                                           this.gameCanvas.getHeight() - 16,
                                           new Image[] {this.assets.getMiscImages()[1]});
                            // The new ship is added before tickAnimation() starts its blink. The
                            // else branch below ends the blink after 30 ticks.
                            this.sprites.addElement(this.ship);
                            this.ship.tickAnimation();
                        }
                    }
                } else {
                    // Refreshes the field from the group so that it always refers to the ship
                    // currently in play.
                    this.ship = (Sprite)this.sprites.elementAt(0);
                    if (this.ship.isAnimating()) {
                        this.ship.tickAnimation();
                        if (this.ship.getAnimTicks() == 30)
                            this.ship.resetAnimation();
                    }

                    // The next level waits until the last explosion has finished and the UFO is
                    // parked.
                    if (this.aliens.isEmpty() &&
                        this.explosions.isEmpty() && this.currentUfo.getY() == 500) {
                        this.scoreStore.nextLevel();
                        try {
                            createAliens();
                        } catch (IOException e) {}
                    } else
                        // Collision!
                        if (this.aliens.findCollision(this.ship) != null)
                            gameOver();
                }
            }
        }
    }


    /** Selects an alien type for the UFO */
    public void chooseUfoType() {
        // 0 gives type 3 (1 in 7), 1 or 2 gives type 2 (2 in 7), and 3 to 6 gives type 1 (4 in 7).
        int rand = randomRange(0, 7);
        if (rand < 1) {
            // Fastest, shoots the most.
            this.currentUfo = this.ufos[2];
            this.ufoLevel = 3;
        } else if (rand < 3) {
            this.currentUfo = this.ufos[1];
            this.ufoLevel = 2;
        } else {
            // Slowest, shoots the least.
            this.currentUfo = this.ufos[0];
            this.ufoLevel = 1;
        }
    }


    /**
     * Pauses the game and lets the MIDlet check whether the score
     * belongs in the top five.
     */
    public void gameOver() {
        pauseGame();
        this.gameCanvas.getMidlet().checkScore();
    }


    /**
     * Handles a game action: left, right or fire.
     * @param key Game action from the canvas.
     */
    public void handleKey(int key) {

        // Any key clears the pause flag.
        this.paused = false;

        // The gap is measured before the timestamp is updated, so ignored events still reset the
        // timer.
        long sinceLastKey = System.currentTimeMillis() - this.lastKeyTime;
        this.lastKeyTime = System.currentTimeMillis();

        // Ignore events less than 5 ms apart.
        if (sinceLastKey < 5)
            return;

        int x = this.ship.getX();
        int y = this.ship.getY();

        // 2 is left
        if (key == Canvas.LEFT && x > this.ship.getWidth() / 2)
            this.ship.setX(x - 4);

        // 5 is right
        if (key == Canvas.RIGHT && x + (this.ship.getWidth() / 2) <
            this.gameCanvas.getWidth())
            this.ship.setX(x + 4);

        // 8 is fire
        if (key == Canvas.FIRE && this.playerShots.size() < 3 &&
            !this.isDying())
            this.playerShots.addElement(new Sprite(this.ship.getX(), this.ship.getY(),
                                                   2, 6, ImageBank.RED));
    }


    /**
     * @return The sprites.
     */
    public SpriteGroup getSprites() {
        return this.sprites;
    }


    /**
     * @param group sprites to set
     */
    public void setSprites(SpriteGroup group) {
        this.sprites = group;
    }


    /**
     * @return <B>true</B> if the player has been killed and the new
     * ship is not there yet; otherwise <B>false</B>.
     */
    public boolean isDying() {
        return this.deathTicks != 0;
    }
}
