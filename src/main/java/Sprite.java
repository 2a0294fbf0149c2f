import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite. Draws an image at the screen space using an X position,
 * a Y position and an Image[].
 * Each sprite has dimensions of an image icon.
 */
public class Sprite {

    /* If frames is non-null, this sprite runes in bitmap mode.
     * Otherwise, it is in non-graphics mode, and draws a fillColor fillRect.
     */
    private Image[] frames;

    // animTicks: number of animation frames so far
    private int animTicks;

    // index of current frame
    private int frameIndex;
    // x,y coordinates within the containing canvas
    private int x;
    /**
     * For image sprites, x is the horizontal centre. For rectangle sprites, it is the left edge
     * when drawn.
     */
    private int y;

    // image properties
    private int width;
    private int height;

    /**
     * Used only when frames is null.
     */
    private int fillColor;

    // the container that removes this sprite once its animation
    // has run through in nextFrame(); otherwise null
    private SpriteGroup container;

    // toggled on each draw while animating, to make the sprite blink
    private boolean blinkOff;

    /**
     * Constructor for a non-graphical sprite. Simply draws a solid rectangle with
     * the specified origin, width, height, and color.
     */
    public Sprite(int x, int y, int width, int height, int fillColor) {
        setPosition(x, y);
        this.width = width;
        this.height = height;
        this.fillColor = fillColor;
    }

    /**
     * Constructor for a sprite that animates through a series of images.
     */
    public Sprite(int x, int y, Image[] frames) {
        this(x, y, frames, null);
    }

    /**
     * Constructor for a sprite that animates through a series of images,
     * and is a member of a container group.
     */
    public Sprite(int x, int y, Image[] frames, SpriteGroup container) {
        // frames must be non-null with at least one image. A null array belongs with the rectangle
        // constructor.
        this.frames = frames;

        frameIndex = 0;

        setPosition(x, y);

        // The size comes from the first frame only, even if later frames differ.
        width = frames[0].getWidth();
        height = frames[0].getHeight();
        this.container = container;
    }

    /**
     * Gets the X coordinate of this Sprite's current
     * location.
     *
     * @return the X coordinate of this Sprite's horizontal center.
     */
    public int getX() { return x; }

    /**
     * Sets the x coordinate of this section.
     */
    public void setX(int x) { this.x = x; }

    /**
     * Gets the Y coordinate of this Sprite's current
     * location.
     *
     * @return the Y coordinate of this Sprite's top edge.
     */
    public int getY() { return y; }

    /**
     * Sets the y coordinate of this section.
     */
    public void setY(int y) { this.y = y; }

    /**
     * Sets the origin of this section.
     */
    public void setPosition(int x, int y) {
        setX(x); setY(y);
    }

    /**
     * Gets the width of this Sprite's current image frame.
     *
     * @return the width of this Sprite's current irame.
     */
    public int getWidth() { return width; }

    /**
     * Gets the height of this Sprite's current image frame.
     *
     * @return the height of this Sprite's current irame.
     */
    public int getHeight() { return height; }

    /**
     * Gets a reference to the current image frame. The image
     * may have changed the next time paint() is called, so the
     * value returned by this method should not be cached between
     * calls to paint().
     *
     * @return the image used by the current animation frame.
     */
    public Image getImage() {
        if (frames == null) { return null; }
        else { return frames[frameIndex]; }
    }

    /**
     * Advances this Sprite's animation cycle and advances its
     * frame by one.
     */
    public void nextFrame() {
        // On the last frame, a sprite without a container loops back to 0. One with a container is
        // removed and keeps its last frame index.
        if (frameIndex + 1 == frames.length) {
            if (container == null) { frameIndex = 0; }
            else {
                // if we have a container, figure out what to do after the
                // image animation runs its course
                container.removeElement(this);
            }
        } else frameIndex++;
    }

    /**
     * Draws the sprite using the specified context.
     *
     * @param g Graphics context for drawing.
     */
    public void draw(Graphics g) {
        if (frames == null) {
            g.setColor(fillColor);
            // In rectangle mode x is used as the left edge, unlike the centred image mode.
            g.fillRect(x, y, width, height);
        } else {
            // While animating, the image is drawn on every other draw call, so the blink rate
            // follows repaints, not ticks.
            if (!isAnimating() ||
                (isAnimating() && !blinkOff))
                g.drawImage(frames[frameIndex], x, y, Graphics.TOP|Graphics.HCENTER);
            if (isAnimating()) blinkOff = !blinkOff;
        }
    }

    /**
     * Determines if this section is currently blinking.
     */
    public boolean isAnimating() { return animTicks != 0; }

    /**
     * Increments the "blink ticks" to reflect the passage of time.
     */
    public void tickAnimation() { animTicks++; }

    /**
     * Returns the "blink ticks".
     */
    public int getAnimTicks() { return animTicks; }

    /**
     * Resets the "blink ticks" to zero.
     */
    public void resetAnimation() { animTicks = 0; }

    /**
     * Checks for the intersection between two sprites.
     *
     * @param other The sprite to test against.
     * @return True if the sprites intersect; otherwise false.
     */
    public boolean collidesWith(Sprite other) {
        // sprites in containers can't collide
        if (container != null ||
            other.container != null)
            return false;

        // Integer halving: a width of 5 gives left x-2 and right x+2.
        int left1 = x - (width / 2);
        int right1 = x + (width / 2);
        int top1 = y;
        int bottom1 = y + height;

        int left2 = other.x - (other.width / 2);
        int right2 = other.x + (other.width / 2);
        int top2 = other.y;
        int bottom2 = other.y + other.height;

        // The four tests cover partial overlap either way and full containment. Touching edges
        // count, for example right1 == left2 when right2 is greater.
        if ((left2 >= left1 && left2 < right1) ||
            (right2 >= left1 && right2 < right1) ||
            (left1 >= left2 && left1 < right2) ||
            (right1 >= left2 && right1 < right2)) {

            // The same overlap test, applied to the vertical extent from the top edge down.
            if ((top2 >= top1 && top2 < bottom1) ||
                (bottom2 >= top1 && bottom2 < bottom1) ||
                (top1 >= top2 && top1 < bottom2) ||
                (bottom1 >= top2 && bottom1 < bottom2))
                return true;
        }

        return false;
    }
}
