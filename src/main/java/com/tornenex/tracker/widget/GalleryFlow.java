/*
 * Draws a Gallery as a cover-flow: each child is pushed back along the camera's z axis the farther
 * it sits from the centre. On API level 15 and below, every constructor enables static
 * transformations, and getChildStaticTransformation with transformImageBitmap build the effect,
 * which also outlines the centred child. On newer levels drawChild builds a matrix with
 * getTransformationMatrix and applies it around the normal draw. getChildDrawingOrder draws the
 * middle children last so they overlap their neighbours. A separately stored key listener and a
 * reflective moveNext extend the Gallery's own input handling.
 */
package com.tornenex.tracker.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.utils.TrackerLog;

import java.lang.reflect.Method;

public class GalleryFlow extends Gallery {

    /**
     * Both transformation paths use this camera, and each use is wrapped in save and restore so
     * translations do not build up from one child to the next.
     */
    private Camera mCamera;
    private Matrix mMatrix = new Matrix();
    private int mMaxRotationAngle = 30;
    private int mMaxZoom = 60;
    /**
     * Cached in onSizeChanged and 0 until then. It is also the fallback centre for a child whose
     * left edge is 0.
     */
    private int mCoveflowCenter;
    private View.OnKeyListener mOnKeyListener;
    public static final int MIN_CYCLE_NUMS = 10;

    
    
    public GalleryFlow(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setStaticTransformationsEnabled(true);
		}
        

        initGallery();
    }



	public GalleryFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setStaticTransformationsEnabled(true);
		}
        initGallery();
    }
    public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setStaticTransformationsEnabled(true);
		}
        
        initGallery();
    }
    
    private void initGallery() {
        mCamera = new Camera();
    }

    /**
     * Midpoint of the content area, e.g. width 720 with 20 px padding on each side gives 680 / 2 +
     * 20 = 360.
     */
    private int getCenterOfCoverflow() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
                + getPaddingLeft();
    }

    /**
     * @param view
     * @return The center of the given view.
     */
    private int getCenterOfView(View view) 
    {
    	int[] position = new int[2];
    	view.getLocationOnScreen(position);
        // A child at left 0 is treated as already centred, so it gets zero offset and zero angle.
        return view.getLeft() == 0 ? mCoveflowCenter : view.getLeft()
                + view.getWidth() / 2;
    }

    /**
     * 4.0.x及以下
     */
    @Override
    protected boolean getChildStaticTransformation(View child,
                                                   Transformation transformation) {

    	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
    	    	TrackerLog.e("SDK_INT", "false");
    			return false;
    		}else{
    			final int childCenter = getCenterOfView(child);
    	        final int childWidth = child.getWidth();

    	        transformation.clear();
    	        transformation.setTransformationType(Transformation.TYPE_MATRIX);

    	        String textString=((TextView)child.findViewById(R.id.tv_name)).getText().toString();
    			((TextView)child.findViewById(R.id.tv_name)).setText("" +textString);

    	        // the farther the child is from the center, the larger the angle
    	        float rotationAngle = (float) (mCoveflowCenter - childCenter) / childWidth * mMaxRotationAngle;
    	        // Example: centre 360, child centre 560 and width 200 give (360 - 560) / 200 * 30
    	        // = -30.
    	        transformImageBitmap(child, transformation, rotationAngle);
    	        return true;
    		}
    	   
       
    }
    
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean ret = false;

        // Static transformations are only enabled on older levels, so here the matrix is applied
        // directly. Saving and restoring the canvas keeps it from carrying over to the next child.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        	TrackerLog.e("drawChild", "false");
            float offset = calculateOffsetOfCenter(child);
            getTransformationMatrix(child, offset);
            int saveCount = canvas.save();
            canvas.concat(mMatrix);
            ret = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(saveCount);
			return ret;
		}else{
			TrackerLog.e("drawChild", "true");
			return  super.drawChild(canvas, child, drawingTime);
		}
       
    }

    void getTransformationMatrix(View view, float offset) {

        int x = view.getLeft() + (view.getMeasuredWidth() >> 1);
        int y = view.getMeasuredHeight() >> 1;

        Log.v("test", "offset=" + offset);
        int width = view.getWidth();
        // Only the magnitude of this angle is used, to set depth; no rotation is applied on this
        // path.
        float rotationAngle = -offset * mMaxRotationAngle;

        
        mCamera.save();
        float absOffset = Math.abs(rotationAngle);
        // Depth grows by 10 per degree: offset 0.5 gives angle -15 and zoom 60 + 150 = 210. The
        // clamped offset of ±1 gives exactly 360.
        float zoom = (offset == 0) ? mMaxZoom :  mMaxZoom + 10.0f * absOffset;
        if (zoom > 360.0f)
            zoom = 360.0f;
        mCamera.translate(0.0f, 0.0f, zoom);
        TrackerLog.e("rotation", "" + absOffset);
        mCamera.getMatrix(mMatrix);
        mCamera.restore();

        // Moves the pivot to the child's horizontal centre and half its height, so the child
        // shrinks toward that point instead of the origin.
        mMatrix.preTranslate(-x, -y);
        mMatrix.postTranslate(x, y);
    }

    protected float calculateOffsetOfCenter(View view) {
        int pCenter = getCenterOfCoverflow();
        int cCenter = getCenterOfView(view);
        // Signed distance from the centre as a fraction of the half-width, clamped to [-1, 1],
        // e.g. child centre 540 in a 720-wide view gives 180 / 360 = 0.5.
        float offset = (cCenter - pCenter) / (1.0f * pCenter);
        return Math.max(Math.min(offset, 1.0f), -1.0f);
    }
    
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }



    private void transformImageBitmap(View child, Transformation t,
            float rotationAngle) {
    	
        mCamera.save();
       
        final Matrix imageMatrix = t.getMatrix();
        final int imageHeight = child.getWidth();
        final int imageWidth = child.getHeight();
      final float rotation = Math.abs(rotationAngle);
      
      float totalZ = mMaxZoom;
      // Example for angle -30: totalZ = 60 + 120 = 180, the x shift is -84 and the y shift 3, and
      // the next translate adds another 180 in z.
      totalZ += 4f*(rotation);
      
      float scale = 1.0f;
      mCamera.translate((float) (rotationAngle*2.8*scale), (float) (rotation*0.1), totalZ);
      mCamera.translate(0.0f, 0.0f, totalZ);	      
      
    	// Only a child at exactly angle 0 gets the 5 px blue border; every other child gets a
    	// transparent one.
    	if(0f==rotation){
            ((CircleImageView)child.findViewById(R.id.recommend_img)).setBorderColor( getContext().getResources().getColor(R.color.blue_color));
            ((CircleImageView)child.findViewById(R.id.recommend_img)).setBorderWidth(5);;
        }else{
        	((CircleImageView)child.findViewById(R.id.recommend_img)).setBorderColor(Color.TRANSPARENT);
	            child.setAlpha(10);
        }
    	// 获取Matrix 
        mCamera.getMatrix(imageMatrix);
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
        mCamera.restore();
        
        

    }


	@Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Returns the child to draw at step i, and the child drawn last ends up on top.
        int selectedIndex = getSelectedItemPosition();
        if(childCount <=2){
        	return super.getChildDrawingOrder(childCount, i);
        }else if(childCount == 3){
        	
        	// With 3 children the order is 0,1,2 when the selection is at index 1 or later, and
        	// 2,1,0 otherwise.
        	if(selectedIndex >= childCount/2){
        		return i;
        	}else{
        		return childCount - i - 1;
        	}
        }else if(childCount == 4){
        	// With 4 children, a selection at index 2 or later gives 0,1,3,2; otherwise the order
        	// is 0,3,2,1.
        	if(selectedIndex >= childCount/2){
        		if(i >= childCount/2){
        			return i - i + (childCount - i + 1);
        		}else{
        			return i;
        		}
        	}else{
        		 if(i >= 1){
        			 return i - i  +( childCount - i);
        		 }else{
        			 return i;
        		 }
        	}
        }
       
        // With more than four children the first half is drawn in order and the rest in reverse,
        // e.g. 5 children give 0,1,4,3,2, so middle child 2 is drawn last.
        if(i >= childCount/2){
        	return childCount - i - 1 + childCount/2;
        }
        return i;

        
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The stored listener sees each key event first; if it returns true, the Gallery's own
        // handling is skipped.
        return (mOnKeyListener != null &&
                mOnKeyListener.onKey(this, event.getKeyCode(), event))
                || super.dispatchKeyEvent(event);
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener onKeyListener) {
        // Kept here and not passed to the superclass, so dispatchKeyEvent decides when it runs.
        mOnKeyListener = onKeyListener;
    }
 
    public void moveNext() {
    	
        try {
            // Invokes on this view every method named moveNext that Gallery declares, including
            // non-public ones. Any lookup or invocation failure is only printed.
            Class<Gallery> gallery = (Class<Gallery>) Class.forName("android.widget.Gallery");
            Method[] methods = gallery.getDeclaredMethods();
            for(Method m : methods){
                if("moveNext".equals(m.getName())){
                    m.setAccessible(true);
                    m.invoke(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   

}
