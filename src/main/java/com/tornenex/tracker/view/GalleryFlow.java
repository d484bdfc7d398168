/*
 * Turns a Gallery into a coverflow in which children away from the centre are pushed back along
 * the z axis by a shared Camera. The SDK level picks one of two paths: at 15 or below, static
 * transformations run getChildStaticTransformation and transformImageBitmap, which also restyle
 * each child's CircleImageView border; above 15, drawChild concatenates mMatrix built by
 * getTransformationMatrix. Both paths read mCoveflowCenter, which onSizeChanged caches.
 * getChildDrawingOrder draws middle children last so they overlap their neighbours, and key events
 * reach an optional listener before the Gallery.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.lang.reflect.Method;

public class GalleryFlow extends Gallery {

    private Camera mCamera;

    /**
     * Degrees per child width of distance from centre: a child one full width off centre gets 30.
     */
    private int mMaxRotationAngle = 30;

    /**
     * Base z translation; larger values draw children smaller.
     */
    private int mMaxZoom = 60;

    /**
     * Centre of the content area, cached by onSizeChanged; it is 0 until the first size change.
     */
    private int mCoveflowCenter;

    public static final int MIN_CYCLE_NUMS = 10;

    /**
     * Reused for every child in drawChild and overwritten each time.
     */
    private Matrix mMatrix = new Matrix();

    /**
     * Kept here instead of being handed to View, so dispatchKeyEvent consults it before the
     * Gallery.
     */
    private OnKeyListener mOnKeyListener;

    public GalleryFlow(Context context) {
        super(context);

        // Static transformations are only enabled on SDK 15 or lower; above that, drawChild
        // applies the transform.
        if (Build.VERSION.SDK_INT <= 15) {
            this.setStaticTransformationsEnabled(true);
        }
        initGallery();
    }

    public GalleryFlow(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT <= 15) {
            this.setStaticTransformationsEnabled(true);
        }

        initGallery();
    }

    public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (Build.VERSION.SDK_INT <= 15) {
            this.setStaticTransformationsEnabled(true);
        }
        initGallery();
    }

    private void initGallery() {
        mCamera = new Camera();
    }

    private int getCenterOfCoverflow() {
        // Midpoint between the paddings: width 1000 with paddings 20 and 40 gives 940/2+20 = 490.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    private int getCenterOfView(View view) {
        int[] position = new int[2];
        view.getLocationOnScreen(position);

        // A child at left 0 is treated as centred; otherwise, e.g., left 300 and width 200 give
        // 400.
        return view.getLeft() == 0 ? mCoveflowCenter : view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        //获得image居中的位置
        if (Build.VERSION.SDK_INT > 15) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "SDK_INT>15");
            return false;
        } else {
                final int childCenter = getCenterOfView(child);
                final int childWidth = child.getWidth();
                t.clear();
                t.setTransformationType(Transformation.TYPE_MATRIX);
                // Requires every child to hold a TextView with id tv_name.
                String str = ((TextView) child.findViewById(R.id.tv_name)).getText().toString();
                ((TextView) child.findViewById(R.id.tv_name)).setText("" + str);
                float rotationAngle = 0;
                // E.g. centre 490, child centre 690, width 200: (490-690)/200*30 = -30.
                rotationAngle = (float) (mCoveflowCenter - childCenter) / childWidth * mMaxRotationAngle;
                transformImageBitmap(child, t, rotationAngle);
            return true;
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (Build.VERSION.SDK_INT > 15) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "SDK>15");
                final float offset = calculateOffsetOfCenter(child);
                getTransformationMatrix(child, offset);
                // The matrix is applied between save and restoreToCount, so it affects only this
                // child.
                int saveCount = canvas.save();
                canvas.concat(mMatrix);
                boolean ret = super.drawChild(canvas, child, drawingTime);
                canvas.restoreToCount(saveCount);
                return ret;
        } else {
            return super.drawChild(canvas, child, drawingTime);
        }
    }

    /**
     * Writes mMatrix for one child. The offset only picks between two depths: exactly 0 gives
     * mMaxZoom, anything else gives mMaxZoom plus 10 per degree, capped at 360; e.g. angle 15
     * gives 210 and angle 40 gives 360.
     */
    void getTransformationMatrix(View child, float offset) {
        Matrix matrix = mMatrix;
        int imageHeight = child.getMeasuredHeight();
        int imageWidth = child.getMeasuredWidth();
        int halfImageWidth = imageWidth >> 1;
        int halfImageHeight = imageHeight >> 1;
        int imageCenter = child.getLeft() + halfImageWidth;

        TrackerLog.println(TrackerLog.getFileLineMethod(), "offset=" + offset);

            final int childWidth = child.getWidth();
            float rotationAngle = (float) (mCoveflowCenter - getCenterOfView(child)) / childWidth * mMaxRotationAngle;
            mCamera.save();

            //检测在中间的Item
            float zoomAmount ;
            float rotation = Math.abs(rotationAngle);
            offset = offset == 0 ? mMaxZoom : mMaxZoom + 10 * rotation;
            zoomAmount = (offset > 360) ? 360 : offset;
            // Only z is translated, so children shrink with distance but are not rotated.
            mCamera.translate(0.0f, 0.0f, zoomAmount);
            TrackerLog.println(TrackerLog.getFileLineMethod(), "rotation=" + rotation);
            mCamera.getMatrix(matrix);
            mCamera.restore();
            //偏移依据左上角，先移到子视图中心
            matrix.preTranslate(-imageCenter, -halfImageHeight);

            //逆运算
            matrix.postTranslate(imageCenter, halfImageHeight);


    }

    /**
     * Calculate the offset from the center of the coverflow view to the center of
     * the specified (child) view.
     *
     * @return The offset from the center of the coverflow of the provided view
     */
    protected float calculateOffsetOfCenter(View view) {
        int pCenter = getCenterOfCoverflow();
        int cCenter = getCenterOfView(view);
        // Distance from the centre as a fraction of half the content width, clamped to -1..1; e.g.
        // 735 against 490 gives 0.5.
        float offset = (float) (cCenter - pCenter) / (pCenter * 1.0f);
        return Math.max(Math.min(offset, 1.0f), -1.0f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void transformImageBitmap(View child, Transformation t, float rotationAngle) {
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();

        final int imageHeight = child.getWidth();
        final int imageWidth = child.getHeight();
        final float rotation = Math.abs(rotationAngle);

        //最后参数为z值设置，设定Z值后父窗体尺寸不变大小就变大，否则被限制
        final float zoomAmount = mMaxZoom + rotation * 04;
        float scale=1.0f;
        //移动当前目标到目标处
        mCamera.translate((float) (rotationAngle * 2.8 * scale), (float) (rotation * 0.1), zoomAmount);
        mCamera.translate(0.0f, 0.0f, zoomAmount);
        // Exactly 0 only when the child centre equals mCoveflowCenter; that child's recommend_img
        // gets a 5-pixel blue border, and the others get a transparent one.
        if(0.0f == rotation) {//在中间
            ((CircleImageView) child.findViewById(R.id.recommend_img)).setBorderColor(getContext().getResources().getColor(R.color.blue_color));
            ((CircleImageView) child.findViewById(R.id.recommend_img)).setBorderWidth(5);
        } else {
            ((CircleImageView) child.findViewById(R.id.recommend_img)).setBorderColor(Color.TRANSPARENT);
            child.setAlpha(10);
        }

        // The Camera result is written into the transformation's own matrix, then pivoted about
        // the child's middle.
        mCamera.getMatrix(imageMatrix);//获得Matrix坐标设置
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
        mCamera.restore();//回到上次状态

    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Maps drawing step i to a child index. With 5 children the order is 0,1,4,3,2, so the
        // middle child is drawn last, on top. With 3, a selected position below 1 reverses the
        // order to 2,1,0. With 4, the order is 0,3,2,1 or 0,1,3,2, depending on whether the
        // selected position is below 2.
        int center = getSelectedItemPosition();

        if (childCount <= 2) {
            return super.getChildDrawingOrder(childCount, i);
        } else {
            if (childCount == 3) {
                if (center < childCount / 2) {
                    return childCount - i - 1;
                }
            } else if (childCount == 4) {

                if (center < childCount / 2) {
                    if (i >= 1) {
                        return (childCount - i);
                    }
                } else {
                    if (i >= (childCount / 2)) {
                        return (childCount - i + 1);
                    }
                }
            } else {
                if (i >= (childCount / 2)) {
                    return (childCount - i - 1 + (childCount / 2));
                }
            }

            return i;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A listener returning true consumes the event before the Gallery sees it.
        if (mOnKeyListener != null && mOnKeyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setOnKeyListener(OnKeyListener onKeyListener) {
        mOnKeyListener = onKeyListener;
    }

    /**
     * Calls each Gallery method named moveNext through reflection on this view; exceptions are
     * printed and otherwise ignored.
     */
    public void moveNext() {
        try {
            Class c = Class.forName("android.widget.Gallery");
            Method[] flds = c.getDeclaredMethods();
            for (Method f : flds) {
                if ("moveNext".equals(f.getName())) {
                    f.setAccessible(true);
                    f.invoke(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
