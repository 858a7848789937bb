// Stand-in for UberProgressView: the library is not served. A row of three dots where one
// at a time is large and bright; it only animates while shown.
package in.ishankhanna;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class UberProgressView extends View {

    private static final int DOTS = 3;
    private static final long STEP_MS = 150;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UberProgressView(Context context) {
        this(context, null);
    }

    public UberProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1E88E5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = getWidth() / (float) DOTS;
        float r = Math.min(step, getHeight()) / 3f;
        int phase = (int) (SystemClock.uptimeMillis() / STEP_MS % DOTS);
        for (int i = 0; i < DOTS; i++) {
            paint.setAlpha(i == phase ? 255 : 90);
            canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, i == phase ? r : r * 0.6f, paint);
        }
        // Not drawn while gone or detached, so the loop stops there by itself
        if (isShown()) {
            postInvalidateDelayed(STEP_MS);
        }
    }
}
