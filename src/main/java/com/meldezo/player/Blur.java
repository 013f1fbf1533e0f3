package com.meldezo.player;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur {

	/**
	 * Returns a blurred copy of the bitmap: a box blur of the given radius, run across the rows
	 * and then down the columns.
	 */
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		pixels = blurPass(pixels, w, h, radius);
		pixels = blurPass(pixels, h, w, radius);

		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// Blurs each row of a width x height image and writes the result transposed.
	private static int[] blurPass(int[] in, int width, int height, int radius) {
		int[] out = new int[in.length];
		for (int y = 0; y < height; y++) {
			int a = 0, r = 0, g = 0, b = 0, count = 0;
			for (int x = -radius; x < width; x++) {
				int add = x + radius;
				if (add < width) {
					int p = in[y * width + add];
					a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
					count++;
				}
				int remove = x - radius - 1;
				if (remove >= 0) {
					int p = in[y * width + remove];
					a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
					count--;
				}
				if (x >= 0) {
					out[x * height + y] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
				}
			}
		}
		return out;
	}
}
