// Stand-in for ajlive's servers, for runs and tests on this machine (JDK only): it serves a
// content folder over HTTP with Range (catalog listing, clips, thumbnails, pages, ad images),
// refuses every licence request (keys, activation), and answers an ad request with the ad that
// the content folder holds for the request's zone.
//
//   java stubs/Server.java [content folder] [port]     (defaults: stubs/content, 8765; port 0
//                                                        takes a free one)
// It prints "listening on port N" once it serves.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server
{
	// licence refusals: Appli's ERROR_MISSING_KEY for keys, ERROR_UNLOCK_WRONG_KEY for activation
	static final int ERROR_MISSING_KEY = 10;
	static final int ERROR_UNLOCK_WRONG_KEY = 18;

	static Path content;

	public static void main(String[] args) throws IOException
	{
		content = Paths.get(args.length > 0 ? args[0] : "stubs/content").toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", Server::handle);
		server.start();
		System.out.println("listening on port " + server.getAddress().getPort());
		System.out.flush();
	}

	static void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.startsWith("/license/"))
				refuseLicence(exchange, path);
			else if (path.startsWith("/ads/") && "POST".equals(exchange.getRequestMethod()))
				answerAd(exchange, new String(body, StandardCharsets.UTF_8));
			else
				serveFile(exchange, path);
		}
		finally
		{
			exchange.close();
		}
	}

	// every licence request is refused, with the error code the app shows
	static void refuseLicence(HttpExchange exchange, String path) throws IOException
	{
		int error = path.startsWith("/license/activate") ? ERROR_UNLOCK_WRONG_KEY : ERROR_MISSING_KEY;
		send(exchange, 200, "text/plain", ("status=refused\nerror=" + error + "\n").getBytes(StandardCharsets.UTF_8));
	}

	// the ad of the request's zone (its "alid"), from ads/<zone>.json, with relative addresses
	// made absolute against this server
	static void answerAd(HttpExchange exchange, String request) throws IOException
	{
		Matcher zone = Pattern.compile("\"alid\"\\s*:\\s*(\\d+)").matcher(request);
		Path file = zone.find() ? content.resolve("ads/" + zone.group(1) + ".json") : null;
		if (file == null || !Files.isRegularFile(file))
		{
			send(exchange, 200, "application/json", "{\"type\":\"empty\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		String ad = Files.readString(file);
		Matcher field = Pattern.compile("\"(banner|lbanner|clic)\"\\s*:\\s*\"([^\"]*)\"").matcher(ad);
		StringBuilder answer = new StringBuilder();
		while (field.find())
		{
			String value = field.group(2);
			if (!value.isEmpty() && !value.contains(":"))
				value = base + value;
			field.appendReplacement(answer, Matcher.quoteReplacement("\"" + field.group(1) + "\":\"" + value + "\""));
		}
		field.appendTail(answer);
		send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	// a file of the content folder, whole or the asked range
	static void serveFile(HttpExchange exchange, String path) throws IOException
	{
		Path file = content.resolve(path.substring(1)).normalize();
		if (!Files.isRegularFile(file))
			file = Paths.get(file + ".html"); // a page asked for without its ending, as the web UI is
		if (!file.startsWith(content) || !Files.isRegularFile(file))
		{
			send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long length = Files.size(file);
		long start = 0, end = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (m != null && m.matches())
		{
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty())
				end = Math.min(end, Long.parseLong(m.group(2)));
			if (start >= length)
			{
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(exchange, 416, "text/plain", new byte[0]);
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = end - start + 1;
		exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
		if ("HEAD".equals(exchange.getRequestMethod()) || count == 0)
			return;
		try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody())
		{
			in.seek(start);
			byte[] buffer = new byte[16384];
			while (count > 0)
			{
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (n < 0)
					break;
				out.write(buffer, 0, n);
				count -= n;
			}
		}
		catch (IOException e)
		{
			// the client went away, as a player does when it seeks
		}
	}

	static String contentType(String name)
	{
		String[][] types = {
			{ ".txt", "text/plain; charset=utf-8" }, { ".html", "text/html; charset=utf-8" },
			{ ".json", "application/json" }, { ".png", "image/png" }, { ".jpg", "image/jpeg" },
			{ ".y4m", "video/x-yuv4mpeg" }, { ".wav", "audio/wav" },
		};
		for (String[] type : types)
		{
			if (name.endsWith(type[0]))
				return type[1];
		}
		return "application/octet-stream";
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
	}
}
