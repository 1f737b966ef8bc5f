package games.my.mrgs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtils
{
	/**
	 * Returns null, not an empty state, when the path is null, the file is missing or it cannot be
	 * opened. Returns an empty state when decoding yields no bitmap.
	 */
	@Nullable
	public static Optional<Bitmap> loadBitmap(final String path)
	{
		if(null == path) return null;

		final File file = new File(path);
		if (!file.exists())
		{
			MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
			return null;
		}

		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			final Bitmap bitmap = BitmapFactory.decodeStream(in);
			return Optional.ofNullable(bitmap);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @param path Path of bitmap cached on disk.
	 * @return Dimentions of bitmap, obtained from its bounding options.
	 * Empty rect is returned if path is invalid or problems occured during the opening.
	 */
	public static Rect getBounds( String path)
	{
		Rect bounds = null;

		if (path != null)
		{
			File file = new File(path);
			if (file.exists())
			{
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();

					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);

					int width = options.outWidth;
					int height = options.outHeight;
					bounds = new Rect(0, 0, width, height);
				}
				catch (Throwable ignored)
				{
				}
			}
		}

		if (bounds == null)
		{
			bounds = new Rect(0, 0, 0, 0);
		}

		return bounds;
	}

	/**
	 * Returns the larger of the width and height downscale ratios, rounded down.
	 *
	 * @param actualWidth      Actual width of the bitmap
	 * @param actualHeight     Actual height of the bitmap
	 * @param desiredWidth     Desired width of the bitmap
	 * @param desiredHeight    Desired height of the bitmap
	 */
	public static long calculateSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight)
	{
		// Example: actual 1000x800 and desired 300x300 give ratios 3.33 and 2.67; the larger,
		// 3.33, is floored to 3. Ratios below 1 floor to 0.
		float widthScaleFactor = (float) actualWidth / desiredWidth;
		float heightScaleFactor = (float) actualHeight / desiredHeight;
		float scaleFactor = Math.max(heightScaleFactor, widthScaleFactor);

		return Math.round(Math.floor(scaleFactor));
	}

	/**
	 * Decodes bitmap from the file scaled with {@code sampleSize} factor.
	 */
	public static Optional<Bitmap> decodeScaled( String path, int sampleSize)
	{
		Optional<Bitmap> scaledBitmap = Optional.empty();

		if (path != null)
		{
			File file = new File(path);
			if (file.exists())
			{
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();

					options.inJustDecodeBounds = false;
					// BitmapFactory treats inSampleSize values below 1 as 1, so a result of 0
					// decodes at full size.
					options.inSampleSize = sampleSize;
					// inPurgeable is honoured only below Lollipop.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					{
						options.inPurgeable = true;
					}

					Bitmap bitmap = BitmapFactory.decodeFile(path, options);
					scaledBitmap = Optional.ofNullable(bitmap);
				}
				catch (Throwable error)
				{
					MRGSLog.error("getScaledBitmap", error);
				}
			}
		}
		return scaledBitmap;
	}

	/**
	 * Loads a bitmap scaled for the given destination size. With enough memory and a sample size
	 * below 2 the full bitmap is loaded and scaled, otherwise it is decoded with a sample size.
	 *
	 * @return scaled bitmap
	 */
	public static Optional<Bitmap> loadScaled(String path, int width, int height, int dstWidth, int dstHeight)
	{
		Optional<Bitmap> scaledBitmap = Optional.empty();
		try
		{
			final long runtimeMax = Runtime.getRuntime().maxMemory();

			final int sampleSize = (int) calculateSampleSize(width, height, dstWidth, dstHeight);

			// The full decode is taken only when the heap limit is at least 68000000 bytes and the
			// sample size is 0 or 1. Otherwise the file is subsampled while decoding.
			if (runtimeMax >= 68000000L && sampleSize < 2)
			{
				final Optional<Bitmap> bitmap = loadBitmap(path);
				if (bitmap != null && bitmap.isPresent())
				{
					scaledBitmap = scaleBitmap(bitmap.get(), dstWidth, dstHeight);
				}
			}
			else
			{
				scaledBitmap = decodeScaled(path, sampleSize);
			}
		}
		catch (OutOfMemoryError error)
		{
			System.gc();
		}
		return scaledBitmap;
	}

	/**
	 * Scales bitmap to the desired size.
	 *
	 * @return scaled bitmaps
	 */
	public static Optional<Bitmap> scaleBitmap(final Bitmap src, final int dstWidth, final int dstHeight)
	{
		return scaleBitmapTo(src, dstWidth, dstHeight, false);
	}

	/**
	 * Scales bitmap to fit the desired size, keeping its aspect ratio.
	 */
	public static Optional<Bitmap> scaleBitmapTo(final Bitmap src, int dstWidth, int dstHeight, final boolean filter)
	{
		float srcWidth = src.getWidth();
		float srcHeight = src.getHeight();

		// The smaller ratio makes the bitmap fit inside both bounds. Example: 400x200 into 100x100
		// gives scale 0.25 and a 100x50 bitmap.
		float scale = Math.min((float)dstHeight / srcHeight, (float)dstWidth / srcWidth);

		dstWidth = (int)(srcWidth * scale);
		dstHeight = (int)(srcHeight * scale);

		return Optional.ofNullable(Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter));
	}
}
