package com.mellalio.android.sticker.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * One sticker over a photo. The view fills the sticker layer; the sticker is a bitmap drawn
 * through a matrix, dragged with one finger and scaled with two. In edit mode a frame and a
 * delete handle (at the sticker's top-left corner) are drawn around it.
 */
public class StickerView extends View {

    /** Callbacks to the screen that holds the sticker. */
    public interface OperationListener {
        void onDeleteClick();
        void onEdit(StickerView stickerView);
        void onTop(StickerView stickerView);
    }

    // Radius of the delete handle, in dp
    private static final float HANDLE_RADIUS_DP = 14f;

    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;

    private Bitmap bitmap;
    private OperationListener listener;
    /**
     * New stickers start in edit mode, with frame and handle shown.
     */
    private boolean inEdit = true;
    /**
     * False until the bitmap has been centred; drawing and touches wait for it.
     */
    private boolean placed;

    // Gesture state: centre and spread of the fingers at the last event
    private boolean dragging;
    /**
     * When false, the next move only records the position, so a change in finger count makes no
     * jump.
     */
    private boolean anchored;
    private float lastX;
    private float lastY;
    private float lastSpan;

    public StickerView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = HANDLE_RADIUS_DP * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(0xFFE53935);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(2f * density);
        crossPaint.setStrokeCap(Paint.Cap.ROUND);
        crossPaint.setColor(Color.WHITE);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A new bitmap is centred again. If the view has no size yet, onSizeChanged does it.
        placed = false;
        if (getWidth() > 0 && getHeight() > 0) {
            placeInCentre(getWidth(), getHeight());
        }
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first sized layout places the sticker. Later size changes keep the user's
        // position and scale.
        if (!placed && w > 0 && h > 0) {
            placeInCentre(w, h);
        }
    }

    // Centres the bitmap; one larger than the view (less the handle's margin) is scaled down
    private void placeInCentre(int width, int height) {
        if (bitmap == null) {
            return;
        }
        // Never scaled up. E.g. a 1000 px wide bitmap in a 600 px view with 42 px handles gives
        // (600 - 84) / 1000 = 0.516.
        float scale = Math.min(1f, Math.min((width - 2 * handleRadius) / bitmap.getWidth(),
                (height - 2 * handleRadius) / bitmap.getHeight()));
        // A 5% floor keeps the scale positive even when the view is narrower than two handles.
        scale = Math.max(scale, 0.05f);
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f,
                (height - bitmap.getHeight() * scale) / 2f);
        placed = true;
    }

    // The sticker's rectangle in view coordinates
    private RectF stickerBounds() {
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(r);
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || !placed) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (!inEdit) {
            return;
        }
        RectF r = stickerBounds();
        canvas.drawRect(r, framePaint);
        // The handle's centre is the top-left corner, the same point onDown tests.
        canvas.drawCircle(r.left, r.top, handleRadius, handlePaint);
        // The cross arms reach 45% of the radius from the centre.
        float d = handleRadius * 0.45f;
        canvas.drawLine(r.left - d, r.top - d, r.left + d, r.top + d, crossPaint);
        canvas.drawLine(r.left - d, r.top + d, r.left + d, r.top - d, crossPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(event.getX(), event.getY());
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The finger count changes: the next move only takes the new centre and spread
                anchored = false;
                // Consumed only while dragging.
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    onMove(event);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                return wasDragging;
            default:
                return dragging;
        }
    }

    // One finger drags; two move by their centre and scale by their distance
    private void onMove(MotionEvent e) {
        boolean two = e.getPointerCount() > 1;
        // Only the first two pointers count, so a third finger changes nothing.
        float x = two ? (e.getX(0) + e.getX(1)) / 2f : e.getX();
        float y = two ? (e.getY(0) + e.getY(1)) / 2f : e.getY();
        float span = two ? (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)) : 0;
        if (anchored) {
            matrix.postTranslate(x - lastX, y - lastY);
            // Scales only between two two-finger moves, about the fingers' centre. E.g. a spread
            // going from 200 to 300 px scales by 1.5.
            if (lastSpan > 0 && span > 0) {
                matrix.postScale(span / lastSpan, span / lastSpan, x, y);
            }
            invalidate();
        }
        anchored = true;
        lastX = x;
        lastY = y;
        lastSpan = span;
    }

    // Delete handle first, then the sticker; a touch elsewhere is left to the views below
    private boolean onDown(float x, float y) {
        if (bitmap == null || !placed) {
            return false;
        }
        RectF r = stickerBounds();
        // The handle is tested first because its circle reaches outside the rectangle. It responds
        // only in edit mode.
        if (inEdit && Math.hypot(x - r.left, y - r.top) <= handleRadius) {
            if (listener != null) {
                listener.onDeleteClick();
            }
            return true;
        }
        // Returning false lets the views below take the touch, and the sticker leaves edit mode.
        if (!r.contains(x, y)) {
            setInEdit(false);
            return false;
        }
        setInEdit(true);
        if (listener != null) {
            listener.onEdit(this);
            listener.onTop(this);
        }
        dragging = true;
        // Anchored at the down point, so the first move already drags.
        anchored = true;
        lastX = x;
        lastY = y;
        // 0 marks one finger, so scaling waits for a two-finger move.
        lastSpan = 0;
        return true;
    }
}
