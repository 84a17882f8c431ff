/*
 * Matrix with getters for translation and scale; each getter copies all nine values into one
 * reused buffer and returns a single entry.
 */
package com.obmemex.android.uhub.view;

import android.graphics.Matrix;

public class XMatrix extends Matrix{

	/**
	 * Shared by all four getters and overwritten on every call.
	 */
	private float values[] = new float[9];
	
	public float getOffsetX() {
		this.getValues(values);
        return values[Matrix.MTRANS_X];
    }
	
	public float getOffsetY() {
		this.getValues(values);
        return values[Matrix.MTRANS_Y];
    }
	
	public float getScaleX(){
		this.getValues(values);
		return values[Matrix.MSCALE_X];
	}
	
	public float getScaleY(){
		this.getValues(values);
		return values[Matrix.MSCALE_Y];
	}
}
