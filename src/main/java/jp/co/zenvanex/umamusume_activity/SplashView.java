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

	private static final int unityCanvasWidth = 1080;
	private static final int unityCanvasHeight = 1920;
	private static final int unityImageWidth = 1440;
	private static final int unityImageHeight = 2520;

	Bitmap bitmap1;
	Bitmap bitmap2;

	int imageIdentifier;

	LayerDrawable layerDrawable;

	public SplashView(Context context)
	{
		super(context);

		imageIdentifier = getResources().getIdentifier("unity_static_splash", "drawable", getContext().getPackageName());
		if (imageIdentifier == 0) return;

		forceLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		if (imageIdentifier == 0) return;

		if (bitmap1 == null)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			bitmap1 = BitmapFactory.decodeResource(getResources(), imageIdentifier, opts);
		}

		int srcW = bitmap1.getWidth();
		int srcH = bitmap1.getHeight();
		int displayW = getWidth();
		int displayH = getHeight();

		if (displayW == 0 || displayH == 0) return;

		float rate = srcW / (float)srcH;
		int dstW = srcW;
		int dstH = srcH;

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

		if (bitmap2 != null)
		{
			if (bitmap2.getWidth() == dstW && bitmap2.getHeight() == dstH) 
			{
				return;
			}

			if (bitmap2 != bitmap1)
			{
				bitmap2.recycle();
				bitmap2 = null;
			}
		}

		bitmap2 = Bitmap.createScaledBitmap(bitmap1, dstW, dstH, true);
		bitmap2.setDensity(getResources().getDisplayMetrics().densityDpi);

		ColorDrawable color1 = new ColorDrawable(Color.BLACK);
		BitmapDrawable bitmapDrawable2 = new BitmapDrawable(getResources(), bitmap2);
		bitmapDrawable2.setGravity(Gravity.CENTER);

		layerDrawable = new LayerDrawable(new Drawable[] { color1, bitmapDrawable2 });

		setBackground(layerDrawable);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if (layerDrawable != null)
		{
			BitmapDrawable bitmapDrawable2 = (BitmapDrawable)layerDrawable.getDrawable(layerDrawableBitmapIndex);
			bitmapDrawable2.getBitmap().recycle();
		}

		if (bitmap1 != null)
		{
			bitmap1.recycle();
			bitmap1 = null;
		}

		if (bitmap2 != null)
		{
			bitmap2.recycle();
			bitmap2 = null;
		}
	}
}
