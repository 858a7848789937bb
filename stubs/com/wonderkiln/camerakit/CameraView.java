// Stand-in for CameraKit's CameraView: CameraKit is not served and the camera is a device.
// While started it shows a solid colour (green back, blue front); captureImage hands back a
// JPEG of that colour with a white shape (circle back, square front) at the view's size.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    private static final int BACK_COLOR = 0xFF2E7D32;
    private static final int FRONT_COLOR = 0xFF1565C0;
    // Frame size used when the view is not laid out yet
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    private final List<CameraKitEventListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int facing = CameraKit.Constants.FACING_BACK;
    private boolean started;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw unless told otherwise
        setWillNotDraw(false);
        shapePaint.setColor(Color.WHITE);
    }

    public void addCameraKitListener(CameraKitEventListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        invalidate();
    }

    public void stop() {
        started = false;
        invalidate();
    }

    // 0 is the back camera, 1 the front camera
    public void setFacing(int facing) {
        this.facing = facing;
        invalidate();
    }

    public boolean isFacingFront() {
        return facing == CameraKit.Constants.FACING_FRONT;
    }

    public boolean isFacingBack() {
        return facing != CameraKit.Constants.FACING_FRONT;
    }

    /** Makes a JPEG frame and hands it to every listener on the main looper. */
    public void captureImage() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(previewColor());
        float cx = width / 2f;
        float cy = height / 2f;
        float r = Math.min(width, height) / 4f;
        if (isFacingFront()) {
            canvas.drawRect(cx - r, cy - r, cx + r, cy + r, shapePaint);
        } else {
            canvas.drawCircle(cx, cy, r, shapePaint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();

        final CameraKitImage image = new CameraKitImage(out.toByteArray());
        for (final CameraKitEventListener listener : new ArrayList<>(listeners)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onImage(image);
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (started) {
            canvas.drawColor(previewColor());
        }
    }

    private int previewColor() {
        return isFacingFront() ? FRONT_COLOR : BACK_COLOR;
    }
}
