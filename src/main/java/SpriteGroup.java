import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * An object that is a collection of sprites.
 */
public class SpriteGroup extends Vector {


    /**
     * minX and maxX are the horizontal edges, taking x as a sprite's centre with half its width on
     * each side. maxY is the lowest bottom edge.
     */
    private int minX, maxX, maxY;
    private int speedX = 1, moveStep = 1, speedY = 1;
    private int leftLimit, rightLimit, bottomLimit;
    private ImageBank imageBank;

    public SpriteGroup() throws IOException {
        // Extreme starting values let the first expandBounds call set every bound. An empty group
        // keeps these values.
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        imageBank = ImageBank.getInstance();
    }

    /**
     * Add a sprite to the group
     */
    public void addSprite(Sprite sprite) {
        addElement(sprite);
        expandBounds(sprite);
    }


    /**
     * Remove a sprite from the group
     *
     * @return true if the sprite was found in the group
     */
    public boolean removeSprite(Sprite sprite) {
        // A recount is done only when the removed sprite lies on an edge of the box.
        if (sprite.getX() - sprite.getWidth() / 2 == minX)
            recalcBounds();
        if (sprite.getX() + sprite.getWidth() / 2 == maxX)
            recalcBounds();
        if (sprite.getY() + sprite.getHeight() == maxY)
            recalcBounds();
        return removeElement(sprite);
    }


    /**
     * Test for and act on collisions between sprites in this group and sprites
     * in another group.
     * 
     * @see SpriteGroup#collideWithScore
     */
    public void collideWith(SpriteGroup that, SpriteGroup boomGroup) {
        collideWithScore(that, boomGroup, null);
    }
    
    
    /**
     * Test for and act on collisions between sprites in this group and sprites
     * in another group.
     *
     * @param that the group containing the sprites with which this sprite is to be collided
     * @param boomGroup a group to which new "explode" sprites should be added
     * @param score the score store credited for each hit, or null
     */
    public void collideWithScore(SpriteGroup that, SpriteGroup boomGroup, HighScores score) {
        // Moves every sprite vertically by speedY and rebuilds the bounds from the sprites that
        // survive this pass.
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        for (int i=0; i<size(); i++) {
            Sprite sprite = (Sprite) elementAt(i);
            sprite.setPosition(sprite.getX(), sprite.getY()+speedY);

            // A sprite is dropped once its bottom edge is at or above 0, or its top reaches
            // bottomLimit.
            if (sprite.getY() + sprite.getHeight() <= 0 || sprite.getY() >= bottomLimit) {
                removeSprite(sprite);
                continue;
            }

            expandBounds(sprite);
            Sprite other = that.findCollision(sprite);
            if (other != null) {
                // A target whose isAnimating is true stays in place and scores nothing, but the
                // shot is still used up.
                if (!other.isAnimating()) {
                    that.removeSprite(other);
                    boomGroup.addSprite(new Sprite(other.getX(), other.getY(), imageBank.getBoomImages(), boomGroup));
                    // With a null score, as from collideWith, hits credit nothing.
                    if (score != null) score.addLevelPoint();
                }
                removeSprite(sprite);
            }
        }
    }

    
    /**
     * Move all sprites by the desired increment
     */
    public void move(SpriteGroup shots, int scrollSpeed) throws IOException, RecordStoreException {
        int xMove = 0;
        int yMove = 0;
        // Once the bottom edge reaches bottomLimit the whole group stops moving and firing.
        if (maxY >= bottomLimit)
            return;
        // If the next step would cross a side limit, the direction is reversed and the group drops
        // by speedY instead of stepping sideways. With speedX 2, rightLimit 170 and maxX 169, the
        // check 169+2>170 reverses it.
        if (moveStep < 0 && minX - speedX < leftLimit
                    ||
            moveStep > 0 && maxX + speedX > rightLimit)
        {
            moveStep = -moveStep;
            yMove = speedY;
        }
        else {
            xMove = moveStep;
        }
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        for (int i=0; i<size(); i++) {
            Sprite sprite = (Sprite) elementAt(i);           
            sprite.setPosition(sprite.getX() + xMove, sprite.getY() + yMove);
            sprite.nextFrame();
            expandBounds(sprite);
            // A sprite fires when the random value is below 14 - scrollSpeed, and only while there
            // are fewer than 25 - scrollSpeed shots. A higher scrollSpeed therefore lowers both
            // the chance and the cap.
            if (shots != null && GameEngine.randomRange(0, 300) < 14 - scrollSpeed
                        &&
                shots.size() < 25-scrollSpeed)
            {
                shots.addSprite(new Sprite(sprite.getX(), sprite.getY(), 2, 4, ImageBank.YELLOW));
            }
        }
    }


    /**
     * Returns the first colliding sprite in group order, or null.
     */
    public Sprite findCollision(Sprite sprite) {
        for (int i = 0; i < size(); i++) {
            Sprite that = (Sprite) elementAt(i);
            if (sprite.collidesWith(that))
                return that;
        }
        return null;
    }


    /**
     * Recalculate bounds when removing a sprite from the group.
     */
    private void recalcBounds() {
         // Only widens the bounds, never narrows them.
         for (int i=0; i<size(); i++)
                expandBounds((Sprite) elementAt(i));
    }
    
    private void expandBounds(Sprite sprite) {
        if (sprite.getX() - sprite.getWidth() / 2 < minX)
            minX = sprite.getX() - sprite.getWidth() / 2;
        if (sprite.getX() + sprite.getWidth() / 2 > maxX)
            maxX = sprite.getX() + sprite.getWidth() / 2;
        if (sprite.getY() + sprite.getHeight() > maxY)
            maxY = sprite.getY() + sprite.getHeight();
    }


    public int getLeftLimit() {
        return leftLimit;
    }


    public void setLeftLimit(int leftLimit) {
        this.leftLimit = leftLimit;
    }


    public int getRightLimit() {
        return rightLimit;
    }


    public void setRightLimit(int rightLimit) {
        this.rightLimit = rightLimit;
    }


    public int getBottomLimit() {
        return bottomLimit;
    }


    public void setBottomLimit(int bottomLimit) {
        this.bottomLimit = bottomLimit;
    }


    public int getSpeedX() {
        return speedX;
    }


    public void setSpeedX(int speedX) {
        this.speedX = speedX;
        // Resetting moveStep also sets the direction to the sign of speedX.
        this.moveStep = speedX;
    }


    public int getSpeedY() {
        return speedY;
    }


    public void setSpeedY(int speedY) {
        this.speedY = speedY;
    }

}
