/*
 * Draws a scrollable line chart: axes with arrow heads, an origin ring and a vertical y label,
 * time labels under the x axis, one dot per value joined by a polyline, and a value bubble over a
 * tapped dot. Data arrive through the four-argument constructor or onDarw, which also reset
 * scrolling and selection. Each draw runs drawAxis before drawLineSpot, because drawAxis fills
 * charwidth, charheight and unit, which the plot and bubble read. drawLineSpot stores blackwidth
 * and maxLeftMoving, and onTouchEvent uses them to turn drags into leftMoving and taps into
 * valueIndex before invalidating.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tornenex.PublicVersionTracker.R;

import java.util.List;

public class CoordinateView extends View{

    /** y轴名称  */
    private String yname="卡里路";

    /** x轴名称  */
    private String xname="时间";

    /** view的宽度  */
    private int width;

    /** view的高度  */
    private int height;

    /**
     * X of the last down event or of the last applied drag step; tap and drag thresholds are
     * measured against it.
     */
    private float lastPointX=0;

    private float movingLeftThisTime=0;

    /**
     * Horizontal scroll in pixels, subtracted from every label, dot and bubble x; onTouchEvent
     * keeps it within 0 to maxLeftMoving.
     */
    private float leftMoving;

    /** 最大移动距离  */
    private float maxLeftMoving=0;

    /**底部留空高度  */
    private int bottomLineHeight = 50;

    /** 左边留空宽度 */
    private int leftLineWidth = 50;

    /**
     * Radius of the origin ring; the x axis sits r above the bottom margin and the y axis r right
     * of the left margin.
     */
    private int r = 20;

    /**
     * Also the hit tolerance, both horizontally and vertically, for selecting a dot in
     * changeIndex.
     */
    private int diameter = r*2;

    /**
     * Parallel to valueList by index: label i is centred in the same slot as dot i. Null or empty
     * lists are skipped when drawing.
     */
    private List<String> timeList = null;

    private List<Integer> valueList = null;

    /** 一页显示多少个节点  */
    private int showMax=7;

    /**
     * Width of one glyph, measured on the first drawAxis; two of them are reserved on the right
     * for the x axis name.
     */
    private float charwidth=0;

    /** 一个字符高度  */
    private int charheight=0;

    /** 显示控件的宽度  */
    private float valueWidth=0;

    /** 显示控件界面高度  */
    private int valuesTopHeight=0;

    /** 区分手指触屏和单击事件  */
    private boolean isnomove = true;

    /** 点所在的【小】圆的半径   */
    private int pr = r/2;

    /** 点被选中的位置  */
    private int valueIndex = -1;

    private Context context;

    private NinePatch patch = null;

    /**
     * First character of yname, set in drawAxis and appended to the value shown in the bubble.
     */
    private String unit;

    /**
     * No data lists are set here, so only the axes are drawn until onDarw supplies data.
     */
    public CoordinateView(Context context,AttributeSet attrs){
        super(context);
        balue_bg = BitmapFactory.decodeResource(getResources(), R.drawable.value_container_bg);
    }

    public CoordinateView(Context context, String yname, List<String> time,
                          List<Integer> value) {
        super(context);
        this.context = context;
        this.yname = yname;
        this.timeList = time;
        this.valueList = value;
        setLayerType( View.LAYER_TYPE_SOFTWARE, null );

        balue_bg = BitmapFactory.decodeResource(getResources(), R.drawable.value_container_bg);
    }

    /**
     * Replaces both lists, scrolls back to the start and clears the selection. maxLeftMoving is
     * zeroed and only recomputed by the next drawLineSpot, so drags are ignored until that redraw.
     */
    public void onDarw(List<String> time,List<Integer> value){
        this.timeList = time;
        this.valueList = value;
        leftMoving=0;
        maxLeftMoving=0;
        valueIndex = -1;
        invalidate();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width=w;
        height=h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        drawAxis(canvas, paint);
        drawLineSpot(canvas, paint);
    }

    /** 绘制坐标轴  */
    private void drawAxis(Canvas canvas,Paint paint){
        // 设置画笔  底轴线
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(getResources().getColor(R.color.blue_color));
        paint.setStrokeWidth(5);
        // The x axis is split around the origin ring: with leftLineWidth 50 and r 20 it stops at x
        // 50 and resumes at x 90, around a ring centred at x 70.
        canvas.drawLine(0, height-bottomLineHeight-r, leftLineWidth, height-bottomLineHeight-r,paint);
        canvas.drawLine(leftLineWidth+diameter, height-bottomLineHeight-r, width-r, height-bottomLineHeight-r, paint);

        // Same gap vertically: with the defaults the upper part ends at height minus 90 and the
        // lower part resumes at height minus 50, around the ring centred at height minus 70.
        canvas.drawLine(leftLineWidth+r, r, leftLineWidth+r, height-bottomLineHeight-diameter, paint);
        canvas.drawLine(leftLineWidth+r, height-bottomLineHeight, leftLineWidth+r, height, paint);
        paint.setStrokeWidth(1);

        Path ypath = new Path();
        Path xpath = new Path();

        //y轴箭头
        ypath.moveTo(leftLineWidth+r-2, 0);
        // Each arrow is a closed three-point triangle, filled because the style is still FILL when
        // the paths are drawn.
        ypath.lineTo(leftLineWidth+r-2, diameter);
        ypath.lineTo(leftLineWidth+r+r-2, diameter);
        //x轴箭头
        xpath.moveTo(width, height-bottomLineHeight-r+3);
        xpath.lineTo(width-r*2, height-bottomLineHeight-r+3);
        xpath.lineTo(width-r*2, height-bottomLineHeight-r-r+3);

        ypath.close();
        xpath.close();

        paint.setTextSize(adjustFontSize());
        // Measured only while unset, so the values from the first draw are kept afterwards.
        if(charwidth<=0){
            charwidth = paint.measureText("步");
        }

        if(charheight<=0){
            Paint.FontMetrics fm = paint.getFontMetrics();
            charheight = (int) Math.ceil(fm.descent - fm.ascent);
        }

        // yname is drawn one character per row, starting at y equal to diameter; it must not be
        // empty, since its first character becomes unit.
        char[] y =yname.toCharArray();
        unit = String.valueOf(y[0]);
        for (int i = 0; i < y.length; i++) {
            canvas.drawText(String.valueOf(y[i]), leftLineWidth-charwidth, charheight*i+diameter, paint);
        }

        canvas.drawText(xname, width-2*charwidth, height-bottomLineHeight+r, paint);

        canvas.drawPath(ypath, paint);
        canvas.drawPath(xpath, paint);

            //坐标 原点
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);//设置空心
        canvas.drawCircle(leftLineWidth+r, height-bottomLineHeight-r, r, paint);
    }

    /** 绘制线段与节点  */
    private void drawLineSpot(Canvas canvas,Paint paint){
        //计算可以显示的宽度和高度
        calculateValueWh();
        // Clips to the plot area, from just right of the y axis to two glyph widths before the
        // right edge, so scrolled labels, dots and the bubble vanish outside it.
        canvas.save();
        canvas.clipRect(leftLineWidth+r+5, 0, width -charwidth*2, height);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.blue_color));
        paint.setTextSize(adjustFontSize());
        paint.setStrokeWidth(1);

        // 每个节点占用的宽度
        blackwidth = (int) (valueWidth / showMax);

        //时间,x轴
        if(timeList !=null&& timeList.size()>0){
            int timelen = timeList.size();
            float timecharwidth = 0;
            for (int i = 0; i < timelen; i++) {
                timecharwidth = paint.measureText(timeList.get(i));
                // Label i is centred in slot i: with blackwidth 100, a 40-pixel label at i 2 and
                // no scroll, x is 50+20+200+30 = 300.
                canvas.drawText(timeList.get(i), leftLineWidth+r+blackwidth*i+(blackwidth-timecharwidth)/2-leftMoving, height-bottomLineHeight+r, paint);
            }

        }

        //其他统计数据  y轴 canvas
        paint.setColor(getResources().getColor(R.color.linecolor));
        if(valueList !=null&& valueList.size()>0){
            int valuelen = valueList.size();
            Path linepath = new Path();
            float ypos;
            for (int i = 0; i < valuelen; i++) {
                ypos = getYpos(valueList.get(i));
                if(i==0){
                    //leftLineWidth+r+blackwidth/2是第一个数据坐标
                    linepath.moveTo(leftLineWidth+r+blackwidth/2-leftMoving, ypos);
                }else{
                    // Dot i sits at the middle of slot i, shifted left by leftMoving.
                    linepath.lineTo(leftLineWidth+r+blackwidth/2+blackwidth*i-leftMoving, ypos);
                }
                canvas.drawCircle(leftLineWidth+r+blackwidth/2+blackwidth*i-leftMoving, ypos, pr, paint);
            }
            //线段
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(linepath, paint);

            // Scroll range is the width of the slots past the first page; e.g. 10 values, showMax
            // 7 and blackwidth 100 give 300.
            if(valuelen>showMax){
                maxLeftMoving = (valuelen-showMax)*blackwidth;
            }else{
                maxLeftMoving=0;
            }
        }

        // Drawn before restore, so the bubble is clipped to the plot area too.
        drawValuePopview(canvas, paint);
        canvas.restore();
    }

    Bitmap balue_bg ;
    /** 绘制选中点上方的值气泡  */
    private void drawValuePopview(Canvas canvas,Paint paint){
        //valueIndex=-1不显示气泡
        if(valueIndex<0||valueIndex>valueList.size()){
            return ;
        }
        if (patch == null) {
            patch = new NinePatch(balue_bg, balue_bg.getNinePatchChunk(), null);
        }
        String contentString =  valueList.get(valueIndex)+ unit;
        float cw = paint.measureText(contentString) + charwidth / 2;
        float centerYpos = getYpos(valueList.get(valueIndex));
        // Same x formula as the dot, so the bubble is centred over the selected dot, spanning from
        // 120 to 20 pixels above it.
        float centerXpos =  leftLineWidth+r+blackwidth/2+valueIndex*blackwidth-leftMoving;
        float left = centerXpos - cw/2-charwidth-5;
        float top = centerYpos-120;
        float right = centerXpos+cw/2+charwidth+15;
        float bottom = centerYpos-20;
        patch.draw(canvas, new Rect((int) left,(int) top, (int) right,(int) bottom));
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(getResources().getColor(R.color.axiscolor));
        paint.setTextSize(adjustFontSize()+10);
        paint.setStrokeWidth(1);
        canvas.drawText(contentString, (int) (centerXpos-cw/2+5), (int) (centerYpos-balue_bg.getHeight()/2-10), paint);
    }

    /** 获取Y的位置  */
    private float getYpos(int value){
        // Maps values linearly so the maximum lands at half the plot height: with height 870, the
        // axis is at y 800 and valuesTopHeight is 200, so the max maps to 400 and half the max to
        // 600. The product is integer arithmetic and truncates.
        int max = getMaxValues();
        // A maximum of 0 puts every point on the x axis and avoids dividing by zero.
        if (max==0){
            return height-bottomLineHeight-r;
        }
        return (height-valuesTopHeight*2*value/max-bottomLineHeight-r);
    }

    /** 每个节点占用的宽度  */
    private int blackwidth;
    private void calculateValueWh(){
        valueWidth = (width-charwidth*2-leftLineWidth-r);
        valuesTopHeight = (height-bottomLineHeight-r)/4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        boolean flag=true;
        int keytype = event.getAction();

        switch(keytype){
            case MotionEvent.ACTION_DOWN:
                isnomove = true;
                lastPointX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float xup = event.getX();

                // A tap means under 2 pixels from the last recorded x with no drag step applied;
                // only then is a dot hit-tested.
                if(Math.abs(xup-lastPointX)<2 && isnomove){
                    changeIndex(event.getX(), event.getY());
                }else{
                    // Movement that never scrolled clears the selection; after a real drag the
                    // selection is kept.
                    if(isnomove){
                        valueIndex=-1;
                        invalidate();
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();

                // Moves are ignored when nothing can scroll or when they are under 10 pixels from
                // the last applied point; lastPointX stays put, so small moves add up until they
                // pass 10.
                if(0==maxLeftMoving ||Math.abs(lastPointX - x) < 10){
                    break;
                }
                isnomove = false;
                movingLeftThisTime = lastPointX - x;
                leftMoving+=movingLeftThisTime;
                lastPointX = x;

                if(leftMoving<0){
                    leftMoving=0;
                }else
                if(leftMoving>maxLeftMoving){
                    leftMoving=maxLeftMoving;
                }
                invalidate();
                break;
            default:
                flag = super.onTouchEvent(event);
        }
        return flag;
    }

    /**
     * Selects a dot only when the tap is within diameter of its slot centre horizontally and of
     * its y vertically. E.g. blackwidth 100, no scroll, x 225: 225-70 = 155 gives index 1 and
     * offset 55, and |50-55| = 5 < 40, so dot 1 is chosen if y is within 40 of it.
     */
    private void changeIndex(float x,float y){

        int index = getIndex(x);
        if(valueList==null||index<0||index>=valueList.size()){
            //没有数据点
            valueIndex=-1;
        }else{
            float ypos = getYpos(valueList.get(index));
            float xPianYi = getXPianYiInIndex(x);
            //判断x位置距blackwidth/2在diameter以内,判断y位置在正负diameter范围
            if(Math.abs(blackwidth/2-xPianYi)<diameter&&((ypos-diameter)<=y && y<=(ypos+diameter))){
                valueIndex = index;
            }else{
                //无效点
                valueIndex=-1;
            }
        }
        invalidate();
    }

    private float getXPianYiInIndex(float x){
        return ((leftMoving+x-leftLineWidth-r)%blackwidth);
    }

    private int getIndex(float x){
        return (int) ((leftMoving+x-leftLineWidth-r)/blackwidth);
    }

    //根据不同屏幕Resolution调整字体
    public int adjustFontSize(){
        // Up to 480 pixels wide gives 16, up to 960 gives 20, up to 1280 gives 30, and wider gives
        // 40; before the first size change width is 0, which gives 16.
        int size=16;
        if(width<=320){
            size= 16;
        }
        else if(width<=480){
            size= 16;
        }
        else if(width<=854){
            size= 20;
        }
        else if(width<=960){
            size= 20;
        }
        else if(width<=1280){
            size= 30;
        }
        else {
            size= 40;
        }
        return size;
    }

    /**
     * Wipes every pixel of the given canvas to transparent, then schedules a redraw; the SRC mode
     * set afterwards only touches this local Paint.
     */
    public void clear(Canvas canvas){
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        invalidate();
    }

    /**
     * Starts from 0, so a null or empty list, or values all at or below 0, yield 0.
     */
    private int getMaxValues(){
        int max=0;
        if(valueList!=null && valueList.size()!=0){
            int valuelen = valueList.size();
            for (int i = 0; i < valuelen; i++) {
                if(max<valueList.get(i)){
                    max = valueList.get(i);
                }
            }
        }
        return max;
    }
}
