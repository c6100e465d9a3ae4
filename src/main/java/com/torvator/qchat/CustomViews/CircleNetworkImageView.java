/*
 * Clips Volley's network image drawing to a centred circle whose diameter is the view's shorter
 * side, rebuilding the clip path on every draw.
 */
package com.torvator.qchat.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that draws its picture inside the largest circle the view holds.
 */
public class CircleNetworkImageView extends NetworkImageView {

	private Path mClipPath = new Path();

	public CircleNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mClipPath.reset();
		// A 200×100 view gives centre (100, 50) and radius 50.
		mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
				Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
