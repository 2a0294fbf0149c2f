/*
 * Checks the game's rules directly on the MIDlet's own classes, once startGame has started the
 * emulator so that ImageBank images and the HighScores record store are available. Most tests
 * build their own Sprite, SpriteGroup or GameEngine objects and drive them by hand. Where an
 * engine's loop is started, the test polls with waitUntil until the state changes, and pauses the
 * engine if the game is still running. HighScores is one shared instance, so each test that counts
 * score or lives calls reset before it starts counting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the game rests on, run on the classes of the MIDlet
 * started in MicroEmulator (its images and record store).
 */
public class RulesTest extends Emulator {

    /**
     * Runs only once per class, before any test, because sprites take their images from the
     * running MIDlet.
     */
    @BeforeClass
    public static void startGame() {
        start();
    }

    /**
     * A one-frame sprite whose width and height come from the first ship image.
     */
    private static Sprite alien(int x, int y) throws Exception {
        return new Sprite(x, y, new Image[] {ImageBank.getInstance().getShipImages()[0]});
    }

    /** A new game on a canvas of its own, its aliens too high for their shots to count. */
    private static GameEngine harmlessGame() throws Exception {
        GameEngine game = new GameEngine(new GameCanvas(midlet));
        // Placing every alien at y -1000 keeps them far above the ship, so only the shots a test
        // adds itself can reach it.
        for (int i = 0; i < game.getAliens().size(); i++)
            ((Sprite) game.getAliens().elementAt(i)).setY(-1000);
        return game;
    }

    private static void shootAtShip(GameEngine game) {
        Sprite ship = game.getShip();
        // The shot is added while holding the engine's monitor, so the addition is serialised with
        // any code that synchronizes on the same game.
        synchronized (game) {
            // The 2x4 shot sits at the ship's x and 3 pixels above its y, so its 4-pixel height
            // already reaches into the ship's rows.
            game.getEnemyShots().addElement(new Sprite(ship.getX(), ship.getY() - 3, 2, 4, ImageBank.YELLOW));
        }
    }

    @Test
    public void highScoresKeepTheBestFiveInOrderInTheRecordStore() throws Exception {
        // Deleting the store first means the names that are loaded come only from the six games
        // below.
        HighScores.deleteStore();
        HighScores scores = HighScores.getInstance();
        // Six games for a five-entry list: 5 is the lowest score, so it drops out and leaves 40,
        // 30, 25, 20, 10.
        int[] played = {10, 30, 20, 5, 40, 25};
        for (int i = 0; i < played.length; i++) {
            scores.reset();
            scores.addScore(played[i]);
            scores.addHighScore("P" + played[i]);
        }
        // Emptying the in-memory arrays before load shows that the asserted values are read back
        // from the record store.
        scores.setNames(new String[0]);
        scores.setScores(new int[0]);
        scores.load();
        assertArrayEquals(new String[] {"P40", "P30", "P25", "P20", "P10"}, scores.getNames());
        assertArrayEquals(new int[] {40, 30, 25, 20, 10}, scores.getScores());
    }

    @Test
    public void everyThirtyTimesLevelPointsGiveALife() throws Exception {
        HighScores scores = HighScores.getInstance();
        scores.reset();
        // At level 1, 29 points give no life but the 30th gives a fourth. After nextLevel, one 15
        // gives none and a second 15 gives the fifth.
        scores.addScore(29);
        assertEquals(3, scores.getLives());
        scores.addScore(1);
        assertEquals(4, scores.getLives());
        scores.nextLevel();
        scores.addScore(15);
        assertEquals(4, scores.getLives());
        scores.addScore(15);
        assertEquals(5, scores.getLives());
    }

    @Test
    public void shotsExplodeWhatTheyHitScoreAndVanish() throws Exception {
        HighScores score = HighScores.getInstance();
        score.reset();
        SpriteGroup shots = new SpriteGroup();
        shots.setSpeedY(-4);
        shots.setBottomLimit(200);
        SpriteGroup targets = new SpriteGroup();
        SpriteGroup booms = new SpriteGroup();
        Sprite target = new Sprite(50, 50, 10, 10, 0);
        Sprite blinking = new Sprite(100, 50, 10, 10, 0);
        // One animation tick makes this target blink, and a blinking target is expected to survive
        // a hit.
        blinking.tickAnimation();
        targets.addSprite(target);
        targets.addSprite(blinking);
        shots.addSprite(new Sprite(50, 60, 2, 6, 0));
        shots.addSprite(new Sprite(100, 60, 2, 6, 0));
        // This shot hits nothing; at y -3 it has already left the top and must be removed for that
        // reason alone.
        shots.addSprite(new Sprite(150, -3, 2, 6, 0));
        // Two ticks of the game loop: a shot after a removed one waits for the next.
        shots.collideWithScore(targets, booms, score);
        shots.collideWithScore(targets, booms, score);

        assertTrue("shots that hit or leave the screen are gone", shots.isEmpty());
        assertFalse(targets.contains(target));
        assertTrue("a blinking ship is spared", targets.contains(blinking));
        assertEquals(1, booms.size());
        // Only the plain target counts: one explosion and one point, while the blinking one stays.
        assertEquals(1, score.getScore());
    }

    @Test
    public void formationTurnsAtItsLimitsAndDrops() throws Exception {
        SpriteGroup aliens = new SpriteGroup();
        // The alien starts at x 50, moves 2 per move between limits 0 and 100, and over 80 moves
        // turns exactly twice, dropping 5 at each turn.
        aliens.setSpeedX(2);
        aliens.setSpeedY(5);
        aliens.setLeftLimit(0);
        aliens.setRightLimit(100);
        aliens.setBottomLimit(200);
        Sprite alien = alien(50, 10);
        aliens.addSprite(alien);

        int turns = 0;
        int minX = 50, maxX = 50;
        for (int i = 0; i < 80; i++) {
            int y = alien.getY();
            aliens.move(null, 0);
            minX = Math.min(minX, alien.getX());
            maxX = Math.max(maxX, alien.getX());
            if (alien.getY() != y) {
                assertEquals("drops by its speed", y + 5, alien.getY());
                turns++;
            }
        }
        assertEquals(2, turns);
        // The limits bound the sprite's edges, x minus or plus half its width, which must stop
        // within one 2-pixel step of 0 and 100.
        int half = alien.getWidth() / 2;
        assertTrue(minX - half >= 0 && minX - half < 2);
        assertTrue(maxX + half <= 100 && maxX + half > 98);

        // With the bottom limit at the alien's bottom edge, a further move must leave x unchanged.
        aliens.setBottomLimit(alien.getY() + alien.getHeight());
        aliens.move(null, 0);
        int x = alien.getX();
        aliens.move(null, 0);
        assertEquals("stops at the bottom", x, alien.getX());
    }

    @Test
    public void spritesCollideWhenTheyOverlap() throws Exception {
        Sprite a = new Sprite(50, 50, 10, 10, 0);
        // For 10-pixel sprites an offset of 8 on both axes overlaps, while an offset of 11 on one
        // axis does not.
        assertTrue(a.collidesWith(new Sprite(58, 58, 10, 10, 0)));
        assertFalse(a.collidesWith(new Sprite(61, 50, 10, 10, 0)));
        assertFalse(a.collidesWith(new Sprite(50, 61, 10, 10, 0)));
        SpriteGroup booms = new SpriteGroup();
        // A sprite built from boom images and a group is an explosion, and it does not collide
        // even at the same position.
        assertFalse("explosions never collide",
                    a.collidesWith(new Sprite(50, 50, ImageBank.getInstance().getBoomImages(), booms)));
    }

    @Test
    public void atMostThreeShotsFlyAtOnce() throws Exception {
        GameEngine game = new GameEngine(new GameCanvas(midlet));
        // Four FIRE keys 10 ms apart, with the loop not running, must leave only three shots.
        for (int i = 0; i < 4; i++) {
            game.handleKey(Canvas.FIRE);
            sleep(10);
        }
        assertEquals(3, game.getPlayerShots().size());
    }

    @Test
    public void aLostLifeBringsANewBlinkingShip() throws Exception {
        GameEngine game = harmlessGame();
        Sprite ship = game.getShip();
        shootAtShip(game);
        game.startLoop();
        // Lives fall from 3 to 2. The test then waits until the sprites vector is filled again and
        // takes its first element as the replacement ship.
        waitUntil(() -> game.getScoreStore().getLives() == 2);
        waitUntil(() -> !game.getSprites().isEmpty());
        Sprite newShip = (Sprite) game.getSprites().elementAt(0);
        assertNotSame(ship, newShip);
        assertTrue(newShip.isAnimating());
        assertEquals(2, game.getScoreStore().getLives());
        // Pauses this engine so that it does not keep playing while later tests run.
        game.pauseGame();
    }

    @Test
    public void theGameEndsOutOfLivesOrWhenAnAlienReachesTheShip() throws Exception {
        GameEngine game = harmlessGame();
        // Two decrements from the starting 3 leave one life, so the single shot ends the game.
        game.getScoreStore().decrementLives();
        game.getScoreStore().decrementLives();
        shootAtShip(game);
        game.startLoop();
        waitUntil(() -> game.getScoreStore().isOutOfLives());
        waitUntil(() -> game.isPaused());
        // A game that has ended leaves the sprites vector empty.
        assertTrue(game.getSprites().isEmpty());

        GameEngine other = harmlessGame();
        Sprite ship = other.getShip();
        Sprite alien = (Sprite) other.getAliens().elementAt(0);
        // The alien's y plus its height ends one pixel past the ship's y, so the alien has reached
        // the ship.
        alien.setPosition(ship.getX(), ship.getY() - alien.getHeight() + 1);
        other.startLoop();
        // Waits first for the loop to run and then for it to pause by itself. Lives stay 3, so the
        // end came from the alien and not from a hit.
        waitUntil(() -> !other.isPaused());
        waitUntil(() -> other.isPaused());
        assertEquals(3, other.getScoreStore().getLives());
    }

    @Test
    public void clearingTheFormationStartsTheNextLevel() throws Exception {
        GameEngine game = new GameEngine(new GameCanvas(midlet));
        // With an empty formation the loop moves on to level 2 and fills it again with 20 aliens.
        game.getAliens().removeAllElements();
        game.startLoop();
        waitUntil(() -> game.getScoreStore().getLevel() == 2);
        assertEquals(20, game.getAliens().size());
        game.pauseGame();
    }
}
