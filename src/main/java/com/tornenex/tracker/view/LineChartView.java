/*
 * Draws a white chart of integer values: two axes with arrowheads, one vertical bar per value with
 * a line joining the bar tops, and a text label under each bar. getData stores the lists and
 * computes maxDataY, which sets the top of the vertical scale. onDraw relies on mWidth and
 * mHeight, the plot area that onSizeChanged sets.
 */
package com.tornenex.tracker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.tornenex.tracker.utils.TrackerLog;

import java.util.ArrayList;

public class LineChartView extends View {

	/**
	 * Top of the vertical scale. It starts at 1, never shrinks, and findMaxDataY keeps it a
	 * multiple of countY*10.
	 */
	private int maxDataY=1;
	private int countY=8;
	private int spaceLeft=60;
	private int spaceRight=60;
	private int spaceTop=10;
	private int spaceBottom=30;
	
	private int textSize=25;
	private int textSize2=18;

	private int mWidth;
	private int mHeight;
	
	private ArrayList<Integer> lineList=new ArrayList<Integer>();
	private ArrayList<String> mDatelist=new  ArrayList<String>();
	
	public LineChartView(Context context) {
		super(context);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// These hold the plot area without the margins. For example, a 600x400 view gives mWidth
		// 480 and mHeight 360.
		mWidth=w-spaceLeft-spaceRight;
		mHeight=h-spaceBottom-spaceTop;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "mWidth="+mWidth);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setStrokeWidth(3);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		if(canvas!=null)
		{
			canvas.drawColor(Color.TRANSPARENT);
			canvas.drawLine(spaceLeft-20, mHeight-10, mWidth+spaceLeft, mHeight-10, paint);
			canvas.drawLine(spaceLeft+60, mHeight+spaceTop+20, spaceLeft+60, spaceTop, paint);
			canvas.drawText("步数", spaceLeft-10, spaceTop+20, paint);
			
			int x=mWidth+spaceLeft,y=mHeight-10;
			Point right=new Point(x+10, y);
			Point left=new Point(x-20, y-10);
			Point left1=new Point(x-20, y+10);
			drawTriangle(canvas, right, left, left1);  //向右的角
			
			x=spaceLeft+60;
			y=spaceTop+10;
			Point top=new Point(x, y-20);
			Point bottom1=new Point(x-10, y+10);
			Point bottom2=new Point(x+10, y+10);
			drawTriangle(canvas,top,bottom1,bottom2); //向上的角
			drawPolyline(canvas);
			drawDate(canvas);
		}
	}
	
	private void drawDate(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(3);
		paint.setTextSize(textSize2);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		for(int i=0;i< mDatelist.size();i++)
		{
			int x0=spaceLeft+70;
			int y0=mHeight+10;
			// Spacing uses the value count rather than the date count, so each label sits 20 px
			// left of its bar. lineList must be non-empty whenever dates exist, because this
			// divides by its size.
			int margeLeft=(mWidth-60-60)/lineList.size();
			canvas.drawText(mDatelist.get(i), margeLeft*i+x0, y0, paint);
		}
	}

	private void drawPolyline(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		for(int i=0;i< lineList.size();i++)
		{
			int x0=spaceLeft+70+20;
			int y0=mHeight-10;
			// Slot width per value, with 60 px trimmed from each side and integer division. With
			// mWidth 480 and 5 values it is (480-120)/5 = 72, so bar i stands at x = 72*i+150.
			int margeLeft=(mWidth-60-60)/lineList.size();
			
			// The value is scaled against maxDataY, multiplying first so integer division keeps
			// precision. Value 1000 with maxDataY 1360 and mHeight 360 gives 360*1000/1360 = 264.
			int ty=mHeight*lineList.get(i)/maxDataY;
			canvas.drawLine(
					margeLeft*i+x0, y0, 
					margeLeft*i+x0, y0-ty, paint);
			if(i>0)
			{
				int x1=x0+(i-1)*margeLeft;
				int y1=y0-mHeight*lineList.get(i-1)/maxDataY;
				int y2=y0-mHeight*lineList.get(i)/maxDataY;
				canvas.drawLine(x1, y1, x1+margeLeft, y2, paint);
			}
		}
	}

	private void drawTriangle(Canvas canvas,Point left,Point top,Point right) {
		Path path1=new Path();
		path1.moveTo(left.x, left.y);
		path1.lineTo(top.x, top.y);
		path1.lineTo(right.x, right.y);
		path1.close();
		Paint paint=new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path1, paint);
	}
	
	public void findMaxDataY(ArrayList<Integer> dataList)
	{
		for(int i=0;i<dataList.size();i++)
		{
			// A value above the current maximum raises it to that value plus 300; smaller values
			// leave it alone. For example, 1000 then 1100 ends at 1300.
			if(maxDataY<dataList.get(i))
			{
				maxDataY=dataList.get(i)+300;
				TrackerLog.println(TrackerLog.getFileLineMethod(), "cal: "+String.valueOf(dataList.get(i)));
			}
		}
		// Rounds up to the next multiple of 80 by default, so 1300 becomes 1360. An empty first
		// list leaves 1, which rounds to 80.
		while(maxDataY%(countY*10)!=0)
		{
			maxDataY++;
		}
	}
	
	public void getData(ArrayList<String> dateList,ArrayList<Integer> dataList)
	{
		lineList=dataList;
		mDatelist=dateList;
		findMaxDataY(lineList);
	}
}
