/*
 * Loads an asset image sized to fill the requested box, then trims the excess width. The asset is
 * decoded twice: first for its dimensions only, then subsampled. The decoded bitmap is scaled
 * exactly and cropped. Any Throwable is swallowed, so the caller gets whatever bitmap was produced
 * before the failure, or null.
 */
package net.valtatix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class ImageManager {
	
	public static Bitmap getAssetImage(Context context, int width, int height, String filePath){
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // The bounds pass fills outWidth and outHeight without pixels; it consumes its stream, so
	    // the asset is opened again for the real decode.
	    options.inJustDecodeBounds = true;
	    Bitmap bitmap = null;	    
		try {
			InputStream bounds = context.getAssets().open(filePath);
			BitmapFactory.decodeStream(bounds, null, options);
			bounds.close();
			int scaleWidthFactor = options.outWidth / width;
			int scaleHeightFactor = options.outHeight / height;
			// The smaller factor keeps the decode at least as large as the request on both sides.
			// For example, a 1200x400 asset requested at 300x200 gives factors 4 and 2, so sample
			// size 2 and a 600x200 decode.
			int scaleFactor = Math.min(scaleWidthFactor, scaleHeightFactor);	    
			options.inJustDecodeBounds = false;
			options.inSampleSize = scaleFactor;
			options.inPurgeable = true;
			InputStream image = context.getAssets().open(filePath);
			bitmap = BitmapFactory.decodeStream(image, null, options);
			image.close();

			float widthRatio = bitmap.getWidth() * 1f / width;
			float heightRatio = bitmap.getHeight() * 1f / height;
			// Dividing by the smaller ratio makes one side match exactly and the other no smaller
			// than requested; 600x200 gives ratios 2 and 1, so it stays 600x200.
			float ratio = Math.min(widthRatio, heightRatio);
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / ratio),
					(int) (bitmap.getHeight() / ratio), true);
			
			// crop the centre horizontally to the requested size
			if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
				// The vertical offset is always 0, so extra height is cut from the bottom; for
				// 600x200 the x offset is (600 - 300) / 2 = 150.
				bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() != width ? (bitmap.getWidth() - width) / 2 : 0, 0, width, height);
			}
			
		} catch (Throwable e) {
		}	     
	    return bitmap;             
	}

}
