/*
 * Loads every game image from the application's resources once, into a single shared instance, and
 * hands the arrays out by category. Resources are named by category and index, as misc0.png to
 * misc3.png, ufo0 to ufo5, ship0 to ship7 and boom0 to boom4, 23 images in all. An optional Gauge
 * passed to the first getInstance call is advanced by one per loaded image, so a progress bar can
 * track loading.
 */
import java.io.IOException;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * This class is used to load and provide access to the various
 * images used in the game
 */
public class ImageBank {

    private Image[] miscImages = new Image[4];
    private Image[] ufoImages;
    private Image[] shipImages;
    private Image[] boomImages;

    public static final int KIND_ZERO = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;

    /**
     * Colors are 0xRRGGBB values as taken by Graphics.setColor.
     */
    public static final int RED = 0xff0000;
    public static final int GREEN = 0x00ff00;
    public static final int YELLOW = 0xffff00;    

    private static ImageBank instance;
    
    public static ImageBank getInstance() throws IOException {
        return getInstance(null);
    }
    
    /**
     * The gauge only has an effect on the call that builds the instance; later calls return the
     * existing one and ignore it.
     */
    public static ImageBank getInstance(Gauge gauge) throws IOException {
        if (instance == null) {
            instance = new ImageBank(gauge);
        }
        return instance;
    }
    
    private ImageBank(Gauge gauge)
        throws IOException
    {
        for (int i=0; i<miscImages.length; i++) {
            // A missing or unreadable resource throws IOException out of the constructor, leaving
            // instance unset so a later call retries the whole load.
            miscImages[i] = Image.createImage("/misc"+i+".png");
            advanceGauge(gauge);
        }
        ufoImages = new Image[6];
        for (int i=0; i<ufoImages.length; i++) {
            ufoImages[i] = Image.createImage("/ufo"+i+".png");
            advanceGauge(gauge);
        }
        shipImages = new Image[8];
        for (int i=0; i<shipImages.length; i++) {
            shipImages[i] = Image.createImage("/ship"+i+".png");
            advanceGauge(gauge);
        }
        boomImages = new Image[5];
        for (int i=0; i<boomImages.length; i++) {
            boomImages[i] = Image.createImage("/boom"+i+".png");
            advanceGauge(gauge);
        }
    }
    
    
    /**
     * A null gauge makes loading run without progress reporting.
     */
    public void advanceGauge(Gauge gauge) {
        if (gauge == null) return;
        int i = gauge.getValue();
        i++;
        gauge.setValue(i);
    }
    

    public Image[] getBoomImages() {
        return boomImages;
    }


    /**
     * Returns the stored array itself, so changes made by a caller are seen by every user of the
     * bank.
     */
    public Image[] getMiscImages() {
        return miscImages;
    }


    public Image[] getShipImages() {
        return shipImages;
    }

    
    public Image[] getUfoImages() {
        return ufoImages;
    }
    
    
    public void setBoomImages(Image[] boomImages) {
        this.boomImages = boomImages;
    }


    public void setMiscImages(Image[] miscImages) {
        this.miscImages = miscImages;
    }


    public void setShipImages(Image[] shipImages) {
        this.shipImages = shipImages;
    }

    
    public void setUfoImages(Image[] ufoImages) {
        this.ufoImages = ufoImages;
    }
    
}
