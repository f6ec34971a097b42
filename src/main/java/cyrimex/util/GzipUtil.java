/*
 * Compresses strings or byte arrays to gzip bytes in memory and decompresses them back. isZip
 * tests the gzip magic number on the first two bytes.
 */
package cyrimex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
	public static boolean isZip(byte[] first2bytes){
		// The first two bytes are combined little-endian, so 0x1f followed by 0x8b gives 0x8b1f,
		// GZIP_MAGIC. The array must hold at least two bytes.
		int head = ((first2bytes[0] & 0xff) | ((first2bytes[1] & 0xff) << 8));
		return head == GZIPInputStream.GZIP_MAGIC;
	}
	public static byte[] zip(final String content,final String charset) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gout = new GZIPOutputStream(out);
		gout.write(content.getBytes(charset));
		gout.flush();
		// close writes the gzip trailer, which flush does not, so it must come before toByteArray.
		gout.close();
		return out.toByteArray();
	}
	public static byte[] zip(final byte[] src) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gout = new GZIPOutputStream(out);
		gout.write(src);
		gout.flush();
		gout.close();
		return out.toByteArray();
	}
	public static String unzipToStr(final byte[] content) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(content);
		GZIPInputStream gunzip = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n;
		byte[] buffer = new byte[8192];
		while ((n = gunzip.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		close(in);
		close(gunzip);
		// Decodes with the platform default charset, unlike zip(String, String), which takes the
		// charset as a parameter.
		return out.toString();
	}
	public static byte[] unzip(final byte[] content) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(content);
		GZIPInputStream gunzip = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n;
		byte[] buffer = new byte[8192];
		while ((n = gunzip.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		close(in);
		close(gunzip);
		return out.toByteArray();
	}
	private static void close(OutputStream os)
			throws IOException {
		if (os != null) {
			os.close();
		}
	}
	private static void close(InputStream is)
			throws IOException {
		if (is != null) {
			is.close();
		}
	}

}
