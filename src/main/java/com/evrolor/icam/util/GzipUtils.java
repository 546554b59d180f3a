/*
 * Inflates a whole gzip byte array in memory, copying 4 KB chunks into a growing buffer until the
 * stream ends; the stream is closed even when reading fails. Data that is not gzip makes the call
 * throw an IOException.
 */
package com.evrolor.icam.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Gzip helpers for compressed relay reports.
 */
public class GzipUtils {

	public static byte[] decompress(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
