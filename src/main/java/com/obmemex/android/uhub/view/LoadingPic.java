/*
 * Draws a loading indicator centred on the canvas: a translucent rectangle rising from the
 * bitmap's bottom in proportion to progress, the bitmap drawn over it at partial alpha, and a
 * percentage label below.
 */
package com.obmemex.android.uhub.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.DecimalFormat;

public class LoadingPic {

	public static void drawPic(Resources resource, Canvas canvas, Bitmap b, double process, float[] screen) {
		float sw = screen[0];
		float sh = screen[1];
		Bitmap bitmap = b;
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		float bitmapStartX = (sw - bitmapWidth) / 2f;
		float bitmapStartY = (sh - bitmapHeight) / 2f;
		// process is a fraction from 0 to 1; with a height of 100 and a process of 0.35, 65 px are
		// left empty at the top and the fill covers the bottom 35.
		int topHidden = bitmapHeight - new Double(bitmapHeight * process).intValue();

		Paint p2 = new Paint();
		p2.setARGB(180, 56, 56, 95);
		Rect rect = new Rect((int)bitmapStartX, (int)bitmapStartY + topHidden, (int)bitmapStartX + bitmapWidth, (int)bitmapStartY + bitmapHeight);
		p2.setStrokeWidth(0);
		canvas.drawRect(rect, p2);
		
		Paint p = new Paint();
		p.setAlpha(180);
		canvas.drawBitmap(bitmap, bitmapStartX, bitmapStartY, p);
		
		DecimalFormat df   = new DecimalFormat("0.00");
		String percentage = df.format(process * 100);
		// Trims trailing zeros from the two decimals: 35.00 becomes 35 and 12.50 becomes 12.5,
		// while 12.34 is kept.
		if(percentage.endsWith(".00")){
			percentage = percentage.substring(0, percentage.length() - 3);
		}else if(percentage.endsWith("0")){
			percentage = percentage.substring(0, percentage.length() - 1);
		}
		percentage += "%";
		p.reset();
		p.setARGB(255, 230, 230, 230);
		p.setTextSize(20f);
		canvas.drawText(percentage, sw/2f - 20, bitmapStartY + bitmapWidth + 15f, p);
		
	}

}
