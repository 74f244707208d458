/*
 * Abstract base for a captcha that holds the size, the drawn bitmap and the expected answer; a
 * subclass fills image and answer by implementing image(). color() hands out palette colours that
 * don't repeat, tracked in the static usedColors list, which a subclass must create before drawing
 * (TextCaptcha resets it in its constructor).
 */
package packname.u2;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;
import java.util.Random;

public abstract class Captcha {

    int width;
    protected int height;
    protected Bitmap image;
    protected String answer = "";

    protected int x = 0;
    protected int y = 0;
    /**
     * Shared by all instances; each of the nine palette indices is handed out once per reset, so a
     * drawing may use at most nine colours before the list is recreated.
     */
    protected static List<Integer> usedColors;

    public static int color() {
        Random rando = new Random();
        int colorpick;
        do {
            // Draws again until it finds an index not yet used, so repeated calls return distinct
            // colours.
            colorpick = rando.nextInt(9);
        } while (usedColors.contains(colorpick));
        usedColors.add(colorpick);
        switch (colorpick) {
            case 0:
                return Color.rgb(155, 225, 0);
            case 1:
                return Color.rgb(255, 255, 0);
            case 2:
                return Color.rgb(200, 0, 128);
            case 3:
                return Color.rgb(0, 175, 255);
            case 4:
                return Color.rgb(255, 35, 128);
            case 5:
                return Color.rgb(0, 255, 0);
            case 7:
                return Color.RED;
            case 8:
                return Color.YELLOW;
            case 6:
                return Color.rgb(0, 127, 0);
            default:
                return Color.WHITE;
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        // Values outside 1..9999 fall back to 300, so passing 0 gives a width of 300.
        if (width > 0 && width < 10000) this.width = width;
        else
            this.width = 300;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        // Values outside 1..9999 fall back to 100.
        if (height > 0 && height < 10000) this.height = height;
        else
            this.height = 100;
    }

    public Bitmap getImage() {
        return image;
    }

    public boolean checkAnswer(String answer) {
        // Requires an exact, case-sensitive string match with the stored answer.
        if (answer.equals(this.answer)) return true;
        return false;
    }

    protected abstract Bitmap image();

}
