// Stand-in for the vendor backend's request parsing: lenient x-www-form-urlencoded and multipart/form-data bodies.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Form {
	public static class FilePart {
		public final String filename;
		public final byte[] bytes;

		FilePart(String filename, byte[] bytes) {
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	public final Map<String, String> fields = new LinkedHashMap<>();
	public final Map<String, FilePart> files = new LinkedHashMap<>();

	public String get(String name) {
		return fields.getOrDefault(name, "");
	}

	public FilePart file(String name) {
		return files.get(name);
	}

	public static Form parse(String contentType, byte[] body) {
		Form form = new Form();
		String type = contentType == null ? "" : contentType.toLowerCase();
		if (type.startsWith("multipart/form-data"))
			form.readMultipart(param(contentType, "boundary"), body);
		else
			form.readUrlencoded(new String(body, StandardCharsets.UTF_8));
		return form;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void readUrlencoded(String body) {
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(decode(name), decode(value));
		}
	}

	private static String param(String header, String name) {
		for (String p : header.split(";")) {
			String[] kv = p.trim().split("=", 2);
			if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(name))
				return kv[1].trim().replaceAll("^\"|\"$", "");
		}
		return null;
	}

	private void readMultipart(String boundary, byte[] body) {
		if (boundary == null)
			return;
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String headers = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			String name = null, filename = null;
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					name = param(line, "name");
					filename = param(line, "filename");
				}
			}
			if (name == null)
				continue;
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (filename != null)
				files.put(name, new FilePart(filename, bytes));
			else
				fields.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}
}
