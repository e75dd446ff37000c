/*
 * Builds a multipart/form-data body in memory from text fields and files, then sends it in one
 * POST through HttpURLConnection. The whole body is assembled before the connection's output
 * stream is opened: text parts first, then file parts in map iteration order, then the closing
 * boundary. The reply is read whole, decoded as UTF-8 and then URL-decoded. The connection is
 * disconnected in the finally block whether the call returns or throws.
 */
package com.drariza.updownload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data 提交表单字段和文件
 */
public class UploadFiles {
	
	/**
	 * Two minutes, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 2 * 60 * 1000;
	private static final String LINE_END = "\r\n";
	
	/**
	 * Posts every entry of params as a UTF-8 text part and every entry of files as a file part
	 * (field name = map key, filename = the file's name). Returns the reply URL-decoded like every
	 * other backend reply, or "" when the server does not answer 200. Network failures throw.
	 */
	public static String post(String url, Map<String, String> params, Map<String, File> files) throws IOException {
		// A random UUID with its dashes removed makes a boundary that field values or file bytes
		// are very unlikely to contain.
		String boundary = "----swy" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			
			// The body is built first, so it goes out with a Content-Length.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// A null value is sent as an empty field rather than being dropped.
					String value = entry.getValue() == null ? "" : entry.getValue();
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
					sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
					sb.append(LINE_END);
					sb.append(value).append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					// Null entries, missing files and directories are skipped without error, so
					// the request can go out with fewer parts than the map had.
					if (file == null || !file.isFile()) {
						continue;
					}
					// The MIME type is guessed from the file name's extension alone; for example
					// photo.jpg gives image/jpeg, and an unknown extension falls back to
					// octet-stream.
					String contentType = URLConnection.guessContentTypeFromName(file.getName());
					if (contentType == null) {
						contentType = "application/octet-stream";
					}
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
						.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
					sb.append("Content-Type: ").append(contentType).append(LINE_END);
					sb.append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
					
					// File bytes are copied into the memory buffer, so the whole upload is held in
					// memory at once.
					InputStream in = new FileInputStream(file);
					try {
						byte[] buf = new byte[4096];
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} finally {
						in.close();
					}
					// The CRLF after the file content ends the part before the next boundary.
					out.write(LINE_END.getBytes("UTF-8"));
				}
			}
			// The closing delimiter is the boundary followed by two dashes.
			out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			byte[] body = out.toByteArray();
			// This must be set before getOutputStream. It declares the exact body length and keeps
			// HttpURLConnection from buffering the body again.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.flush();
			os.close();
			
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				reply.write(buf, 0, len);
			}
			is.close();
			// The reply is read as UTF-8 whatever charset the server names in its headers.
			String content = reply.toString("UTF-8");
			try {
				content = URLDecoder.decode(content, "utf-8");
			} catch (IllegalArgumentException e) {
				// Not URL-encoded: handed back as it came.
			}
			return content;
		} finally {
			conn.disconnect();
		}
	}
}
