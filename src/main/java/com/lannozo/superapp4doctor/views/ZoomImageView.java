/*
 * Displays an image that can be pinch-zoomed and dragged by editing one shared matrix, mMatrix,
 * which every gesture changes and then pushes to the view with setImageMatrix. Touch events go
 * first to a ScaleGestureDetector, whose onScale scales about a pivot from getPointX/getPointY.
 * onTouchEvent then turns pointer movement into a translation clamped by
 * getValidDeltaX/getValidDeltaY. Both paths read the image's on-screen rectangle from
 * getCurrentImageRect, and all bounds are the display's pixel size rather than the view's size.
 * onLayout fits and centres the drawable once, and clipBitmap crops a region out of a rendering of
 * the view.
 */
package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
    private final String TAG = ZoomImageView.class.getSimpleName();

    private ScaleGestureDetector mScaleDetector;
    /**
     * Accumulates every translate and scale; a change only shows once setImageMatrix is called,
     * and getCurrentImageRect reads the view's image matrix rather than this field.
     */
    private Matrix mMatrix;

    private float mLastX;
    private float mLastY;
    /**
     * Pointer count seen on the previous event; a change resets mLastX/mLastY so the drag delta
     * restarts instead of jumping when a finger is added or lifted.
     */
    private int   mLastPointerCount=0;
    /**
     * True until the first layout that has a drawable; onLayout clears it so the initial fit runs
     * once and later layouts keep the user's zoom and position.
     */
    private boolean Once =true;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // ImageView applies the matrix passed to setImageMatrix only under the MATRIX scale type;
        // with other types it computes its own matrix.
        setScaleType(ScaleType.MATRIX);
        setLongClickable(true);
        mMatrix = new Matrix();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous onScale call, so successive postScale
                // calls compound, e.g. 1.1 then 1.1 gives 1.21 overall.
                float scaleFactor = detector.getScaleFactor();

                mMatrix.postScale(scaleFactor, scaleFactor, getPointX(detector), getPointY(detector));
                setImageMatrix(mMatrix);

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true tells the detector to keep delivering onScale for this gesture.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
    }

    // Pivot X for scaling: keeps the image centred or pinned to a screen edge when shrinking
    private float getPointX(ScaleGestureDetector detector) {
        float pointX;
        float scaleFactor = detector.getScaleFactor();
        RectF currentRect = getCurrentImageRect();
        float rectWidth = currentRect.right - currentRect.left;
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        float screenCenterX = screenWidth / 2;
        // Zooming in: an image narrower than the screen grows about the screen centre so it stays
        // centred, while a wider one grows about the fingers' focus point.
        if (scaleFactor >= 1) {
            if (rectWidth < screenWidth) {
                pointX = screenCenterX;
            } else {
                pointX =detector.getFocusX();
            }
        } else {
            if (rectWidth < screenWidth) {
                pointX = screenCenterX;
            } else {
                float rectCenterX = rectWidth / 2 + currentRect.left;
                if (rectCenterX == screenCenterX) {
                    pointX = screenCenterX;
                } else {
                    // scaleDiffWidth is how much narrower the image becomes; the two direct diffs
                    // are how far each edge sticks out past the screen, and they are negative when
                    // that edge lies inside.
                    float scaleDiffWidth = rectWidth - rectWidth * scaleFactor;
                    float directRightDiffWidth = currentRect.right - screenWidth;
                    float directLeftDiffWidth = 0 - currentRect.left;
                    // Example on a 1000-pixel screen: left -300, right 900, factor 0.9 gives
                    // shrink 120, left overhang 300, right overhang -100 and diff 400; 120 < 400,
                    // so the right edge is the pivot and stays put while the left edge moves to
                    // -180.
                    if (directLeftDiffWidth > directRightDiffWidth) {
                        float diffWidth = directLeftDiffWidth - directRightDiffWidth;
                        if (scaleDiffWidth < diffWidth) {
                            pointX = currentRect.right;
                        } else {
                            // The pivot p is chosen so the shrunk image ends centred: it solves p
                            // + (left - p)*s = centre - w*s/2. With screen 1000, left -200, width
                            // 1200 and s 0.8, p = 220/0.2 - 200 = 900, which gives new edges 20
                            // and 980 around 500; 1 - s is non-zero because s < 1 in this branch.
                            pointX = (screenCenterX - (rectWidth - scaleDiffWidth) / 2 - currentRect.left) / (1 - scaleFactor) + currentRect.left;
                        }
                    } else {
                        float diffWidth = directRightDiffWidth - directLeftDiffWidth;
                        if (scaleDiffWidth < diffWidth) {
                            // Mirror case: the right edge sticks out more, so the left edge is
                            // held fixed.
                            pointX = currentRect.left;
                        } else {
                            pointX = (screenCenterX - (rectWidth - scaleDiffWidth) / 2 - currentRect.left) / (1 - scaleFactor) + currentRect.left;
                        }
                    }
                }
            }
        }
        return pointX;
    }

    // Pivot Y for scaling: keeps the image centred or pinned to a screen edge when shrinking
    private float getPointY(ScaleGestureDetector detector) {
        float pointY;
        float scaleFactor = detector.getScaleFactor();
        RectF currentRect = getCurrentImageRect();
        float rectHeight = currentRect.bottom - currentRect.top;
        float screenHeight = getResources().getDisplayMetrics().heightPixels;
        float screenCenterY = screenHeight / 2;
        // Same rules as getPointX on the vertical axis, using the screen height and the focus Y.
        if (scaleFactor >= 1) {
            if (rectHeight < screenHeight) {
                pointY = screenCenterY;
            } else {
                pointY = detector.getFocusY();
            }
        } else {
            if (rectHeight < screenHeight) {
                pointY = screenCenterY;
            } else {
                float rectCenterY = rectHeight / 2 + currentRect.top;
                if (rectCenterY == screenCenterY) {
                    pointY = screenCenterY;
                } else {
                    float scaleDiffHeight = rectHeight - rectHeight * scaleFactor;
                    float directBottomDiffHeight = currentRect.bottom - screenHeight;
                    float directTopDiffHeight = 0 - currentRect.top;
                    if (directTopDiffHeight > directBottomDiffHeight) {
                        float diffHeight = directTopDiffHeight - directBottomDiffHeight;
                        if (scaleDiffHeight < diffHeight) {
                            pointY = currentRect.bottom;
                        } else {
                            pointY = (screenCenterY - (rectHeight - scaleDiffHeight) / 2 - currentRect.top) / (1 - scaleFactor) + currentRect.top;
                        }
                    } else {
                        float diffHeight = directBottomDiffHeight - directTopDiffHeight;
                        if (scaleDiffHeight < diffHeight) {
                            pointY = currentRect.top;
                        } else {
                            pointY = (screenCenterY - (rectHeight - scaleDiffHeight) / 2 - currentRect.top) / (1 - scaleFactor) + currentRect.top;
                        }
                    }
                }
            }
        }
        return pointY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; the translation below still runs during a pinch,
        // using the first pointer's coordinates.
        mScaleDetector.onTouchEvent(event);
        int action = event.getAction();
        int currentPointerCount = event.getPointerCount();
        if(mLastPointerCount!=currentPointerCount) {
            mLastX = event.getX();
            mLastY = event.getY();
            mLastPointerCount = currentPointerCount;
        }

        // getAction is compared unmasked, so only these plain action codes match; pointer-down and
        // pointer-up events fall to default.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                Log.i(TAG, "ACTION_DOWN");
                break;
            case MotionEvent.ACTION_UP:
                mLastX = event.getX();
                mLastY = event.getY();
                Log.i(TAG, "ACTION_UP");
                break;
            case MotionEvent.ACTION_MOVE: {
                Log.i(TAG, "ACTION_MOVE");
                float x = event.getX();
                float y = event.getY();
                // Delta from the previous event; OnPointerMove clamps it, but mLastX/mLastY still
                // advance to the raw position.
                float dx = x - mLastX;
                float dy = y - mLastY;
                OnPointerMove(dx, dy);
                mLastX = x;
                mLastY = y;
                }
                break;
            default:
                break;
        }
        // Passing the event on keeps the view's standard click and long-click handling, which init
        // enabled.
        return super.onTouchEvent(event);
    }

    private void OnPointerMove(float dx,float dy) {
        // The rectangle is read before translating, and Y and X are clamped independently, so a
        // diagonal drag may move along one axis only.
        RectF rect = getCurrentImageRect();
        float deltaY = getValidDeltaY(rect,dy);
        float deltaX =  getValidDeltaX(rect,dx);
        mMatrix.postTranslate(deltaX, deltaY);
        this.setImageMatrix(mMatrix);
    }

    /**
     * Maps the drawable's bounds through the current image matrix to get its on-screen rectangle;
     * with no drawable it returns an empty rectangle at the origin, which makes both clamp methods
     * return 0.
     */
    private RectF getCurrentImageRect() {
        RectF currentRect = new RectF();
        if (getDrawable() != null) {
            Matrix matrix = getImageMatrix();
            RectF localRect = new RectF(0.0F, 0.0F, getDrawable().getBounds().width(), getDrawable().getBounds().height());
            matrix.mapRect(currentRect, localRect);
        }
        return currentRect;
    }

    /**
     * For ACTION_MOVE, reports whether the horizontal move since mLastX would survive clamping,
     * and reports true for any other action. It must be called before onTouchEvent handles the
     * same event, because afterwards mLastX equals x and the delta is 0, which gives false.
     */
    public boolean isCanMoveX(MotionEvent event) {
        boolean isCanMove = true;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                float dx = x - mLastX;
                RectF rect = getCurrentImageRect();
                if (getValidDeltaX(rect,dx)!=0) {
                    isCanMove = true;
                }else{
                    isCanMove = false;
                }
            }
            default:
                break;
        }
        return isCanMove;
    }

    /**
     * Same test for a delta the caller supplies; a positive dx is a rightward drag.
     */
    public boolean isCanMoveX(float dx) {
        boolean isCanMove = true;
        RectF rect = getCurrentImageRect();
        if (getValidDeltaX(rect,dx)!=0) {
            isCanMove = true;
        }else{
            isCanMove = false;
        }
        return isCanMove;
    }

    // Clamps a vertical move so the image edges do not leave the screen edges
    private float getValidDeltaY(RectF rect,float dy) {
        // A positive dy moves the image down and is allowed only while the top edge is above the
        // screen top, cut so the top stops at 0; e.g. top -50 with dy 80 becomes 50.
        if (rect == null) {
            dy = 0;
        } else {
            if (dy > 0) {
                int topBound = 0;
                if (rect.top < topBound) {
                    float currentTop = rect.top + dy;
                    if (currentTop <= topBound) {
                        dy = dy;
                    } else {
                        dy = topBound - rect.top;
                    }
                } else {
                    dy = 0;
                }
            } else {
                // Upward or zero moves are allowed only while the bottom edge is below the screen
                // bottom, cut so the bottom stops at the screen height.
                int bottomBound = getResources().getDisplayMetrics().heightPixels;
                if (rect.bottom > bottomBound) {
                    float currentBottom = rect.bottom + dy;
                    if (currentBottom >= bottomBound) {
                        dy = dy;
                    } else {
                        dy = bottomBound - rect.bottom;
                    }
                } else {
                    dy = 0;
                }
            }
        }
        return dy;
    }

    // Clamps a horizontal move so the image edges do not leave the screen edges
    private float getValidDeltaX(RectF rect,float dx) {
        // Same clamping horizontally: on a 1080-pixel screen with right 1200, dx -200 gives 1000 <
        // 1080, so it becomes -120 and the right edge lands on 1080.
        if (rect == null) {
            dx = 0;
        } else {
            if (dx > 0) {
                if (rect.left < 0) {
                    float currentLeft = rect.left + dx;
                    if (currentLeft <= 0) {
                        dx = dx;
                    } else {
                        dx = 0 - rect.left;
                    }
                } else {
                    dx = 0;
                }
            } else {
                if (rect.right > getResources().getDisplayMetrics().widthPixels) {
                    float currentRight = rect.right + dx;
                    if (currentRight >= getResources().getDisplayMetrics().widthPixels) {
                        dx = dx;
                    } else {
                        dx = getResources().getDisplayMetrics().widthPixels - rect.right;
                    }
                } else {
                    dx = 0;
                }
            }
        }
        return dx;
    }

    public Bitmap clipBitmap(int left, int top, int width, int height) {
        // Renders the whole view under its current matrix into a view-sized bitmap, then copies
        // out the requested rectangle; that rectangle must lie within the view's width and height,
        // or Bitmap.createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        Bitmap clipBitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
        // Frees the temporary full-size rendering once the crop has been taken.
        bitmap.recycle();
        return clipBitmap;
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // On the first layout, centre the drawable and fit it to the screen
        if(Once) {
            Drawable d = getDrawable();
            if (d != null) {
                // Centres the drawable using right and bottom as the view size, which holds when
                // the view's left and top are 0; scaling then pivots on the same centre so the
                // image stays centred.
                float dx = (right - d.getBounds().width()) / 2.0f;
                float dy = (bottom - d.getBounds().height()) / 2.0f;
                mMatrix.postTranslate(dx,dy);
                // Wide images fit the screen width. Otherwise the height/width ratio is compared
                // with the screen's: a 500x1000 image on a 1080x1920 screen has ratio 2 > 1.78, so
                // it is scaled by 1920/1000 = 1.92 to fit the height.
                if(d.getBounds().width()>d.getBounds().height()){
                    float Scale = (float)getResources().getDisplayMetrics().widthPixels/(float)d.getBounds().width();
                    mMatrix.postScale(Scale,Scale,right/2,bottom/2);
                }else{
                    float per = (float)d.getBounds().height()/(float)d.getBounds().width();
                    float screenScale = (float)getResources().getDisplayMetrics().heightPixels/(float)getResources().getDisplayMetrics().widthPixels;
                    if(per>screenScale){
                        float Scale = (float)getResources().getDisplayMetrics().heightPixels/(float)d.getBounds().height();
                        mMatrix.postScale(Scale,Scale,right/2,bottom/2);
                    }else{
                        float Scale = (float)getResources().getDisplayMetrics().widthPixels/(float)d.getBounds().width();
                        mMatrix.postScale(Scale,Scale,right/2,bottom/2);
                    }

                }

                this.setImageMatrix(mMatrix);
                // Cleared only after a drawable has been fitted, so a layout with no drawable
                // retries on the next layout.
                Once = false;

            }
        }
        Log.i(TAG, "onLayout");
    }
}
