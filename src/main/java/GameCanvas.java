/*
 * Draws the game screen from a GameEngine's state and forwards key presses to it, with the 0 key
 * pausing through the SpaceInvasion midlet instead. The engine arrives later through setGame;
 * until then paint draws nothing and keys other than 0 are dropped. paint reads the engine's score
 * store and sprite collections while holding the engine's monitor. showNotify asks the midlet to
 * start the game each time the canvas becomes visible.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    private GameEngine game;
    private SpaceInvasion midlet;
    private ImageBank images;
    
    /**
     * Takes the shared ImageBank, which loads every image on its first request, so an image load
     * failure surfaces here as IOException.
     */
    GameCanvas(SpaceInvasion midlet)
        throws IOException
    {
        images = ImageBank.getInstance();
        this.midlet = midlet;
    }

    public void setGame(GameEngine game) {
        this.game = game;
    }

    /**
     * Held keys repeat through the same path as a single press.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
    
    
    protected void keyPressed(int keyCode) {
        System.gc();
        int gameAction = getGameAction(keyCode);
        // Pause is matched on the raw key code, before any game-action mapping.
        if (keyCode == KEY_NUM0) {
            midlet.setPaused(true);
            midlet.pauseApp();
        }
        else {
            if (game != null) {
                game.handleKey(gameAction);
            }
        }
    }
    

    public void paint(Graphics g) {
        if (game == null)
            return;
        // The background image is drawn at the top-left corner, before the lock is taken.
        g.drawImage(images.getMiscImages()[2], 0, 0, Graphics.LEFT|Graphics.TOP);
        // Holding the engine's monitor keeps code that synchronizes on the same engine from
        // changing these collections while they are drawn.
        synchronized (game) {
            g.setColor(ImageBank.YELLOW);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, 
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
            int score = game.getScoreStore().getScore();
            int level = game.getScoreStore().getLevel();
            g.drawString("P: "+Integer.toString(score)+" L: "+Integer.toString(level), 0, 0, Graphics.LEFT|Graphics.TOP);
            int lives = game.getScoreStore().getLives();
            // Life icons are right-aligned with 3 pixels of spacing each; on a 176-pixel-wide
            // screen with 10-pixel icons, icon 1 goes at x 163 and icon 2 at x 150.
            for (int i=1; i<=lives; i++) {
                g.drawImage(images.getMiscImages()[3],
                    getWidth()-i*(images.getMiscImages()[3].getWidth()+3),
                    3, Graphics.LEFT|Graphics.TOP);
            }
            Vector v;
            v = game.getPlayerShots();
            for (int i=0; i<v.size(); i++) {
                Sprite sprite = (Sprite) v.elementAt(i);
                sprite.draw(g);
            }
            v = game.getEnemyShots();
            for (int i=0; i<v.size(); i++) {
                Sprite sprite = (Sprite) v.elementAt(i);
                sprite.draw(g);
            }
            v = game.getAliens();
            for (int i=0; i<v.size(); i++) {
                Sprite sprite = (Sprite) v.elementAt(i);
                sprite.draw(g);
            }
            v = game.getExplosions();
            for (int i=0; i<v.size(); i++) {
                Sprite sprite = (Sprite) v.elementAt(i);
                sprite.draw(g);
            }
            // Later draws paint over earlier ones, so explosions cover aliens, and the UFO and
            // then the general sprites end up on top.
            game.getCurrentUfo().draw(g);
            v = game.getSprites();
            for (int i=0; i<v.size(); i++) {
                Sprite sprite = (Sprite) v.elementAt(i);
                sprite.draw(g);
            }
        }        
    }

    
    /**
     * Runs on every show, including after the canvas was hidden; a start failure is reported in an
     * alert over this canvas.
     */
    protected void showNotify() {
        try {
            midlet.startGame();
        } catch (IOException ex) {
            midlet.showAlert(ex.getMessage(), this, true);
        }
    }


    public SpaceInvasion getMidlet() {
        return midlet;
    }


    public void setMidlet(SpaceInvasion midlet) {
        this.midlet = midlet;
    }

}
