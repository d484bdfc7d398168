/*
 * Draws a bar chart on a canvas sized from the display dimensions given to the four-argument
 * constructor, not from the view's measured size. Data arrives through setList or addLine, and
 * both set barNum and rescale maxDataY. setText must supply one label per bar before drawing.
 * onDraw computes the plot area, then drawBar sizes bars and text for the screen width and draws
 * each bar, scaled against maxDataY, with its label beneath.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tornenex.tracker.utils.BarChartData;

import java.util.ArrayList;

public class SportBarChartView extends View {

	private ArrayList<BarChartData> lineList;
	private int countY = 8;
	private int basePadding = 15;
	private int spacePadding = 0;
	private String[] text;
	private int maxDataY = 1;
	private int mWidth, mHeight;

	private int displayWidth = 0;
	private int displayHeight = 0;
	private int statusHeight = 0;

	private int textHeight = 0;

	private int gap = 0;
	private int barWidth = 0;
	private int barNum = 0;

	private Context mContext;
	private int paiterColor = 0;

	private int countLine = 0;

	Paint paint = new Paint();

	public int getCountY() {
		return countY;
	}

	public void setCountY(int countY) {
		this.countY = countY;
	}

	public int getMaxDataY() {
		return maxDataY;
	}

	public void setMaxDataY(int maxDataY) {
		this.maxDataY = maxDataY;
	}

	public String[] getText() {
		return text;
	}

	public void setText(String[] text) {
		this.text = text;
	}

	public int getPaiterColor() {
		return paiterColor;
	}

	public void setPaiterColor(int paiterColor) {
		this.paiterColor = paiterColor;
	}

	public SportBarChartView(Context context, int dispaywidth, int displayheight,
			int statusheight) {
		super(context, null);
		mContext = context;
		lineList = new ArrayList<BarChartData>();
		this.displayWidth = dispaywidth;
		this.displayHeight = displayheight;
		this.statusHeight = statusheight;

	}

	public SportBarChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SportBarChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArrayList<BarChartData> getList() {
		return lineList;
	}

	public void setList(ArrayList<BarChartData> list) {
		this.lineList = list;
		// barNum comes from the last series' length, so every series is expected to hold that many
		// values.
		countLine = list == null ? 0 : list.size();
		if (countLine > 0) {
			barNum = list.get(countLine - 1).getCoordinateY().length;
			findMaxDataY();
		}
	}

	/**
	 * maxDataY only grows. A value above it sets it to that value plus 200, and the result is then
	 * rounded up to a multiple of countY*10. With countY 8 and values 150 and 90, starting from 1:
	 * 150 gives 350, 90 is lower, and rounding to a multiple of 80 yields 400. countY must not be
	 * zero, or the modulo throws ArithmeticException.
	 */
	public void findMaxDataY() {
		for (int i = 0; i < lineList.size(); i++) {
			for (int j = 0; j < lineList.get(i).getCoordinateY().length; j++) {
				if (maxDataY < lineList.get(i).getCoordinateY()[j]) {
					maxDataY = lineList.get(i).getCoordinateY()[j] + 200;
				}
			}
		}
		while (maxDataY % (countY * 10) != 0) {
			maxDataY++;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With a 720x1280 display and a 50-pixel status bar, mWidth is 690 and mHeight is
		// (1280-50-60)/2 = 585.
		mWidth = this.displayWidth - 30;
		mHeight = (this.displayHeight - statusHeight - 60) / 2;

		paint.setAntiAlias(true);
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(3.0f);		
		for (int i = 0; i < countLine; i++) {
			drawBar(canvas, lineList.get(i));
		}
		if (canvas != null) {

			// The baseline is drawn after the bars because drawBar sets textHeight, so the line
			// sits at the bars' bottom edge.
			canvas.drawLine(0, mHeight - textHeight, mWidth + basePadding,
					mHeight - textHeight, paint);

		}
	}

	private void drawBar(Canvas canvas, BarChartData line) {

		Paint pTag = new Paint();
		pTag.setColor(Color.GREEN);
		pTag.setStrokeWidth(2f);
		pTag.setTextSize(20);
		pTag.setAntiAlias(true);
		int[] y = line.getCoordinateY();

		Paint pText = new Paint();
		pText.setColor(Color.BLACK);
		pText.setTextSize(18);
		pText.setAntiAlias(true);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3.0f);
		paint.setColor(Color.BLUE);
		if (displayWidth == 480) {
			pText.setTextSize(16);
			spacePadding = 20;			
			textHeight = 20;
		} else if (displayWidth == 720) {
			pText.setTextSize(24);
			spacePadding = 30;		
			textHeight = 24;
		} else if (displayWidth > 720) {
			pText.setTextSize(26);
			spacePadding = 40;		
			textHeight = 26;
		}
		// On a 720-wide display with 7 bars: (690-60)/7 = 90, then /3 = 30, then *2 = 60 pixels
		// per bar. That leaves a 30-pixel gap, so each bar starts 90 pixels after the previous
		// one.
		barWidth = (mWidth - spacePadding * 2) / barNum / 3 * 2;
		gap = barWidth / 2;

		// The loop runs over the labels, so y must hold at least text.length values. Each bar's
		// top is mHeight scaled down by y/maxDataY. Its bottom stops textHeight above mHeight,
		// leaving room for the label drawn at baseline mHeight.
		for (int it = 0; it < text.length; it++) {
			canvas.drawRect(basePadding + gap / 2 + (barWidth + gap) * it,
					mHeight - mHeight * y[it] / maxDataY, basePadding + gap / 2
							+ (barWidth + gap) * it + barWidth, mHeight
							- textHeight, paint);
			canvas.drawText(text[it], basePadding + (barWidth + gap) * it,
					mHeight, pText);
		}
	}

	public void addLine(String lineName, int[] dataY) {
		countLine++;
		lineList.add(new BarChartData(dataY));
		barNum = dataY.length;
		findMaxDataY();
	}
}
