// Stand-in for the songs server, which can't be had here. It serves the media files of a folder on
// 127.0.0.1, and answers from the request and the folder alone:
//   POST /sxml.php   form fields piano, old, chorus ("true"/"false") and langN=CODE; the answer is XML
//                    with a <src> (this server's URL for the file) and a <title> (the file's name) for each
//                    file asked for: piano songs (iasn_, snnw_, snm_, sn_) and, with chorus, chorus songs
//                    (iasnv) of the languages sent (_CODE_ in the name); with old, the old songs (iam).
//   GET /files/NAME  the file's bytes, with their length.
// Start: java stubs/SongsServer.java FOLDER [PORT]   (it prints the URL to post to)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SongsServer {
	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/sxml.php", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			List<String> languages = new ArrayList<String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] field = pair.split("=", 2);
				if (field.length == 2) {
					String name = URLDecoder.decode(field[0], StandardCharsets.UTF_8);
					String value = URLDecoder.decode(field[1], StandardCharsets.UTF_8);
					form.put(name, value);
					if (name.matches("lang\\d+")) {
						languages.add(value);
					}
				}
			}
			String[] names = folder.list();
			Arrays.sort(names);
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<songs>\n");
			for (String name : names) {
				if (asked(name, form, languages)) {
					xml.append("<song><src>").append(base).append("/files/")
							.append(URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"))
							.append("</src><title>").append(name.replace("&", "&amp;").replace("<", "&lt;"))
							.append("</title></song>\n");
				}
			}
			send(exchange, xml.append("</songs>\n").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/files/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (file.isFile()) {
				send(exchange, Files.readAllBytes(file.toPath()));
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		System.out.println(base + "/sxml.php");
	}

	static boolean asked(String name, Map<String, String> form, List<String> languages) {
		if (name.contains("iam")) {
			return "true".equals(form.get("old"));
		}
		boolean inLanguage = false;
		for (String code : languages) {
			inLanguage |= name.contains("_" + code + "_");
		}
		if (name.contains("iasnv")) {
			return inLanguage && "true".equals(form.get("chorus"));
		}
		boolean piano = name.contains("iasn_") || name.contains("snnw_") || name.contains("snm_") || name.contains("sn_");
		return inLanguage && piano && "true".equals(form.get("piano"));
	}

	static void send(HttpExchange exchange, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
