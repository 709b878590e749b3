/*
 * Animates a trail of bitmap copies around a rectangular outline the size of the view area it is
 * given. setSizeAndStart or initPath builds the path, its PathMeasure and the bitmap. onDraw then
 * calls drawFrame, which draws the trail, advances the head by one step and invalidates again
 * while animating, so frames keep coming until stop clears the flag. Drawing is skipped until
 * initPath has run.
 */
package animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

import com.ss.lib_ads.R;

public class PathLoadingView extends View {
    private Paint paint;
    private Path path;

    private Bitmap logoBitmap;
    private int offsetX;
    private int offsetY;

    private boolean animating;
    private boolean finished;

    private PathMeasure pathMeasure;

    private float pathLength;
    /**
     * The outline is split into 100 equal steps, so one lap of the trail head takes 100 frames.
     */
    private static final int pathSteps = 100;
    private double step;

    /**
     * Distance of the trail head along the path, kept in the range from 0 up to pathLength.
     */
    private float offset;

    private Matrix matrix;
    private float[] position;
    private float[] tangent;

    public PathLoadingView(Context context) {
        this(context, null);
    }

    public PathLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PathLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void drawFrame(Canvas canvas) {
        canvas.drawPath(path, paint);

        // Each of the 50 copies sits two steps behind the one before it, so the trail spans 98 of
        // the 100 steps.
        for (int i = 0; i < 50; i++) {
            int distance = (int) (offset - i * 2 * step);

            // Adding one lap is enough, because a copy is never more than 98 steps behind and 98
            // steps is less than pathLength. Example: a 100 by 50 outline gives pathLength 300 and
            // step 3; at offset 0, copy 5 gets -30, which becomes 270.
            if (distance < 0) {
                //Ensure path isn't negative
                distance += pathLength;
            }

            pathMeasure.getPosTan(distance, position, tangent);

            matrix.reset();

            // Post-concatenation applies these calls in order. The bitmap is first centred on the
            // origin, then rotated about its own centre, and then moved onto the path point.
            matrix.postTranslate(-offsetX, -offsetY);

            // atan2 of the tangent gives the heading in radians, converted here to degrees. Along
            // the top edge the tangent is (1,0), giving 0°. Down the right edge it is (0,1),
            // giving 90°.
            float degrees = (float) (Math.atan2(tangent[1], tangent[0]) * 180.0 / Math.PI);
            matrix.postRotate(degrees);

            matrix.postTranslate(position[0], position[1]);

            Paint copyPaint = new Paint();
            // The tail fades out: copies past the 25th are fully transparent.
            copyPaint.setAlpha(Math.max(0, 255 - (i * 10)));

            canvas.drawBitmap(this.logoBitmap, matrix, copyPaint);
        }

        offset += step;
        if (offset >= pathLength) {
            offset = 0;
        }

        // Requesting another draw from inside onDraw is what keeps the animation running.
        if (animating) {
            invalidate();
        }
    }

    /**
     * Resumes with the existing path; nothing is drawn unless initPath has already run.
     */
    public void start() {
        animating = true;
        invalidate();
    }

    public void setSizeAndStart(final int width, final int height) {
        initPath(width, height);
        offset = 0;
        finished = false;
        animating = true;
        invalidate();
    }

    public void stop() {
        animating = false;
    }

    /**
     * The outline paint is transparent, so only the bitmaps are visible. The path starts at (0,0)
     * and runs clockwise: top, right, bottom, left. For a width w and height h, its length is
     * 2·(w+h).
     */
    public void initPath(int width, int height) {
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad_logo);

        // Half the bitmap size, so that the bitmap's centre rides on the path.
        offsetX = logoBitmap.getWidth() / 2;
        offsetY = logoBitmap.getHeight() / 2;

        // 初始化路径
        float lineWidth = width;
        float lineHeight = height;

        path = new Path();

        // 可以通过调整路径点来修改动画的形状和方向
        path.lineTo(lineWidth, 0);
        path.lineTo(lineWidth, lineHeight);
        path.lineTo(0, lineHeight);
        path.lineTo(0, 0);
        path.close();


        pathMeasure = new PathMeasure(path, true);

        pathLength = pathMeasure.getLength();
        step = pathLength / pathSteps;
        offset = 0;

        position = new float[2];
        tangent = new float[2];
        matrix = new Matrix();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getHeight() <= 0) {
            return;
        }

        if (path == null || paint == null) {
            return;
        }

        drawFrame(canvas);
    }
}
