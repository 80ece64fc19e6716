package com.welmedex.itt.digitalsign.util.certificate;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stream helpers.
 */
public class IOUtils {

	public static String toString(InputStream input, String charset) throws IOException {
		return new String(input.readAllBytes(), charset);
	}

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// nothing to do: the stream is done with
		}
	}

	/**
	 * POSTs a request to a server (OCSP responder, TSA) and returns the body of its reply.
	 */
	public static byte[] post(String url, String contentType, byte[] request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream output = connection.getOutputStream()) {
			output.write(request);
		}
		try (InputStream input = connection.getInputStream()) {
			return input.readAllBytes();
		}
	}
}
