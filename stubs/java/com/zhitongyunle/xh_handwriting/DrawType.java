// Stand-in for the maker's xh_handwriting view library: written from this app's callers only.
package com.zhitongyunle.xh_handwriting;

/**
 * What a touch on a HandWritingView draws.
 */
public enum DrawType {
    // Pen styles, in the order of ChoicePenDrawTypeAdapter's icons.
    /** 手写：free line following the pen. */
    PEN,
    /** 直线：straight line from the down point to the up point. */
    STRAIGHT_LINE,
    /** 虚线：free dashed line. */
    DASHED,
    /** 虚直线：straight dashed line. */
    DASHED_STRAIGHT_LINE,
    /** 马克笔：wide, translucent free line. */
    MARKER,

    // Shapes (geometry), in the order of GraphResConfig's icons; each spans the down and up points.
    RECTANGLE,
    OVAL,
    TRIANGLE,
    ARROW,

    /** 橡皮擦：removes the strokes it touches. */
    ERASER;

    /** A shape drawn from the down point to the up point, reported through IGeometryViewListener. */
    public boolean isGeometry() {
        return this == RECTANGLE || this == OVAL || this == TRIANGLE || this == ARROW;
    }

    /** Only the down point and the latest point count (straight lines and shapes). */
    boolean isTwoPoint() {
        return this == STRAIGHT_LINE || this == DASHED_STRAIGHT_LINE || isGeometry();
    }
}
