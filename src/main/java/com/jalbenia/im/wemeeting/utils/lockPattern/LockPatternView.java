/*
 * Turns a finger drag across a 3x3 grid into an ordered list of cells and draws it. onTouchEvent
 * passes each touch point, including the batched historical points of a move, to detectAndAddHit.
 * That method maps the point to a cell through 60% hit bands, adds it and any jumped-over middle
 * cell to both pattern and patternDrawLookup, and the listener is then told. onDraw reads those
 * two structures plus the live finger position. A down starts over through clearPattern, an up
 * reports the pattern once, and a cancel drops it; geometry comes from onSizeChanged, so
 * squareWidth and squareHeight are zero before layout.
 */
package com.jalbenia.im.wemeeting.utils.lockPattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 3x3 grid of dots on which the user draws a gesture password by dragging across the dots.
 * The drawn cells are reported through {@link OnPatternListener}; the owner then shows the result
 * with {@link #setDisplayMode(DisplayMode)} and clears it with {@link #clearPattern()}.
 */
public class LockPatternView extends View {

    /**
     * Rings and dots outside the pattern use the grey; cells in the pattern use blue, or red once
     * the owner sets DisplayMode.Wrong.
     */
    private static final int COLOR_IDLE = Color.parseColor("#C8C8C8");
    private static final int COLOR_CORRECT = Color.parseColor("#2B82F6");
    private static final int COLOR_WRONG = Color.parseColor("#F93F25");

    /**
     * One dot of the grid.
     */
    public static class Cell {
        /**
         * Built once in the static block, so every Cell.of call returns one of the same nine
         * instances and pattern entries can be compared by identity.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }

        final int row;
        final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * The shared cell of the given place; cells can be compared with ==.
         */
        public static Cell of(int row, int column) {
            // A row or column outside 0..2 throws ArrayIndexOutOfBoundsException from the array
            // access.
            return CELLS[row][column];
        }
    }

    /**
     * How the current pattern is shown: while drawing or correct (blue), or wrong (red).
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * Callbacks while the user draws.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();

    /**
     * Cells in drawing order; capacity 9 because each cell can appear at most once.
     */
    private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
    /**
     * Mirrors pattern as a [row][column] flag grid, so membership checks and onDraw's selected
     * test need no list scan; addCell and clearPattern keep the two in step.
     */
    private final boolean[][] patternDrawLookup = new boolean[3][3];

    private OnPatternListener onPatternListener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    private boolean inStealthMode = false;
    private boolean enableHapticFeedback = true;
    private boolean patternInProgress = false;
    /**
     * The last finger position; onDraw extends the line from the last cell to this point while
     * patternInProgress is true.
     */
    private float inProgressX = -1;
    private float inProgressY = -1;
    /**
     * One third of the padded width and height, set in onSizeChanged; each cell is centred in its
     * square.
     */
    private float squareWidth;
    private float squareHeight;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // Rings are outlines and the path is a stroked polyline with rounded joins and ends, while
        // dotPaint keeps the default fill.
        ringPaint.setStyle(Paint.Style.STROKE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        enableHapticFeedback = tactileFeedbackEnabled;
    }

    /**
     * In stealth mode the drawn path is not shown (the "show gesture track" setting off).
     */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /**
     * Empties the list and the lookup grid together and resets to Correct, so the next drawing
     * starts blue; runs on each touch down and cancel, and whenever the owner calls it after
     * showing a result.
     */
    public void clearPattern() {
        pattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                patternDrawLookup[i][j] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        inputEnabled = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // e.g. width 900 and height 1200 give a 900x900 view; when the height is UNSPECIFIED, as
        // inside a vertical scroll container, the width alone sets the size.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = width;
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // e.g. w = 900 with no padding gives 300 per square, so getCenterXForColumn(1) returns 300
        // + 150 = 450.
        squareWidth = (w - getPaddingLeft() - getPaddingRight()) / 3.0f;
        squareHeight = (h - getPaddingTop() - getPaddingBottom()) / 3.0f;
    }

    private float getCenterXForColumn(int column) {
        return getPaddingLeft() + column * squareWidth + squareWidth / 2f;
    }

    private float getCenterYForRow(int row) {
        return getPaddingTop() + row * squareHeight + squareHeight / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // inputEnabled follows setEnabled and isEnabled is checked as well; a disabled view
        // returns false so touches pass through.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        // getAction is compared whole, so secondary-pointer events carry pointer index bits, land
        // in default and return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts from an empty pattern, discarding any result still on
                // screen.
                clearPattern();
                Cell hit = detectAndAddHit(event.getX(), event.getY());
                // The hit is tested before the listener hears onPatternStart, but its
                // onPatternCellAdded is sent after, so start always comes first.
                patternInProgress = true;
                if (onPatternListener != null) {
                    onPatternListener.onPatternStart();
                }
                if (hit != null) {
                    notifyCellAdded();
                }
                inProgressX = event.getX();
                inProgressY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move event batches intermediate samples; testing each historical point keeps a
                // fast swipe from skipping a cell whose hit band it crossed only between delivered
                // events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    if (detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i)) != null) {
                        notifyCellAdded();
                    }
                }
                if (detectAndAddHit(event.getX(), event.getY()) != null) {
                    notifyCellAdded();
                }
                inProgressX = event.getX();
                inProgressY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Clearing the flag stops onDraw from drawing the tail to the finger; the cells
                // stay on screen until clearPattern runs.
                patternInProgress = false;
                invalidate();
                // A touch that hit no cell reports nothing; the listener gets a copy, so later
                // clears don't change the list it holds.
                if (!pattern.isEmpty() && onPatternListener != null) {
                    onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without onPatternDetected; the listener hears
                // only onPatternCleared.
                patternInProgress = false;
                clearPattern();
                if (onPatternListener != null) {
                    onPatternListener.onPatternCleared();
                }
                return true;
            default:
                return false;
        }
    }

    private void notifyCellAdded() {
        if (enableHapticFeedback) {
            // FLAG_IGNORE_GLOBAL_SETTING plays the tick even when system-wide touch feedback is
            // off, leaving setTactileFeedbackEnabled as the only switch.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (onPatternListener != null) {
            // An unmodifiable snapshot: the listener can neither alter the view's list nor see it
            // change later.
            onPatternListener.onPatternCellAdded(Collections.unmodifiableList(new ArrayList<Cell>(pattern)));
        }
    }

    /**
     * Adds the cell under the point, and a skipped cell lying exactly between it and the last
     * cell (e.g. going from a corner to the opposite corner of a row passes the middle one).
     */
    private Cell detectAndAddHit(float x, float y) {
        Cell cell = checkForNewHit(x, y);
        if (cell == null) {
            return null;
        }
        // With no previous cell the first hit is added alone.
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // Both differences must be 0 or ±2, which picks out jumps that skip exactly one cell:
            // along a row, along a column, or corner to opposite corner through the centre; a move
            // such as (0,0) to (1,2) fails and adds only the target.
            if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
                // e.g. from (0,0) to (2,2): dRow = 2 and dColumn = 2 give middle (1,1); from (0,2)
                // to (0,0): dColumn = -2 gives middle column 1.
                int middleRow = last.row + dRow / 2;
                int middleColumn = last.column + dColumn / 2;
                // A middle cell already drawn is not repeated; otherwise it goes in before the
                // target, so the order follows the finger's path.
                if (!patternDrawLookup[middleRow][middleColumn]) {
                    addCell(Cell.of(middleRow, middleColumn));
                }
            }
        }
        // Callers notify once per returned cell, so a jumped middle cell arrives in the same
        // onPatternCellAdded list as the target.
        addCell(cell);
        return cell;
    }

    private void addCell(Cell cell) {
        patternDrawLookup[cell.row][cell.column] = true;
        pattern.add(cell);
    }

    private Cell checkForNewHit(float x, float y) {
        int row = getRowHit(y);
        int column = getColumnHit(x);
        // Points between hit bands, and cells already in the pattern, give null, so each cell
        // enters the pattern at most once.
        if (row < 0 || column < 0 || patternDrawLookup[row][column]) {
            return null;
        }
        return Cell.of(row, column);
    }

    private int getRowHit(float y) {
        // The hit band is the middle 60% of each square; e.g. squareHeight 300 with no padding
        // gives offset 60 and bands 60..240, 360..540 and 660..840, so a finger in the gaps
        // selects nothing.
        float hitSize = squareHeight * 0.6f;
        float offset = getPaddingTop() + (squareHeight - hitSize) / 2f;
        for (int i = 0; i < 3; i++) {
            float hitTop = offset + squareHeight * i;
            if (y >= hitTop && y <= hitTop + hitSize) {
                return i;
            }
        }
        return -1;
    }

    private int getColumnHit(float x) {
        float hitSize = squareWidth * 0.6f;
        float offset = getPaddingLeft() + (squareWidth - hitSize) / 2f;
        for (int i = 0; i < 3; i++) {
            float hitLeft = offset + squareWidth * i;
            if (x >= hitLeft && x <= hitLeft + hitSize) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // e.g. 300 px squares give a 90 px ring radius, a 7.2 px ring stroke, a 13.5 px line
        // width, and dots of 31.5 px when selected or 13.5 px otherwise.
        float radius = Math.min(squareWidth, squareHeight) * 0.3f;
        // Stealth mode hides the selection and the line only while the result is Correct; a Wrong
        // result is shown in red either way.
        boolean showPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        int activeColor = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        ringPaint.setStrokeWidth(radius * 0.08f);
        linePaint.setStrokeWidth(radius * 0.15f);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float cx = getCenterXForColumn(j);
                float cy = getCenterYForRow(i);
                boolean selected = patternDrawLookup[i][j] && showPath;
                ringPaint.setColor(selected ? activeColor : COLOR_IDLE);
                canvas.drawCircle(cx, cy, radius, ringPaint);
                dotPaint.setColor(selected ? activeColor : COLOR_IDLE);
                canvas.drawCircle(cx, cy, radius * (selected ? 0.35f : 0.15f), dotPaint);
            }
        }

        // Stops after the grid when the line is hidden or there is no cell to connect.
        if (!showPath || pattern.isEmpty()) {
            return;
        }
        linePaint.setColor(activeColor);
        // rewind clears the previous frame's segments while keeping the path's allocated storage.
        linePath.rewind();
        for (int i = 0; i < pattern.size(); i++) {
            Cell cell = pattern.get(i);
            float cx = getCenterXForColumn(cell.column);
            float cy = getCenterYForRow(cell.row);
            if (i == 0) {
                linePath.moveTo(cx, cy);
            } else {
                linePath.lineTo(cx, cy);
            }
        }
        // While the finger is down the line runs on from the last cell to the touch point; after a
        // down that hit no cell the pattern is empty and the return above skips this.
        if (patternInProgress) {
            linePath.lineTo(inProgressX, inProgressY);
        }
        canvas.drawPath(linePath, linePaint);
    }
}
