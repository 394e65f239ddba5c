/*
 * Renders a grid puzzle board obtained from LevelManager and turns touches into moves on that
 * board. Columns and rows are laid out in groups of three, two half-size cells followed by a
 * full-size one, so each group of three indices spans two units of scale. Each onDraw recomputes
 * the layout, fills cellRects with screen-space cell bounds and lazily builds the start, goal,
 * entry and exit rects, the arrow bitmaps and the traced path; onTouchEvent and updatePath then
 * read that same state, so a frame must have been drawn before touches or path updates work. After
 * each move updatePath extends levelPath through the newly visited cells and retimes pathAnimator,
 * whose value onDraw and drawPlayer use to trace the line and move the marker. An endless pulse
 * animator and an endless goal animator feed sizes to the drawing code, and the goal animator
 * invalidates on every update, so the view redraws continuously while it runs.
 */
package com.brarato.oneway;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class GameView extends View {

    /**
     * Side length in pixels of a full-size cell; half-size cells are scale / 2. Set by
     * computeLayout on every onDraw and zeroed by clearState.
     */
    private float scale;
    /**
     * Screen-space bounds of each cell, indexed [column][row], already shifted by offsetX and
     * offsetY. Only non-block cells get a rect, in drawCells, so block cells stay null; touch
     * handling, path building and the marker code all look cells up here.
     */
    RectF[][] cellRects;
    /**
     * Margins around the board, 12 dp each, set in init.
     */
    int paddingX, paddingY;
    /**
     * Fading direction arrows added by addBurst; drawMarkers removes each one once its animator
     * has stopped.
     */
    ArrayList<Burst> bursts;
    /**
     * Touched cells recorded by onTouchEvent after an accepted move, each with its own one-second
     * animator.
     */
    ArrayList<Tap> taps;
    ArrayList<Object> extras;
    /**
     * Start area in board coordinates, before offsetX and offsetY are applied; it covers the
     * column left of the start and the start column. Drawn under the translated canvas in onDraw.
     */
    RectF startRect;
    /**
     * Goal cell in board coordinates; onTouchEvent subtracts the offsets from touch points before
     * testing it.
     */
    RectF goalRect;
    /**
     * Same area as startRect but shifted into screen coordinates; a rebuilt path starts at its
     * center and markers at a negative column are drawn on it.
     */
    RectF entryRect;
    /**
     * Screen-space copy of goalRect, used for the player once the board is at its end and for
     * markers whose column is at or past the right edge.
     */
    private RectF exitRect;
    /**
     * Size of the arrow marker, twice as wide as tall, derived from scale in loadArrowBitmaps;
     * null until the first draw.
     */
    RectF arrowSize;


    /**
     * When true, onDraw traces levelPath even before the level is solved.
     */
    private boolean showPath = false;
    Listener listener;
    /**
     * Pixel shift from view coordinates to board coordinates, recomputed by computeLayout so the
     * grid is centered inside the padding.
     */
    int offsetX;
    int offsetY;
    Paint arrowPaint;
    Paint outlinePaint;
    ValueAnimator pulseAnimator;
    Paint cellPaint;
    Paint startPaint;
    Paint goalPaint;
    Paint highlightPaint;
    Paint blockPaint;
    Paint borderPaint;
    Paint dotPaint;
    ValueAnimator goalAnimator;
    Paint greyPaint;
    Paint pathStrokePaint;
    /**
     * Measures levelPath for tracing; created lazily in updatePath and set back to null whenever
     * the path is rebuilt.
     */
    PathMeasure pathMeasure;
    ValueAnimator pathAnimator;
    /**
     * Lines and curves through the visited cell centers in screen coordinates, appended to move by
     * move in updatePath.
     */
    Path levelPath;
    CornerPathEffect cornerEffect = new CornerPathEffect(40.0f * getResources().getDisplayMetrics().density);
    /**
     * Reused each frame to hold the part of levelPath traced so far.
     */
    Path segmentPath = new Path();
    Path scratchPath = new Path();
    Bitmap leftArrowBitmap;
    Bitmap rightArrowBitmap;
    Bitmap forwardArrowBitmap;
    private Paint bitmapPaint;
    Bitmap leftRightArrowBitmap;
    Bitmap leftForwardArrowBitmap;
    Bitmap rightForwardArrowBitmap;
    Bitmap allArrowsBitmap;
    /**
     * SRC_IN keeps each connector bitmap's shape but repaints it in the bright accent color;
     * applied to the tile the player stands on.
     */
    PorterDuffColorFilter highlightFilter;


    /**
     * Every constructor ends in init(), which creates the paints, lists and animators that the
     * drawing code dereferences.
     */
    public GameView(Context context) {

        super(context);

        init();
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Drops all layout, bitmap and path state. initRects, loadArrowBitmaps and ensurePath only
     * rebuild what is null, stale or empty, so the next onDraw recomputes everything for the
     * current board. init() then creates fresh animators and paints, so the old endless ones are
     * cancelled first.
     */
    public void clearState() {
        pulseAnimator.cancel();
        goalAnimator.cancel();
        goalRect = null;
        startRect = null;
        exitRect = null;
        showPath = false;
        segmentPath = new Path();
        scale = 0;
        bursts = null;
        taps = null;
        extras = null;
        cellRects = null;
        arrowSize = null;
        paddingX = 0;
        paddingY = 0;
        offsetX = 0;
        offsetY = 0;
        levelPath = null;
        leftArrowBitmap = null;
        rightArrowBitmap = null;
        forwardArrowBitmap = null;
        leftRightArrowBitmap = null;
        leftForwardArrowBitmap = null;
        rightForwardArrowBitmap = null;
        allArrowsBitmap = null;
        entryRect = null;
        startRect = null;
        goalRect = null;
        pathMeasure = null;
        scratchPath = new Path();
        init();
    }

    /**
     * Discards the traced path and rebuilds it from the board's full history without tracing it
     * again. pathMeasure is nulled so updatePath measures the new path from scratch, and entryRect
     * and cellRects must exist from an earlier onDraw, because the rebuilt path starts at the
     * entry center.
     */
    public void resetPlayback() {
        levelPath = new Path();
        pathAnimator.cancel();
        pathAnimator.end();
        pathMeasure = null;
        replayPath(LevelManager.peekInstance().getBoard());
    }


    /**
     * Short-lived arrow shown at a board position with a facing; its animator runs 0 to 1 linearly
     * over one second and starts in the constructor. It registers no update listener, so the
     * frames that fade it come from other invalidations such as goalAnimator's.
     */
    class Burst {
        ValueAnimator animator;
        int column, row;
        Board.Direction direction;

        public Burst(int column, int row, Board.Direction direction) {
            this.direction = direction;
            this.column = column;
            this.row = row;
            animator = ValueAnimator.ofFloat(0.f, 1f);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(1000);
            animator.start();
        }
    }

    /**
     * Records a touched cell together with a one-second linear 0-to-1 animator started at
     * construction.
     */
    class Tap {
        ValueAnimator animator;
        int column, row;

        public Tap(int column, int row) {
            this.column = column;
            this.row = row;
            animator = ValueAnimator.ofFloat(0.f, 1f);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(1000);
            animator.start();
        }
    }

    /**
     * Captures the board's current position and facing; the column may lie outside the grid, and
     * drawMarkers maps that to entryRect or exitRect.
     */
    public void addBurst() {
        Board puzzle = LevelManager.peekInstance().getBoard();
        bursts.add(new Burst(puzzle.getCurrent().x, puzzle.getCurrent().y, puzzle.getDirection()));
    }

    public void restartLevel() {
        resetPlayback();
    }

    /**
     * onMoved follows each move accepted in onTouchEvent, and onPathFinished follows the end of a
     * trace when the board is at its end.
     */
    public interface Listener {
        public void onMoved();

        public void onPathFinished();
    }

    /**
     * Takes effect on the next redraw; nothing is invalidated here.
     */
    public void setShowPath(boolean show) {
        showPath = show;
    }

    /**
     * onTouchEvent calls the listener without a null check after every accepted move, so it has to
     * be set before touches arrive.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Builds the paints from theme colors, sets the padding and creates the three animators.
     * pulseAnimator swings between 0.98 and 1.02 each second for marker sizes, goalAnimator
     * repeats 0 to 1 and back every two seconds for the goal and hint pulses, and pathAnimator
     * runs once per trace with a duration that updatePath overwrites.
     */
    void init() {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }

        bursts = new ArrayList<>();
        taps = new ArrayList<>();
        levelPath = new Path();
        pulseAnimator = ValueAnimator.ofFloat(0.98f, 1.02f);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.setDuration(1000);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.start();

        // Every frame of a trace invalidates, so onDraw redraws the growing segment and the moving
        // marker.
        pathAnimator = new ValueAnimator();
        pathAnimator.setDuration(2000);
        pathAnimator.setFloatValues(0.f, 1.0f);
        pathAnimator.setInterpolator(new LinearInterpolator());
        pathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        pathAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a trace that ends with the board at its goal reports completion; traces of
                // ordinary moves end without a callback.
                if (LevelManager.peekInstance().getBoard().isAtEnd()) {
                    if (listener != null) {
                        listener.onPathFinished();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        goalAnimator = new ValueAnimator();
        goalAnimator.setDuration(2000);
        goalAnimator.setFloatValues(0.f, 1.0f);
        goalAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        goalAnimator.setRepeatCount(ValueAnimator.INFINITE);
        goalAnimator.setRepeatMode(ValueAnimator.REVERSE);
        // Invalidating on every update keeps the view redrawing while this animator runs, which
        // also advances bursts and the pulse.
        goalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        goalAnimator.start();

        arrowPaint = new Paint();
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arrowPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2);

        highlightPaint = new Paint();
        highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccentBright));
        highlightPaint.setStyle(Paint.Style.FILL);

        blockPaint = new Paint();
        blockPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        blockPaint.setStyle(Paint.Style.FILL);

        greyPaint = new Paint();
        greyPaint.setColor(Color.rgb(0x66, 0x66, 0x66));
        greyPaint.setStyle(Paint.Style.FILL);

        cellPaint = new Paint();
        cellPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        cellPaint.setStyle(Paint.Style.FILL);

        startPaint = new Paint();
        startPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        startPaint.setStyle(Paint.Style.FILL);

        goalPaint = new Paint();
        goalPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccentLight));
        goalPaint.setStyle(Paint.Style.FILL);


        pathStrokePaint = new Paint();
        pathStrokePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccentLight));
        pathStrokePaint.setAlpha(200);
        pathStrokePaint.setStyle(Paint.Style.STROKE);
        pathStrokePaint.setStrokeWidth(10);
        pathStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        pathStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);

        bitmapPaint = new Paint();

        // Density-scaled so the margin is 12 dp on every screen; onDraw applies it on all four
        // sides.
        paddingX = (int) (12 * getResources().getDisplayMetrics().density);
        paddingY = (int) (12 * getResources().getDisplayMetrics().density);

        dotPaint = new Paint();
        dotPaint.setColor(Color.WHITE);
        dotPaint.setStrokeWidth(2);
        dotPaint.setStyle(Paint.Style.STROKE);

        highlightFilter = new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccentBright), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns a BitmapDrawable's own bitmap as is, so the caller shares it with the drawable. Any
     * other drawable is rendered into a new ARGB_8888 bitmap at its intrinsic size; when that size
     * is unknown or zero, reported as zero or negative, a 1 x 1 bitmap is used so createBitmap
     * gets valid dimensions.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Rebuilds every arrow bitmap only when none exist yet or the left arrow's width no longer
     * equals (int)(scale / 2), so repeated draws at the same scale reuse them. Each bitmap is
     * scale / 2 wide and scale tall; for scale 100 that is 50 x 100.
     */
    void loadArrowBitmaps(Context context, float scale) {
        float arrowScale = scale / 2;
        if (context != null && (leftArrowBitmap == null || leftArrowBitmap.getWidth() != (int) arrowScale)) {

            Bitmap sourceLeftBitmap = drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.arrow_left));
            Bitmap sourceRightBitmap = drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.arrow_right));
            Bitmap sourceForwardBitmap = drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.arrow_forward));
            leftArrowBitmap = Bitmap.createScaledBitmap(sourceLeftBitmap, (int) arrowScale, (int) (arrowScale * 2), true);
            rightArrowBitmap = Bitmap.createScaledBitmap(sourceRightBitmap, (int) arrowScale, (int) (arrowScale * 2), true);
            forwardArrowBitmap = Bitmap.createScaledBitmap(sourceForwardBitmap, (int) arrowScale, (int) (arrowScale * 2), true);

            // Each combined arrow starts as a fresh scaled copy of one source and has the other
            // arrows drawn over it at the origin, which lines up because all of them share one
            // size.
            leftRightArrowBitmap = Bitmap.createScaledBitmap(sourceLeftBitmap, (int) arrowScale, (int) (arrowScale * 2), true);
            Canvas canvas = new Canvas(leftRightArrowBitmap);
            canvas.drawBitmap(rightArrowBitmap, 0, 0, bitmapPaint);

            leftForwardArrowBitmap = Bitmap.createScaledBitmap(sourceLeftBitmap, (int) arrowScale, (int) (arrowScale * 2), true);
            Canvas leftForwardCanvas = new Canvas(leftForwardArrowBitmap);
            leftForwardCanvas.drawBitmap(forwardArrowBitmap, 0, 0, bitmapPaint);

            rightForwardArrowBitmap = Bitmap.createScaledBitmap(sourceRightBitmap, (int) arrowScale, (int) (arrowScale * 2), true);
            Canvas rightForwardCanvas = new Canvas(rightForwardArrowBitmap);
            rightForwardCanvas.drawBitmap(forwardArrowBitmap, 0, 0, bitmapPaint);

            allArrowsBitmap = Bitmap.createScaledBitmap(sourceRightBitmap, (int) arrowScale, (int) (arrowScale * 2), true);
            Canvas allArrowsCanvas = new Canvas(allArrowsBitmap);
            allArrowsCanvas.drawBitmap(leftArrowBitmap, 0, 0, bitmapPaint);
            allArrowsCanvas.drawBitmap(forwardArrowBitmap, 0, 0, bitmapPaint);

            // Both are a quarter of scale; for scale 100 each is 25, giving an arrowSize of 50 x
            // 25.
            int width = (int) (arrowScale * 0.5);
            int height = (int) (arrowScale * 0.5);
            arrowSize = new RectF(0, 0, width * 2, height);

            // createScaledBitmap can hand back its source when no resize is needed, so a source is
            // recycled only when it differs from the scaled result and did not come from a
            // BitmapDrawable, whose bitmap belongs to the drawable.
            if (sourceLeftBitmap != leftArrowBitmap) {
                if (!(ContextCompat.getDrawable(context, R.drawable.arrow_left) instanceof BitmapDrawable)) {
                    sourceLeftBitmap.recycle();
                }
            }
            if (sourceRightBitmap != rightArrowBitmap) {
                if (!(ContextCompat.getDrawable(context, R.drawable.arrow_right) instanceof BitmapDrawable)) {
                    sourceRightBitmap.recycle();
                }
            }
            if (sourceForwardBitmap != forwardArrowBitmap) {
                if (!(ContextCompat.getDrawable(context, R.drawable.arrow_forward) instanceof BitmapDrawable)) {
                    sourceForwardBitmap.recycle();
                }
            }

        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The endless animators would otherwise keep this view alive and redrawing.
        pulseAnimator.cancel();
        goalAnimator.cancel();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Board puzzle = null;
        // In the layout editor a level bundled in assets is parsed so the preview shows a board;
        // at run time the board comes from LevelManager. If neither yields a board nothing is
        // drawn.
        if (isInEditMode()) {

            try {
                InputStream is = getContext().getAssets().open("level_14_14_d_60_s_7_e_10.lvl");
                InputStreamReader in = new InputStreamReader(is);
                puzzle = Board.parse(new BufferedReader(in));
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            puzzle = LevelManager.getInstance(getContext()).getBoard();
        }

        if (puzzle == null) {
            return;
        }

        float width = getWidth();
        float height = getHeight();


        // The save covers only the cells and the start and goal rects, which are placed in board
        // coordinates; everything after restore uses the screen coordinates already stored in
        // cellRects, entryRect and exitRect.
        canvas.save();
        float usableWidth = width - paddingX * 2;
        float usableHeight = height - paddingY * 2;

        int columns = puzzle.getWidth();
        int rows = puzzle.getHeight();

        // Order matters: computeLayout sets scale and the offsets that initRects and drawCells
        // read, drawCells fills cellRects, and ensurePath needs both cellRects and entryRect
        // before it can rebuild levelPath.
        ensureCellRects(columns, rows);
        computeLayout(usableWidth, usableHeight, columns, rows);

        canvas.translate(offsetX, offsetY);

        // Only rects that are null are created, so they keep the geometry of the first layout
        // until clearState drops them.
        initRects(puzzle, scale);

        loadArrowBitmaps(getContext(), scale);

        drawCells(canvas, puzzle, columns, rows, scale);

        ensurePath(puzzle);

        drawStartAndGoal(canvas, puzzle);

        canvas.restore();

        drawConnectors(canvas, puzzle);

        drawStartArrow(canvas, puzzle);


        // The trace shows when requested or once the level is solved; its length follows
        // pathAnimator's fraction, so while animating it grows from the entry toward the player.
        // Stroke width is 15% of scale, 15 px for scale 100.
        if(showPath || puzzle.isAtEnd()) {

            pathStrokePaint.setStrokeWidth(scale * 0.15f);
            Log.d("PATH", "Stroke Width: " + pathStrokePaint.getStrokeWidth());

            if (pathMeasure != null) {
                segmentPath.reset();
                pathMeasure.getSegment(0, pathAnimator.getAnimatedFraction() * pathMeasure.getLength(), segmentPath, true);
                canvas.drawPath(segmentPath, pathStrokePaint);
                Log.d("PATH", "Result: " + new PathMeasure(segmentPath, false).getLength());
            }

        }

        // Hints, markers and the player come last so they sit above the connectors and the trace.
        drawHints(canvas, puzzle);

        drawMarkers(canvas, puzzle);

        drawPlayer(canvas, puzzle);
    }

    /**
     * Converts cell counts to scale units: each full group of three cells spans 2 units and each
     * leftover cell 0.5. With 14 columns in a 1000 px usable width, 4 groups give 8 units and 2
     * leftovers give 1, so widthUnits is 9 and scale is at most 1000 / 10 = 100, the divisor
     * holding one unit more than the grid. offsetX then centers the 900 px grid: padding plus 50.
     */
    private void computeLayout(float width, float height, int columns, int rows) {
        float widthUnits = (columns / 3) * 2 + (columns % 3) * 0.5f;
        float heightUnits = (rows / 3) * 2 + (rows % 3) * 0.5f;

        scale = Math.min(width / (1 + widthUnits), height / (heightUnits));
        float gridWidth = widthUnits * scale;
        float gridHeight = heightUnits * scale;


        offsetX = paddingX + (int) ((width - gridWidth) / 2.f);
        offsetY = paddingY + (int) ((height - gridHeight) / 2.f);
    }

    /**
     * Reallocates only when the board size changes; the new array holds nulls that drawCells fills
     * in.
     */
    private void ensureCellRects(int columns, int rows) {
        if (cellRects == null || cellRects.length != columns || cellRects[0].length != rows) {
            cellRects = new RectF[columns][rows];
        }
    }

    /**
     * Builds the four rects from the board's start and end positions with cellOffset. Only the
     * entry and exit copies are shifted by the current offsets; startRect and goalRect stay in
     * board coordinates for drawing under the translated canvas. With start.x = 0 the start area
     * begins at cellOffset(-1) = -0.5 × scale, because Java's integer division and remainder
     * truncate toward zero.
     */
    private void initRects(Board puzzle, float scale) {
        if (startRect == null) {
            startRect = new RectF(cellOffset(scale, puzzle.getStart().x - 1), cellOffset(scale, puzzle.getStart().y), cellOffset(scale, puzzle.getStart().x + 1), cellOffset(scale, puzzle.getStart().y + 1));
        }
        if (goalRect == null) {
            goalRect = new RectF(cellOffset(scale, puzzle.getEnd().x), cellOffset(scale, puzzle.getEnd().y), cellOffset(scale, puzzle.getEnd().x + 1), cellOffset(scale, puzzle.getEnd().y + 1));
        }
        if (exitRect == null) {
            exitRect = new RectF(cellOffset(scale, puzzle.getEnd().x), cellOffset(scale, puzzle.getEnd().y), cellOffset(scale, puzzle.getEnd().x + 1), cellOffset(scale, puzzle.getEnd().y + 1));
            exitRect.offset(offsetX, offsetY);
        }
        if (entryRect == null) {
            entryRect = new RectF(cellOffset(scale, puzzle.getStart().x - 1), cellOffset(scale, puzzle.getStart().y), cellOffset(scale, puzzle.getStart().x + 1), cellOffset(scale, puzzle.getStart().y + 1));
            entryRect.offset(offsetX, offsetY);
        }

    }

    /**
     * Draws every cell in board coordinates under the translated canvas; a column or row whose
     * index % 3 == 2 is full scale, the others half. Block tiles are painted but get no rect, so
     * touches there miss the hit test; for other tiles the screen-space rect is updated in place
     * every frame.
     */
    private void drawCells(Canvas canvas, Board puzzle, int columns, int rows, float scale) {
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {

                Board.Tile tile = puzzle.tileAt(c, r);

                canvas.save();
                float x = cellOffset(scale, c);
                float y = cellOffset(scale, r);
                float cellWidth = c % 3 != 2 ? scale / 2 : scale;
                float cellHeight = r % 3 != 2 ? scale / 2 : scale;

                canvas.translate(x, y);
                if (tile.getType() == Board.TileType.BLOCK) {
                    canvas.drawRect(0, 0, cellWidth, cellHeight, blockPaint);
                    canvas.restore();
                } else {
                    canvas.drawRect(0, 0, cellWidth, cellHeight, cellPaint);
                    if (cellRects[c][r] == null) {
                        cellRects[c][r] = new RectF();
                    }
                    cellRects[c][r].set(x + offsetX, y + offsetY, cellWidth + (offsetX + x), cellHeight + (offsetY + y));

                    canvas.restore();
                }

            }
        }
    }

    /**
     * While stepForward() reports true the goal is scaled about its own center by 1 to 1.2
     * following goalAnimator; otherwise it is drawn at rest. Translating to the center first makes
     * the scale grow the rect in place instead of pushing it away from the origin.
     */
    private void drawStartAndGoal(Canvas canvas, Board puzzle) {
        canvas.drawRect(startRect, startPaint);

        canvas.save();

        if (puzzle.stepForward()) {
            canvas.translate(goalRect.centerX(), goalRect.centerY());
            canvas.scale(goalAnimator.getAnimatedFraction() * 0.2f + 1, goalAnimator.getAnimatedFraction() * 0.2f + 1);
            canvas.drawRect(-goalRect.width() / 2, -goalRect.height() / 2, goalRect.width() / 2, goalRect.height() / 2, goalPaint);
        } else {
            canvas.drawRect(goalRect, goalPaint);
        }
        canvas.restore();
    }

    /**
     * Rebuilds the path from the whole history only while it is empty, as after init or
     * resetPlayback; otherwise updatePath keeps it current move by move.
     */
    private void ensurePath(Board puzzle) {

        if (levelPath == null) {
            levelPath = new Path();
        }
        if (levelPath.isEmpty()) {

            replayPath(LevelManager.peekInstance().getBoard());
        }
    }

    /**
     * Stopped bursts are removed in place with i-- so the element that slides into index i is not
     * skipped. Each live burst fades linearly from alpha 255 to 0 over its second; columns left of
     * the grid map to entryRect and columns at or past the width to exitRect.
     */
    private void drawMarkers(Canvas canvas, Board puzzle) {

        for (int i = 0; i < bursts.size(); i++) {
            if (!bursts.get(i).animator.isRunning()) {
                bursts.remove(i);
                i--;
                continue;
            }
            Burst burst = bursts.get(i);
            RectF rect;
            if (burst.column < 0) {
                rect = entryRect;
            } else if (burst.column >= puzzle.getWidth()) {
                rect = exitRect;
            } else {
                rect = cellRects[burst.column][burst.row];
            }
            arrowPaint.setAlpha((int) (255 * (1 - burst.animator.getAnimatedFraction())));
            drawArrowAt(canvas, rect.centerX(), rect.centerY(), burst.direction);
        }

        // While a trace plays, an outlined arrow marks the board's current cell and facing; the
        // fill style is restored right after so bursts and the player keep solid arrows.
        if (pathAnimator.isRunning()) {

            RectF rect;
            if (puzzle.getCurrent().x < 0) {
                rect = entryRect;
            } else if (puzzle.getCurrent().x >= puzzle.getWidth()) {
                rect = exitRect;
            } else {
                rect = cellRects[puzzle.getCurrentTile().column][puzzle.getCurrentTile().row];
            }
            float x = rect.centerX();
            float y = rect.centerY();
            arrowPaint.setAlpha(255);
            arrowPaint.setStyle(Paint.Style.STROKE);
            drawArrowAt(canvas, x, y, puzzle.getDirection());
            arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        // Reset so the player arrow drawn next is fully opaque regardless of how far the last
        // burst had faded.
        arrowPaint.setAlpha(255);
    }

    /**
     * During a trace the marker rides the path: getPosTan gives the point at the animated fraction
     * of the length and its tangent, and the rect is rotated by atan2 of the tangent to face along
     * the path. Otherwise the arrow sits at the center of the exit, entry or current cell, which
     * needs the current position inside the grid whenever the board is neither at start nor at
     * end.
     */
    private void drawPlayer(Canvas canvas, Board puzzle) {
        Position playerPosition = puzzle.getCurrent();
        RectF playerRect;
        if (puzzle.isAtEnd()) {
            playerRect = exitRect;
        } else if (puzzle.isAtStart()) {
            playerRect = entryRect;
        } else {
            playerRect = cellRects[playerPosition.x][playerPosition.y];
        }

        if (pathMeasure != null && !levelPath.isEmpty() && pathAnimator.isRunning()) {
            float[] pos = new float[2];
            float[] tangent = new float[2];
            pathMeasure.getPosTan((float) pathAnimator.getAnimatedValue() * pathMeasure.getLength(), pos, tangent);
            canvas.save();
            canvas.translate(pos[0], pos[1]);
            canvas.rotate((float) Math.toDegrees(Math.atan2(tangent[1], tangent[0])), 0, 0);
            float pulseScale = (float) pulseAnimator.getAnimatedValue();
            // Both sides grow by the width times the pulse offset: with arrowSize 50 x 25 and
            // pulse 1.02, dX = 51 and dY = 26.
            float dX = arrowSize.width() + (arrowSize.width() * (pulseScale - 1));
            float dY = arrowSize.height() + (arrowSize.width() * (pulseScale - 1));
            canvas.drawRect(-dX / 2, -dY / 2, dX / 2, dY / 2, arrowPaint);
            canvas.restore();
        } else {
            drawArrow(canvas, puzzle, playerRect.centerX(), playerRect.centerY());
        }

    }

    /**
     * Picks the start arrow from the segment of the tile right of the start, testing openings of
     * that segment's southwest and southeast tiles. startRect is in board coordinates, so the
     * offsets are added here because the canvas is no longer translated. The bitmap is turned 90
     * degrees and placed with its bottom center on the start center.
     */
    private void drawStartArrow(Canvas canvas, Board puzzle) {
        Position startPos = puzzle.getStart();
        Board.Segment startSegment = puzzle.tileAt(startPos.x + 1, startPos.y).getSegment();


        canvas.save();
        canvas.translate(startRect.centerX() + offsetX, startRect.centerY() + offsetY);

        boolean left = startSegment.getSouthwestTile().hasOpening(Board.Direction.LEFT, Board.Direction.DOWN);
        boolean up = startSegment.getSouthwestTile().hasOpening(Board.Direction.LEFT, Board.Direction.RIGHT) && startSegment.getSoutheastTile().hasOpening(Board.Direction.LEFT, Board.Direction.RIGHT);
        boolean down = startSegment.getSouthwestTile().hasOpening(Board.Direction.LEFT, Board.Direction.RIGHT) && startSegment.getSoutheastTile().hasOpening(Board.Direction.LEFT, Board.Direction.UP)
                && startSegment.getSoutheastTile().hasOpening(Board.Direction.DOWN, Board.Direction.UP);

        // Arguments are positional: down picks the left arrow, left the right arrow and up the
        // forward arrow.
        Bitmap bitmap = selectArrowBitmap(down, left, up);
        if (bitmap != null) {
            canvas.save();
            canvas.rotate(90);
            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2, -bitmap.getHeight(), bitmapPaint);
            canvas.restore();
        }

        canvas.restore();
    }

    /**
     * Packs the flags into a 3-bit index by position: the first argument adds 1 and selects the
     * left arrow, the second adds 2 for the right arrow and the third adds 4 for the forward
     * arrow, with combined bitmaps for mixes. First and third true gives 5 and
     * leftForwardArrowBitmap. Index 0 returns null and callers then draw nothing; before
     * loadArrowBitmaps has run every result is null.
     */
    private Bitmap selectArrowBitmap(boolean up, boolean left, boolean down) {
        Bitmap arrow = null;
        int index = (up ? 1 : 0) + (left ? 2 : 0) + (down ? 4 : 0);
        switch (index) {
            case 1:
                arrow = leftArrowBitmap;
                break;
            case 2:
                arrow = rightArrowBitmap;
                break;
            case 3:
                arrow = leftRightArrowBitmap;
                break;
            case 4:
                arrow = forwardArrowBitmap;
                break;
            case 5:
                arrow = leftForwardArrowBitmap;
                break;
            case 6:
                arrow = rightForwardArrowBitmap;
                break;
            case 7:
                arrow = allArrowsBitmap;
                break;
            default:
                break;
        }
        return arrow;
    }

    private void drawArrow(Canvas canvas, Board puzzle, float x, float y) {
        drawArrowAt(canvas, x, y, puzzle.getDirection());
    }

    /**
     * Draws the marker as an arrowSize rect centered on the point. LEFT keeps the unrotated
     * orientation, UP turns 90 degrees, RIGHT 180 and DOWN -90, then the pulse scales it between
     * 0.98 and 1.02. Needs arrowSize, so it works only after loadArrowBitmaps.
     */
    private void drawArrowAt(Canvas canvas, float x, float y, Board.Direction direction) {
        canvas.save();

        canvas.translate(x, y);

        switch (direction) {
            case UP:
                canvas.rotate(90);
                break;
            case RIGHT:
                canvas.rotate(180);
                break;
            case DOWN:
                canvas.rotate(-90);
                break;
            default:
                break;
        }
        float pulseScale = (float) pulseAnimator.getAnimatedValue();
        canvas.scale(pulseScale, pulseScale);
        canvas.drawRect(-arrowSize.width() / 2, -arrowSize.height() / 2, arrowSize.width() / 2, arrowSize.height() / 2, arrowPaint);
        canvas.restore();
    }


    /**
     * Marks enterable segments with pulsing circles. cellSize is the larger side of cell [2][0], a
     * full-width column with a half-height row, so it equals scale; this needs at least three
     * columns and a non-block tile there. The radius runs from 0.2 to 0.3 of cellSize and the
     * stroke from 10 to 15 px with goalAnimator, at alpha 100, and each circle sits half a
     * cellSize right of and below the top-left of the segment's northwest cell.
     */
    private void drawHints(Canvas canvas, Board puzzle) {


        int accentColor = getResources().getColor(R.color.colorAccent);
        float fraction = goalAnimator.getAnimatedFraction();
        float cellSize = cellRects[2][0].height() > cellRects[2][0].width() ? cellRects[2][0].height() : cellRects[2][0].width();
        float hintSize = cellSize * 0.2f + (cellSize * 0.1f * fraction);

        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(fraction * 5.f + 10);
        dotPaint.setColor(accentColor);
        dotPaint.setAlpha(100);

        if(puzzle.isAtStart()) {
            // Segments reachable by the first moves away from the start
            if(puzzle.canMoveBetween(puzzle.start.x + 1, puzzle.start.y + 1, puzzle.start.x + 1, puzzle.start.y, Board.Direction.LEFT)) {
                Board.Tile tile = puzzle.tileAt(puzzle.start.x + 1, puzzle.start.y + 1).getSegment().getNorthwestTile();
                RectF rectF = cellRects[tile.column][tile.row];
                canvas.drawCircle(rectF.left + cellSize / 2, rectF.top + cellSize / 2, hintSize, dotPaint);
            }

            // The second and third hints need every canMoveBetween check in their chain, two and
            // three cells long, to pass before the dot is drawn.
            if(puzzle.canMoveBetween(puzzle.start.x + 2, puzzle.start.y, puzzle.start.x + 1, puzzle.start.y, Board.Direction.LEFT) &&
                    puzzle.canMoveBetween(puzzle.start.x + 3, puzzle.start.y, puzzle.start.x + 2, puzzle.start.y, Board.Direction.LEFT)) {

                Board.Tile tile = puzzle.tileAt(puzzle.start.x + 3, puzzle.start.y).getSegment().getNorthwestTile();
                RectF rectF = cellRects[tile.column][tile.row];
                canvas.drawCircle(rectF.left + cellSize / 2, rectF.top + cellSize / 2, hintSize, dotPaint);
            }

            if(puzzle.canMoveBetween(puzzle.start.x + 2, puzzle.start.y, puzzle.start.x + 1, puzzle.start.y, Board.Direction.LEFT) &&
                            puzzle.canMoveBetween(puzzle.start.x + 2, puzzle.start.y - 1, puzzle.start.x + 2, puzzle.start.y, Board.Direction.LEFT) &&
                            puzzle.canMoveBetween(puzzle.start.x + 2, puzzle.start.y - 2, puzzle.start.x + 2, puzzle.start.y - 1, Board.Direction.DOWN)) {

                Board.Tile tile = puzzle.tileAt(puzzle.start.x + 2, puzzle.start.y - 2).getSegment().getNorthwestTile();
                RectF rectF = cellRects[tile.column][tile.row];
                canvas.drawCircle(rectF.left + cellSize / 2, rectF.top + cellSize / 2, hintSize, dotPaint);
            }
        }

        // Every other segment gets a dot purely on tryEnterSegment; null slots, crossings and the
        // segment the player occupies are skipped.
        Board.Segment[][] segments = puzzle.getSegments();
        for (int c = 0; c < segments.length; c++) {
            for (int r = 0; r < segments[0].length; r++) {
                Board.Segment segment = segments[c][r];

                if(segment == null) {
                    continue;
                }

                if(segment.type == Board.SegmentType.CROSSING) {
                    continue;
                }

                Board.Tile currentTile = puzzle.getCurrentTile();
                if(currentTile != null && currentTile.getSegment() == segment) {
                    continue;
                }

                if (puzzle.tryEnterSegment(segment)) {
                    Board.Tile tile = segment.getNorthwestTile();
                    RectF rectF = cellRects[tile.column][tile.row];
                    canvas.drawCircle(rectF.left + cellSize / 2, rectF.top + cellSize / 2, hintSize, dotPaint);
                }


            }
        }
    }

    /**
     * Draws, at the center of each tile of every non-crossing segment, the arrows for the
     * continuations open from that tile, in screen coordinates. Each of the four opening pairs
     * inspects up to three tiles along its direction: right comes from the next tile alone, down
     * from the next two, and left from the next two plus one to the side. The pairs are drawn
     * rotated by 90, -90, 180 and 0 degrees.
     */
    private void drawConnectors(Canvas canvas, Board puzzle) {

        Board.Segment[][] segments = puzzle.getSegments();
        for (int c = 0; c < segments.length; c++) {
            for (int r = 0; r < segments[0].length; r++) {
                Board.Segment segment = segments[c][r];

                if (segment == null) {
                    continue;
                }

                if(segment.type == Board.SegmentType.CROSSING) {
                    continue;
                }

                for (Board.Tile tile : segment.getTiles()) {
                    canvas.save();
                    RectF rect = cellRects[tile.column][tile.row];
                    canvas.translate(rect.centerX(), rect.centerY());

                    // The filter is set on every tile, not only the highlighted one, because
                    // bitmapPaint is shared across iterations and would otherwise keep the
                    // previous tile's tint.
                    if (tile.column == puzzle.getCurrent().x && tile.row == puzzle.getCurrent().y) {
                        bitmapPaint.setColorFilter(highlightFilter);
                    } else {
                        bitmapPaint.setColorFilter(null);
                    }

                    if (tile.hasOpening(Board.Direction.LEFT, Board.Direction.RIGHT)) {
                        boolean left = false, right = false, down = false;
                        Board.Tile lower = puzzle.tileAt(tile.getColumn() + 1, tile.getRow());
                        if (lower != null && lower.hasOpening(Board.Direction.LEFT, Board.Direction.DOWN)) {
                            right = true;
                        }
                        Board.Tile further = puzzle.tileAt(tile.getColumn() + 2, tile.getRow());
                        if (lower != null && further != null && lower.hasOpening(Board.Direction.LEFT, Board.Direction.RIGHT) && further.hasOpening(Board.Direction.LEFT, Board.Direction.RIGHT)) {
                            down = true;
                        }
                        Board.Tile evenFurther = puzzle.tileAt(tile.getColumn() + 2, tile.getRow() - 1);
                        if (lower != null && further != null && evenFurther != null && lower.hasOpening(Board.Direction.LEFT, Board.Direction.RIGHT) && further.hasOpening(Board.Direction.LEFT, Board.Direction.UP) && evenFurther.hasOpening(Board.Direction.DOWN, Board.Direction.UP)) {
                            left = true;
                        }
                        // Positional again: left selects the left arrow, right the right arrow and
                        // down the forward arrow. If only the next tile opens toward DOWN, right
                        // alone is set, giving index 2 and rightArrowBitmap.
                        Bitmap bitmap = selectArrowBitmap(left, right, down);
                        if (bitmap != null) {
                            canvas.save();
                            canvas.rotate(90);
                            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2, -bitmap.getHeight(), bitmapPaint);
                            canvas.restore();
                        }
                    }
                    if (tile.hasOpening(Board.Direction.RIGHT, Board.Direction.LEFT)) {
                        boolean left = false, right = false, down = false;
                        Board.Tile lower = puzzle.tileAt(tile.getColumn() - 2, tile.getRow() + 1);
                        Board.Tile further = puzzle.tileAt(tile.getColumn() - 1, tile.getRow());
                        Board.Tile evenFurther = puzzle.tileAt(tile.getColumn() - 2, tile.getRow());
                        if (further != null && further.hasOpening(Board.Direction.RIGHT, Board.Direction.UP)) {
                            right = true;
                        }
                        if (further != null && evenFurther != null && further.hasOpening(Board.Direction.RIGHT, Board.Direction.LEFT) && evenFurther.hasOpening(Board.Direction.RIGHT, Board.Direction.LEFT)) {
                            down = true;
                        }
                        if (further != null && evenFurther != null && lower != null && further.hasOpening(Board.Direction.RIGHT, Board.Direction.LEFT) && evenFurther.hasOpening(Board.Direction.RIGHT, Board.Direction.DOWN) && lower.hasOpening(Board.Direction.UP, Board.Direction.DOWN)) {
                            left = true;
                        }
                        Bitmap bitmap = selectArrowBitmap(left, right, down);
                        if (bitmap != null) {
                            canvas.save();
                            canvas.rotate(-90);
                            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2, -bitmap.getHeight(), bitmapPaint);

                            canvas.restore();
                        }

                    }
                    if (tile.hasOpening(Board.Direction.UP, Board.Direction.DOWN)) {
                        boolean left = false, right = false, down = false;
                        Board.Tile further = puzzle.tileAt(tile.getColumn(), tile.getRow() + 2);
                        Board.Tile evenFurther = puzzle.tileAt(tile.getColumn() + 1, tile.getRow() + 2);
                        Board.Tile lower = puzzle.tileAt(tile.getColumn(), tile.getRow() + 1);
                        if (lower != null && lower.hasOpening(Board.Direction.UP, Board.Direction.LEFT)) {
                            right = true;
                        }
                        if (lower != null && further != null && lower.hasOpening(Board.Direction.UP, Board.Direction.DOWN) && further.hasOpening(Board.Direction.UP, Board.Direction.DOWN)) {
                            down = true;
                        }
                        if (lower != null && further != null && evenFurther != null && lower.hasOpening(Board.Direction.UP, Board.Direction.DOWN) && further.hasOpening(Board.Direction.UP, Board.Direction.RIGHT) && evenFurther.hasOpening(Board.Direction.LEFT, Board.Direction.RIGHT)) {
                            left = true;
                        }
                        Bitmap bitmap = selectArrowBitmap(left, right, down);
                        if (bitmap != null) {
                            canvas.save();
                            canvas.rotate(180);
                            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2, -bitmap.getHeight(), bitmapPaint);
                            canvas.restore();
                        }

                    }
                    if (tile.hasOpening(Board.Direction.DOWN, Board.Direction.UP)) {
                        boolean left = false, right = false, down = false;
                        Board.Tile lower = puzzle.tileAt(tile.getColumn(), tile.getRow() - 1);
                        Board.Tile further = puzzle.tileAt(tile.getColumn(), tile.getRow() - 2);
                        Board.Tile evenFurther = puzzle.tileAt(tile.getColumn() - 1, tile.getRow() - 2);
                        if (lower != null && lower.hasOpening(Board.Direction.DOWN, Board.Direction.RIGHT)) {
                            right = true;
                        }

                        if (lower != null && further != null && lower.hasOpening(Board.Direction.DOWN, Board.Direction.UP) && further.hasOpening(Board.Direction.DOWN, Board.Direction.UP)) {
                            down = true;
                        }
                        if (lower != null && further != null && evenFurther != null && lower.hasOpening(Board.Direction.DOWN, Board.Direction.UP) && further.hasOpening(Board.Direction.DOWN, Board.Direction.LEFT) && evenFurther.hasOpening(Board.Direction.RIGHT, Board.Direction.LEFT)) {
                            left = true;
                        }
                        Bitmap bitmap = selectArrowBitmap(left, right, down);
                        if (bitmap != null) {
                            // This pair is drawn without rotation, with the bitmap's bottom center
                            // on the tile center like the others.
                            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2, -bitmap.getHeight(), bitmapPaint);
                        }
                    }

                    canvas.restore();
                }
            }
        }
    }

    /**
     * Start of a cell along either axis: 2 × scale per full group of three plus 0.5 × scale per
     * cell inside the group. Index 4 gives 2.5 × scale, index 5 gives 3 × scale, and index -1
     * gives -0.5 × scale because Java truncates toward zero.
     */
    private float cellOffset(float scale, int index) {
        return (index / 3) * 2 * scale + (index % 3) * 0.5f * scale;
    }

    /**
     * A tap on the goal tries to leave through the segment west of it, and a tap on a cell tries
     * to enter that cell's segment, first stepping in from the entry when the player is not yet on
     * the board. Each accepted move captures the history size beforehand so updatePath appends
     * only the new positions, then redraws and calls onMoved. A hit on any drawn cell consumes the
     * event even when no move happens.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final Board puzzle = LevelManager.getInstance(getContext()).getBoard();

        if (puzzle == null) {

            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();

        // goalRect is in board coordinates, so the offsets are taken off the touch point before
        // testing.
        if (goalRect != null && goalRect.contains(x - offsetX, y - offsetY)) {

            ArrayList<Position> oldHistory = puzzle.getHistory();
            int oldHistorySize = oldHistory.size();
            Board.Segment westSegment = puzzle.tileAt(puzzle.getEnd().x - 1, puzzle.getEnd().y).getSegment();
            // The move stands only if the board can then go straight on; otherwise undoStep
            // reverses it and false is returned.
            if (puzzle.tryEnterSegment(westSegment)) {
                puzzle.moveToSegment(westSegment);
                if (puzzle.advanceStraight()) {
                    updatePath(puzzle, oldHistory, oldHistorySize);
                    invalidate();
                    listener.onMoved();
                    return true;
                }
                puzzle.undoStep();
            }
            return false;
        }


        // cellRects exists only after the first draw.
        if (cellRects == null) {
            return false;
        }

        for (int c = 0; c < cellRects.length; c++) {
            for (int r = 0; r < cellRects[0].length; r++) {
                // cellRects holds screen coordinates, so the raw touch point is tested; null
                // entries are block cells or cells not drawn yet.
                if (cellRects[c][r] != null && cellRects[c][r].contains(x, y)) {

                    Board.Tile touchedTile = puzzle.tileAt(c, r);
                    Board.Tile currentTile = puzzle.getCurrentTile();
                    if (touchedTile == null) {
                        return super.onTouchEvent(event);
                    }

                    // Already on the board: move into the touched segment
                    if (currentTile != null) {
                        Board.Segment segment = touchedTile.getSegment();
                        if (segment != null && !segment.isCrossing()) {
                            if (puzzle.tryEnterSegment(segment)) {
                                ArrayList<Position> oldHistory = puzzle.getHistory();
                                int oldHistorySize = oldHistory.size();

                                puzzle.moveToSegment(segment);
                                // The result is ignored: unlike the goal tap, a move into a
                                // segment stands even when advancing straight fails.
                                puzzle.advanceStraight();

                                updatePath(puzzle, oldHistory, oldHistorySize);

                                taps.add(new Tap(touchedTile.column, touchedTile.row));
                                invalidate();
                                listener.onMoved();
                                return true;
                            }
                        }
                    } else {
                        Board.Segment segment = touchedTile.getSegment();
                        ArrayList<Position> oldHistory = puzzle.getHistory();
                        int oldHistorySize = oldHistory.size();

                        // Off the board, the player first steps one column right of its current
                        // position; if the touched segment cannot then be entered, undoStep
                        // reverts that step and the event is still consumed.
                        if (puzzle.canMoveTo(puzzle.getCurrent().x + 1, puzzle.getCurrent().y)) {
                            puzzle.stepTo(puzzle.getCurrent().x + 1, puzzle.getCurrent().y);
                            if (puzzle.tryEnterSegment(segment)) {

                                puzzle.moveToSegment(segment);
                                updatePath(puzzle, oldHistory, oldHistorySize);
                                taps.add(new Tap(touchedTile.column, touchedTile.row));
                                invalidate();
                                listener.onMoved();
                                return true;
                            }
                            puzzle.undoStep();
                        }
                    }
                    return true;
                }

            }

        }

        return super.onTouchEvent(event);
    }

    /**
     * Appends the entire history, then seeks pathAnimator to its full duration so the rebuilt path
     * shows completely instead of being traced again.
     */
    private void replayPath(Board puzzle) {
        updatePath(puzzle, puzzle.getHistory(), 0);
        pathAnimator.setCurrentPlayTime(pathAnimator.getDuration());
    }

    /**
     * Appends the positions that history gained after index oldHistorySize, ending at the current
     * cell or the goal, and retimes pathAnimator so the part already drawn stays drawn. Needs
     * cellRects and entryRect from an earlier draw. oldLength is measured before anything is
     * appended so the drawn fraction can be rescaled below.
     */
    private void updatePath(Board puzzle, ArrayList<Position> oldHistory, int oldHistorySize) {
        if (pathMeasure == null) {
            pathMeasure = new PathMeasure(levelPath, false);
        } else {
            pathMeasure.setPath(levelPath, false);
        }
        float oldLength = pathMeasure.getLength();

        if (oldHistorySize == 0) {
            // A path built from scratch begins at the entry center in screen coordinates.
            levelPath.moveTo(entryRect.centerX(), entryRect.centerY());
        }
        // Each position becomes a straight line to its center, or a rounded corner when the step
        // into it and the step out of it differ; for the last history entry the step out is judged
        // against the board's current position.
        for (int i = oldHistorySize + 1; i < oldHistory.size(); i++) {
            Position op = i > 0 ? oldHistory.get(i - 1) : null;
            Position position = oldHistory.get(i);
            Position np = (i + 1 < oldHistory.size()) ? oldHistory.get(i + 1) : puzzle.getCurrent();

            if (np != null && op != null) {
                int odX = position.x - op.x;
                int odY = position.y - op.y;
                int ndX = np.x - position.x;
                int ndY = np.y - position.y;

                if (odX == ndX && odY == ndY) {
                    levelPath.lineTo(cellRects[position.x][position.y].centerX(), cellRects[position.x][position.y].centerY());
                    Log.d("PATH", "Skipping as this isn't supposed to be a curve: odX: " + odX + " odY: " + odY + " ndX: " + ndX + " ndY: " + ndY);
                } else {
                    // There's a turn
                    PointF entry = null;
                    // entry lies on the edge the path comes in through and exit on the edge it
                    // leaves by. From (2,3) through (3,3) to (3,4), odX = 1 puts entry at the
                    // middle of the left edge and ndY = 1 puts exit at the bottom center.
                    if (odY > 0) { // moving down
                        entry = new PointF(cellRects[position.x][position.y].centerX(), cellRects[position.x][position.y].top);
                    }
                    if (odY < 0) { // moving up
                        entry = new PointF(cellRects[position.x][position.y].centerX(), cellRects[position.x][position.y].bottom);
                    }
                    if (odX > 0) { // moving right
                        entry = new PointF(cellRects[position.x][position.y].left, cellRects[position.x][position.y].centerY());
                    }
                    if (odX < 0) { // moving left
                        entry = new PointF(cellRects[position.x][position.y].right, cellRects[position.x][position.y].centerY());
                    }

                    PointF exit = null;
                    if (ndY > 0) { // moving down
                        exit = new PointF(cellRects[position.x][position.y].centerX(), cellRects[position.x][position.y].bottom);
                    }
                    if (ndY < 0) { // moving up
                        exit = new PointF(cellRects[position.x][position.y].centerX(), cellRects[position.x][position.y].top);
                    }
                    if (ndX > 0) { // moving right
                        exit = new PointF(cellRects[position.x][position.y].right, cellRects[position.x][position.y].centerY());
                    }
                    if (ndX < 0) { // moving left
                        exit = new PointF(cellRects[position.x][position.y].left, cellRects[position.x][position.y].centerY());
                    }

                    levelPath.lineTo(entry.x, entry.y);

                    // Both control points sit at the cell center, so the curve bends through the
                    // middle of the cell and meets the straight lines on either side at the edge
                    // midpoints.
                    levelPath.cubicTo(cellRects[position.x][position.y].centerX(), cellRects[position.x][position.y].centerY(), cellRects[position.x][position.y].centerX(), cellRects[position.x][position.y].centerY(), exit.x, exit.y);
                    Log.d("PATH", "Prev: " + op.toString() + " Int: " + position.toString() + " Ne: " + np.toString() + " Entry: " + entry.toString() + " Exit: " + exit.toString());
                }
            } else {
                levelPath.lineTo(cellRects[position.x][position.y].centerX(), cellRects[position.x][position.y].centerY());
                Log.d("PATH", "Skipping curve as one of them is null: prev " + (op == null ? "is null" : op.toString()) + " next: " + (np == null ? "is null" : np.toString()));
            }

        }

        Position currentPos = puzzle.getCurrent();
        if (currentPos != null) {
            // goalRect is in board coordinates, hence the added offsets; at the start nothing is
            // added because the path already begins at the entry.
            if (puzzle.isAtEnd()) {
                levelPath.lineTo(goalRect.centerX() + offsetX, goalRect.centerY() + offsetY);
            } else if (!puzzle.isAtStart()) {
                levelPath.lineTo(cellRects[currentPos.x][currentPos.y].centerX(), cellRects[currentPos.x][currentPos.y].centerY());
            }
        }
        pathMeasure.setPath(levelPath, false);
        float newLength = pathMeasure.getLength();

        // Keeps the drawn length unchanged: with the animator at 1.0, 300 px drawn and the path
        // grown to 400 px, the new fraction is 0.75. Timing is 2 ms per pixel, so 400 px lasts 800
        // ms with 200 ms still to play.
        float fractionAlreadyPlayed = ((float) pathAnimator.getAnimatedValue()) * oldLength / newLength;
        long totalDuration = (long) newLength * 2;

        // Limit the remaining playback time for long paths

        float playbackTimeLeft = (1 - fractionAlreadyPlayed) * totalDuration;

        // When more than 2200 ms would remain, the duration becomes 2000 × (1 + f), leaving 2000 ×
        // (1 - f²) ms, at most 2000. With f = 0.1 on a 3000 px path, 5400 ms would remain; the
        // duration becomes 2200 and 1980 ms remain.
        if (playbackTimeLeft > 2200) {
            totalDuration = (long) (2000 * (1 + fractionAlreadyPlayed));
        }


        pathAnimator.setDuration(totalDuration);
        // The seek is repeated after start() so the running animator continues from the already
        // drawn fraction rather than from zero.
        pathAnimator.setCurrentPlayTime((long) (totalDuration * fractionAlreadyPlayed));
        pathAnimator.start();
        pathAnimator.setCurrentPlayTime((long) (totalDuration * fractionAlreadyPlayed));
    }


}
