/*
 * Draws one cell of a sprite sheet at offsetX, offsetY by drawing the whole sheet shifted so the
 * chosen cell lands there, with the clip limited to that cell. Both draw methods save the caller's
 * clip first and restore it afterwards.
 */
package dalbevex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws single frames from a sprite sheet laid out in rows of equally sized frames. */
public final class FrameSprite{

    public int frameWidth;
    public int frameHeight;
    public Image image;
    public int columns;

    public int offsetX = 0;
    public int offsetY = 0;
    public int frame = 0;
    // right edge beyond which the frame is clipped
    private int limitX = 0;

    public FrameSprite(Image i, int fw, int fh, int numFrames){
        image = i;
        frameWidth = fw;
        frameHeight = fh;
        // Integer division, so a 100-pixel sheet with 32-pixel frames gives 3 columns.
        columns = image.getWidth()/frameWidth;
    }

    /** Draws the current frame with the given number of rows cut off at its bottom. */
    public final void drawCropped(Graphics g, int crop){
        // Frames are numbered row by row: with 3 columns, frame 5 is column 2, row 1.
        int tX = (frame%columns);
        tX = tX * frameWidth;
        int tY = (frame/columns);
        tY = tY * frameHeight;
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();
        // With offsetX of -10 and frames 32 wide, the clip starts at 0 and is 22 wide.
        if (offsetX < 0){
            g.setClip(0, offsetY, frameWidth+offsetX, frameHeight-crop);
        }else if (limitX - offsetX < frameWidth){
            g.setClip(offsetX, offsetY, limitX - offsetX, frameHeight-crop);
        }else
            g.setClip(offsetX, offsetY, frameWidth, frameHeight-crop);
        // Shifting the sheet by the frame's source corner puts that frame at offsetX, offsetY.
        g.drawImage(image, offsetX-tX, offsetY-tY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cX, cY, cW, cH);
    }

    /**
     * Same steps as drawCropped with a crop of zero.
     */
    public final void draw(Graphics g){
        int tX = (frame%columns);
        tX = tX * frameWidth;
        int tY = (frame/columns);
        tY = tY * frameHeight;
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();
        if (offsetX < 0){
            g.setClip(0, offsetY, frameWidth+offsetX, frameHeight);
        }else if (limitX - offsetX < frameWidth){
            g.setClip(offsetX, offsetY, limitX - offsetX, frameHeight);
        }else
            g.setClip(offsetX, offsetY, frameWidth, frameHeight);
        g.drawImage(image, offsetX-tX, offsetY-tY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cX, cY, cW, cH);
    }

    public final void setLimitX(int blockX, int blockY, int w, int idx){
        // Sets the right edge used by both draw methods.
        limitX = w;
    }

}
