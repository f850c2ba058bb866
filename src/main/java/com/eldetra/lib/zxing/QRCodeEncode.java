package com.eldetra.lib.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a text as a QR code bitmap of the chosen size and colours. Build one with
 * {@link Builder}.
 */
public class QRCodeEncode {
	private final int mBackgroundColor;
	private final int mCodeColor;
	private final int mPadding;
	private final int mWidth;
	private final int mHeight;

	private QRCodeEncode(Builder builder) {
		mBackgroundColor = builder.backgroundColor;
		mCodeColor = builder.codeColor;
		mPadding = builder.padding;
		mWidth = builder.width;
		mHeight = builder.height;
	}

	/**
	 * The QR code of content (UTF-8), with a quiet zone of the padding in modules round it, or
	 * null when the text cannot be encoded. A size of 0 or less gives the code's own smallest
	 * size.
	 */
	public Bitmap encode(String content) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, mPadding);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
					Math.max(mWidth, 0), Math.max(mHeight, 0), hints);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? mCodeColor : mBackgroundColor;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	public static class Builder {
		private int backgroundColor = 0xffffffff;
		private int codeColor = 0xff000000;
		private int padding;
		private int width;
		private int height;

		public Builder setBackgroundColor(int color) {
			backgroundColor = color;
			return this;
		}

		public Builder setCodeColor(int color) {
			codeColor = color;
			return this;
		}

		public Builder setOutputBitmapPadding(int padding) {
			this.padding = padding;
			return this;
		}

		public Builder setOutputBitmapWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setOutputBitmapHeight(int height) {
			this.height = height;
			return this;
		}

		public QRCodeEncode build() {
			return new QRCodeEncode(this);
		}
	}
}
