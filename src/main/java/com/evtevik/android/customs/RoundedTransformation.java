package com.evtevik.android.customs;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Circle crops for avatars. The static methods leave their source bitmap alone; the Picasso
 * transformation recycles it, as Picasso requires when a new bitmap is returned.
 */
public class RoundedTransformation {

	/**
	 * For Picasso's transform(): the centre square of the loaded picture, cut to a circle.
	 */
	public Transformation getTransform() {
		return new Transformation() {
			@Override
			public Bitmap transform(Bitmap source) {
				Bitmap result = RoundedTransformation.transform(source);
				if (result != source) {
					source.recycle();
				}
				return result;
			}

			@Override
			public String key() {
				return "rounded";
			}
		};
	}

	/**
	 * The centre square of the bitmap, cut to a circle: a 300x200 picture gives a 200x200 round
	 * avatar. Null gives null.
	 */
	public static Bitmap transform(Bitmap source) {
		if (source == null) {
			return null;
		}
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
				(source.getHeight() - size) / 2, size, size);
		Bitmap result = getCroppedBitmap(squared);
		if (squared != source) {
			squared.recycle();
		}
		return result;
	}

	/**
	 * A mutable bitmap of the same size, transparent outside the largest centred circle. The size
	 * is kept, so view coordinates still match pixels when it is used as a background.
	 * Null gives null.
	 */
	public static Bitmap getCroppedBitmap(Bitmap source) {
		if (source == null) {
			return null;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
		return output;
	}
}
