package com.evrolor.icam.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * This class is for creating QR code image.
 */
public class QrCodeUtils {

	/**
	 * Create QR code image.
	 * Can create two kinds of QR code image for, no mirror or mirrored.
	 * @param barcodeContent	QR code content
	 * @param mirror		set this to true to create a mirrored QR code image.
	 * @param transparentBackground	set this to true to leave the background transparent instead of white.
	 * @return			the QR code image by {@link Bitmap}.
	 */
	public static Bitmap createQrBitmap(String barcodeContent, boolean mirror, boolean transparentBackground) {

		Bitmap bitmap = null;

		// UTF-8 hint so that non-ASCII content is encoded as UTF-8 bytes.
		Map<EncodeHintType, String> hints = new EnumMap<>(
			EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

		try {
			// Requests 640x640; the sizes actually returned by the matrix are used below.
			BitMatrix result = new QRCodeWriter().encode(barcodeContent,
                BarcodeFormat.QR_CODE, 640, 640,
                hints);

			int width = result.getWidth();
			int height = result.getHeight();

            int backgroundColor = transparentBackground ? Color.TRANSPARENT : Color.WHITE;

			if(mirror) {
				// Two copies are placed side by side, so each row is twice as wide. A 640-wide
				// matrix gives a 1280x640 bitmap.
				int w2 = width * 2;
				int[] pixels = new int[w2 * height];
				for (int y = 0; y < height; y++) {
					int offset = y * w2;
					for (int x = 0; x < width; x++) {
						pixels[offset + x] = result.get(x, y) ?  Color.BLACK : backgroundColor;
					}
					// Copies the left half into the right half pixel for pixel, in the same
					// orientation.
					for (int x = 0; x < width; x++) {
						pixels[offset + width + x] = pixels[offset + x];
					}
				}

				bitmap = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, width * 2, 0, 0, width * 2, height);
			} else {
				int[] pixels = new int[width * height];
				for (int y = 0; y < height; y++) {
					int offset = y * width;
					for (int x = 0; x < width; x++) {
						pixels[offset + x] = result.get(x, y) ? Color.BLACK : backgroundColor;
					}
				}

				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			}

		} catch (WriterException e) {
			e.printStackTrace();
		}

		// Null when encoding throws a WriterException.
		return bitmap;
	}
	
}
