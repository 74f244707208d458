/*
 * Generates a captcha bitmap of random digits. The constructor validates the size, resets the
 * shared usedColors list and then calls image(), so the bitmap and answer are ready once
 * construction ends. image() fills a dark blue background and draws each digit at a random height
 * and slant in a colour not used yet, writing the digits to answer and the numeric value to
 * Stt.xx.capc.
 */
package packname.u2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.Random;

public class TextCaptcha extends Captcha {
    Random rando;
    protected TextOptions options;
    private int wordLength;

    public TextCaptcha(int width, int height, int wordLength, TextOptions options) {
        super();
        rando = new Random();
        this.setHeight(height);
        this.setWidth(width);
        this.options = options;
        usedColors = new ArrayList<Integer>();
        this.wordLength = wordLength;
        this.image = image();
    }

    public enum TextOptions {
        NUMBERS_ONLY,
    }

    @Override
    protected Bitmap image() {
        Bitmap image;
        // The bitmap is 100 px narrower than width; with width 300 it is 200 px wide, and four
        // digits starting at x = 30, 70, 110 and 150 fit inside it.
        image = Bitmap.createBitmap(getWidth()-100, getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(0, 0, 135));
            canvas.drawRect(0, 0, getWidth()-100, getHeight(), paint);
        }
        // Add Text, first letters
        Paint p = new Paint();
        p.setDither(true);
        // Integer division: 300 / 100 = 3, times 20 gives a text size of 60.
        p.setTextSize(getWidth() / getHeight() * 20);
        Random r = new Random(System.currentTimeMillis());
        CharArrayWriter bo = new CharArrayWriter();
        answer = ""; //lets build random digit sequence with wordLength length
        for (int i = 0; i < this.wordLength; i++) {
            // Adding 48 maps 0..9 to the characters '0'..'9'; randRange never yields 1 or 7, so
            // those digits never appear.
            char token = (char) (randRange(10) + 48);
            bo.append(token);
            answer += token;
        }
        char[] ch1 = bo.toCharArray();
        // Parsing drops leading zeros, so "0428" is stored as 428.
        Stt.xx.capc=Integer.parseInt(new String(ch1));
        x = 30;
        for (int i = 0; i < ch1.length; i++) {
            // The baseline y falls within 50..99.
            y = (Math.abs(r.nextInt()) % 50) + 50;
            canvas = new Canvas(image);
            // The slant lies strictly between -0.75 and 0.75.
            p.setTextSkewX((r.nextFloat() - r.nextFloat()) * 0.75f);
            p.setColor(color());
            canvas.drawText(ch1, i, 1, x, y, p);
            p.setTextSkewX(0);
            x += 40;
        }
        return image;
    }

    int randRange(int m) {
        int i = rando.nextInt(m);
        if (i < 0) {
            i += m;
        }
        // Moves 1 to 2 and 7 to 8, so 2 and 8 are twice as likely as the other digits that can
        // appear.
        if (i == 1 || i == 7) {
            i++;
        }
        return i;
    }
}
