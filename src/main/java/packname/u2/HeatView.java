/*
 * Custom view that draws the bitmap buffer held by its hosting context, which it casts to App; if
 * the buffer is not yet built, it first calls app.init(), and getHW copies the view's measured
 * size back into App.
 */
package packname.u2;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

// Это вьюшечка
public class HeatView extends View {
    App app;

    public HeatView(Context context) {
        super(context);
        app = (App) context;
    }

    @Override
    protected void onDraw(Canvas p) { // Отрисовка
        if (app.buff == null) {
            app.init();
        }
        p.drawBitmap(app.buff, 0, 0, null);
    }

    void inval() {
        invalidate();
    }

    void getHW() {
        app.Height = getHeight();
        app.Width = getWidth();
    }
}
