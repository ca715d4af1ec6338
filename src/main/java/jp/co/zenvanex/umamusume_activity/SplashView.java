/*
 * Shows a static splash image, found by resource name, as the view's background over solid black.
 * The image is scaled to match how the game canvas fills the screen. The bitmap is decoded on the
 * first layout, rescaled whenever the view size changes, and recycled when the view leaves the
 * window. If the drawable resource is absent, the view stays blank.
 */
package jp.co.zenvanex.umamusume_activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;

public class SplashView extends View
{
	private static final int layerDrawableBitmapIndex = 1;

	/**
	 * A reference canvas and the splash image's size on that canvas; their ratios set the scale in
	 * onLayout.
	 */
	private static final int unityCanvasWidth = 1080;
	private static final int unityCanvasHeight = 1920;
	private static final int unityImageWidth = 1440;
	private static final int unityImageHeight = 2520;

	Bitmap sourceBitmap;
	Bitmap scaledBitmap;

	int imageIdentifier;

	LayerDrawable layerDrawable;

	public SplashView(Context context)
	{
		super(context);

		imageIdentifier = getResources().getIdentifier("unity_static_splash", "drawable", getContext().getPackageName());
		// getIdentifier returns 0 when the resource does not exist; onLayout checks this same
		// field.
		if (imageIdentifier == 0) return;

		forceLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		if (imageIdentifier == 0) return;

		if (sourceBitmap == null)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Turning off density scaling keeps the bitmap at its real pixel size, so the ratios
			// below work on true pixels.
			opts.inScaled = false;
			sourceBitmap = BitmapFactory.decodeResource(getResources(), imageIdentifier, opts);
		}

		int srcW = sourceBitmap.getWidth();
		int srcH = sourceBitmap.getHeight();
		int displayW = getWidth();
		int displayH = getHeight();

		// Layout can run before the view has a size, and scaling to zero would fail.
		if (displayW == 0 || displayH == 0) return;

		float rate = srcW / (float)srcH;
		int dstW = srcW;
		int dstH = srcH;

		// Screens narrower than 9:16 fit by width, others by height. Example: 1080x2400 is
		// narrower, so dstW = 1080*1440/1080 = 1440, and dstH follows the source aspect ratio.
		if (displayW / (float)displayH <= (unityCanvasWidth / (float)unityCanvasHeight))
		{
			dstW = (displayW * unityImageWidth) / unityCanvasWidth;
			dstH = (int)(dstW / rate);
		}
		else
		{
			dstH = (displayH * unityImageHeight) / unityCanvasHeight;
			dstW = (int)(dstH * rate);
		}

		if (scaledBitmap != null)
		{
			if (scaledBitmap.getWidth() == dstW && scaledBitmap.getHeight() == dstH) 
			{
				return;
			}

			// createScaledBitmap can return the source itself when the size is unchanged, so that
			// bitmap is kept and not recycled.
			if (scaledBitmap != sourceBitmap)
			{
				scaledBitmap.recycle();
				scaledBitmap = null;
			}
		}

		scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, dstW, dstH, true);
		scaledBitmap.setDensity(getResources().getDisplayMetrics().densityDpi);

		ColorDrawable backgroundDrawable = new ColorDrawable(Color.BLACK);
		BitmapDrawable scaledBitmapDrawable = new BitmapDrawable(getResources(), scaledBitmap);
		scaledBitmapDrawable.setGravity(Gravity.CENTER);

		layerDrawable = new LayerDrawable(new Drawable[] { backgroundDrawable, scaledBitmapDrawable });

		setBackground(layerDrawable);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if (layerDrawable != null)
		{
			BitmapDrawable scaledBitmapDrawable = (BitmapDrawable)layerDrawable.getDrawable(layerDrawableBitmapIndex);
			scaledBitmapDrawable.getBitmap().recycle();
		}

		if (sourceBitmap != null)
		{
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

		if (scaledBitmap != null)
		{
			scaledBitmap.recycle();
			scaledBitmap = null;
		}
	}
}
