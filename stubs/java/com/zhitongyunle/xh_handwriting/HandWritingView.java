// Stand-in for the maker's xh_handwriting view library: written from this app's callers only.
package com.zhitongyunle.xh_handwriting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A transparent view that records touch strokes and draws them. Each stroke keeps the pen colour,
 * width and DrawType it was drawn with; getStrokes() gives them all as JSON text and
 * restoreToImage(String) takes that text back.
 */
public class HandWritingView extends View {
    private static final String TAG = "HandWritingView";
    private static final Gson GSON = new Gson();
    private static final Type STROKE_LIST = new TypeToken<List<Stroke>>() {
    }.getType();
    /** Points on an oval's outline. */
    private static final int OVAL_STEPS = 48;

    /**
     * Gets every touch event the view handles, after the view has handled it.
     */
    public interface MotionEventCallback {
        void onMotionEvent(MotionEvent event);
    }

    /**
     * Told when a shape (DrawType.isGeometry()) is finished or given up.
     */
    public interface IGeometryViewListener {
        /** The shape was cancelled (ACTION_CANCEL) or had no size; nothing was kept. */
        void onCancelGeometry(HandWritingView handWritingView);

        /** The shape was added to the strokes. */
        void onSaveGeometry(HandWritingView handWritingView);
    }

    /**
     * One stroke, as stored in the JSON text: colour (ARGB), width in pixels, draw type and the
     * points as [x, y] pairs in view coordinates. Straight lines and shapes keep two points: where
     * the pen went down and where it went up.
     */
    static class Stroke {
        int color;
        float width;
        DrawType drawType;
        List<float[]> points = new ArrayList<>();
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** The stroke being drawn, not yet in strokes. */
    private Stroke current;
    private int penColor = Color.BLACK;
    private final float penWidth;
    private DrawType drawType = DrawType.PEN;
    private MotionEventCallback motionEventCallback;
    private IGeometryViewListener geometryViewListener;

    public HandWritingView(Context context) {
        this(context, null);
    }

    public HandWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        penWidth = 3 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Colour (ARGB) of the strokes drawn from now on. */
    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    /** What touches draw from now on; DrawType.ERASER removes the strokes it touches. */
    public void setDrawType(DrawType drawType) {
        if (drawType != null) {
            this.drawType = drawType;
        }
    }

    public void setMotionEventCallback(MotionEventCallback callback) {
        motionEventCallback = callback;
    }

    public void setGeometryViewListener(IGeometryViewListener listener) {
        geometryViewListener = listener;
    }

    /**
     * @return all strokes as JSON text, or "" when there are none
     */
    public String getStrokes() {
        return strokes.isEmpty() ? "" : GSON.toJson(strokes, STROKE_LIST);
    }

    /**
     * Replaces the strokes with those in text from getStrokes(). Empty or unreadable text leaves
     * no strokes; strokes with an unknown draw type or no points are skipped.
     */
    public void restoreToImage(String json) {
        strokes.clear();
        current = null;
        if (json != null && !json.isEmpty()) {
            try {
                List<Stroke> restored = GSON.fromJson(json, STROKE_LIST);
                if (restored != null) {
                    for (Stroke stroke : restored) {
                        if (isComplete(stroke)) {
                            strokes.add(stroke);
                        }
                    }
                }
            } catch (JsonParseException e) {
                Log.w(TAG, "restoreToImage: unreadable strokes", e);
            }
        }
        invalidate();
    }

    /** Removes every stroke. */
    public void clear() {
        strokes.clear();
        current = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A stylus keeps its stroke; a finger leaves the scrolling parent free to take over.
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (drawType == DrawType.ERASER) {
                    erase(event.getX(), event.getY());
                } else {
                    current = new Stroke();
                    current.color = penColor;
                    current.width = drawType == DrawType.MARKER ? penWidth * 4 : penWidth;
                    current.drawType = drawType;
                    current.points.add(new float[]{event.getX(), event.getY()});
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                movePen(event);
                break;
            case MotionEvent.ACTION_UP:
                movePen(event);
                finishStroke();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    boolean geometry = current.drawType.isGeometry();
                    current = null;
                    invalidate();
                    if (geometry && geometryViewListener != null) {
                        geometryViewListener.onCancelGeometry(this);
                    }
                }
                break;
            default:
                break;
        }
        if (motionEventCallback != null) {
            motionEventCallback.onMotionEvent(event);
        }
        return true;
    }

    private void movePen(MotionEvent event) {
        if (drawType == DrawType.ERASER && current == null) {
            for (int i = 0; i < event.getHistorySize(); i++) {
                erase(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            erase(event.getX(), event.getY());
            return;
        }
        if (current == null) {
            return;
        }
        if (current.drawType.isTwoPoint()) {
            if (current.points.size() > 1) {
                current.points.remove(1);
            }
        } else {
            for (int i = 0; i < event.getHistorySize(); i++) {
                current.points.add(new float[]{event.getHistoricalX(i), event.getHistoricalY(i)});
            }
        }
        current.points.add(new float[]{event.getX(), event.getY()});
        invalidate();
    }

    private void finishStroke() {
        Stroke stroke = current;
        current = null;
        if (stroke == null) {
            return;
        }
        if (!stroke.drawType.isGeometry()) {
            strokes.add(stroke);
            invalidate();
            return;
        }
        float[] a = stroke.points.get(0);
        float[] b = stroke.points.get(stroke.points.size() - 1);
        if (a[0] == b[0] && a[1] == b[1]) {
            invalidate();
            if (geometryViewListener != null) {
                geometryViewListener.onCancelGeometry(this);
            }
            return;
        }
        strokes.add(stroke);
        invalidate();
        if (geometryViewListener != null) {
            geometryViewListener.onSaveGeometry(this);
        }
    }

    /** Removes the strokes whose line passes near (x, y). */
    private void erase(float x, float y) {
        boolean removed = false;
        Iterator<Stroke> iterator = strokes.iterator();
        while (iterator.hasNext()) {
            Stroke stroke = iterator.next();
            if (touches(stroke, x, y, penWidth * 4 + stroke.width / 2)) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            drawStroke(canvas, stroke);
        }
        if (current != null) {
            drawStroke(canvas, current);
        }
    }

    private void drawStroke(Canvas canvas, Stroke stroke) {
        paint.setColor(stroke.color);
        paint.setStrokeWidth(stroke.width);
        if (stroke.drawType == DrawType.MARKER) {
            paint.setAlpha(Color.alpha(stroke.color) * 0x66 / 0xFF);
        }
        if (stroke.drawType == DrawType.DASHED || stroke.drawType == DrawType.DASHED_STRAIGHT_LINE) {
            paint.setPathEffect(new DashPathEffect(new float[]{stroke.width * 3, stroke.width * 3}, 0));
        } else {
            paint.setPathEffect(null);
        }
        path.reset();
        for (float[] line : outline(stroke)) {
            path.moveTo(line[0], line[1]);
            if (line.length == 2) {
                // A single point: a tiny segment so the round cap shows a dot.
                path.lineTo(line[0] + 0.1f, line[1]);
            }
            for (int i = 2; i + 1 < line.length; i += 2) {
                path.lineTo(line[i], line[i + 1]);
            }
        }
        canvas.drawPath(path, paint);
    }

    private static boolean isComplete(Stroke stroke) {
        if (stroke == null || stroke.drawType == null || stroke.points == null || stroke.points.isEmpty()) {
            return false;
        }
        for (float[] point : stroke.points) {
            if (point == null || point.length < 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * The stroke as polylines, each a flat array of x, y pairs: used both to draw it and to find it
     * under the eraser.
     */
    private static List<float[]> outline(Stroke stroke) {
        List<float[]> lines = new ArrayList<>();
        List<float[]> points = stroke.points;
        if (!stroke.drawType.isTwoPoint()) {
            float[] line = new float[points.size() * 2];
            for (int i = 0; i < points.size(); i++) {
                line[i * 2] = points.get(i)[0];
                line[i * 2 + 1] = points.get(i)[1];
            }
            lines.add(line);
            return lines;
        }
        float ax = points.get(0)[0];
        float ay = points.get(0)[1];
        float bx = points.get(points.size() - 1)[0];
        float by = points.get(points.size() - 1)[1];
        switch (stroke.drawType) {
            case RECTANGLE:
                lines.add(new float[]{ax, ay, bx, ay, bx, by, ax, by, ax, ay});
                break;
            case OVAL: {
                float cx = (ax + bx) / 2;
                float cy = (ay + by) / 2;
                float rx = Math.abs(bx - ax) / 2;
                float ry = Math.abs(by - ay) / 2;
                float[] line = new float[(OVAL_STEPS + 1) * 2];
                for (int i = 0; i <= OVAL_STEPS; i++) {
                    double angle = 2 * Math.PI * i / OVAL_STEPS;
                    line[i * 2] = (float) (cx + rx * Math.cos(angle));
                    line[i * 2 + 1] = (float) (cy + ry * Math.sin(angle));
                }
                lines.add(line);
                break;
            }
            case TRIANGLE: {
                // Apex in the middle of the down point's edge, base along the up point's edge.
                float cx = (ax + bx) / 2;
                lines.add(new float[]{cx, ay, bx, by, ax, by, cx, ay});
                break;
            }
            case ARROW: {
                lines.add(new float[]{ax, ay, bx, by});
                double angle = Math.atan2(by - ay, bx - ax);
                float head = (float) Math.min(stroke.width * 6, Math.hypot(bx - ax, by - ay) / 2);
                double spread = Math.PI / 6;
                lines.add(new float[]{
                        (float) (bx - head * Math.cos(angle - spread)), (float) (by - head * Math.sin(angle - spread)),
                        bx, by,
                        (float) (bx - head * Math.cos(angle + spread)), (float) (by - head * Math.sin(angle + spread))});
                break;
            }
            default:
                lines.add(new float[]{ax, ay, bx, by});
                break;
        }
        return lines;
    }

    private static boolean touches(Stroke stroke, float x, float y, float radius) {
        for (float[] line : outline(stroke)) {
            if (line.length == 2 && Math.hypot(line[0] - x, line[1] - y) <= radius) {
                return true;
            }
            for (int i = 0; i + 3 < line.length; i += 2) {
                if (distanceToSegment(x, y, line[i], line[i + 1], line[i + 2], line[i + 3]) <= radius) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double distanceToSegment(float x, float y, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lengthSquared = dx * dx + dy * dy;
        float t = lengthSquared == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(x - (x1 + t * dx), y - (y1 + t * dy));
    }
}
