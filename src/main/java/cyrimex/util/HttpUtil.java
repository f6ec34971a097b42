package cyrimex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import cyrimex.core.service.MainApplication;
import cyrimex.support.user.dto.Account;

/**
 * Plain HTTP over HttpURLConnection. While the signed-in account has a session id, every request
 * carries it as the cookie "sid".
 */
public class HttpUtil {

	public static Status get(String url, Map<String, String> headers) throws IOException {
		return request(url, "GET", null, headers);
	}

	/**
	 * Writes body whenever one is given, whatever the method. Error replies are read too, so the
	 * returned Status always holds a response (empty when the server sent none).
	 */
	public static Status request(String url, String method, byte[] body, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if (body != null) {
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			}
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
					out.flush();
				} finally {
					Helper.closeQuietly(out);
				}
			}
			Status status = new Status();
			status.code(conn.getResponseCode());
			InputStream in = status.code() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] response = readAll(in);
			if (response.length > 0 && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				response = GzipUtil.unzip(response);
			}
			status.response(response);
			return status;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Opens a connection with timeouts and the session cookie set.
	 */
	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(asciiUrl(url)).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		String cookie = sessionCookie();
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	/**
	 * Percent-encodes the UTF-8 bytes of non-ASCII characters (such as a Chinese search keyword), as
	 * Android's own HTTP stack does; the JVM's would send them raw.
	 */
	private static String asciiUrl(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			if (b < 0) {
				sb.append('%').append(String.format("%02X", b & 0xFF));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	/**
	 * "sid=..." for the signed-in account, or null when there is no session.
	 */
	static String sessionCookie() {
		Account account = MainApplication.getAccount();
		if (account != null && !StringUtil.isEmpty(account.sid)) {
			return "sid=" + account.sid;
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				Helper.closeQuietly(in);
			}
		}
		return out.toByteArray();
	}
}
