/*
 * Serves a small in-memory forum over HTTP: the root path lists boards, java_listb.asp lists one
 * board's topics newest first plus a post link, java_topic.asp shows a topic by its list index,
 * java_post.asp returns input entries, and java_save.asp stores a topic and relists its board.
 * Because handle is synchronized, the shared boards and topics change one request at a time.
 * Unknown pages and unmatched parameters get a bodiless 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the game's forum server, which is not rebuilt here. It keeps boards and topics in
 * memory and answers the page format that BbsPage.fetchPage parses: a UTF-8 body starting with a
 * byte-order mark, then "N|entry|entry...", each entry being type, label, link, input mode and
 * parameter name separated by 0x07. Start: java stubs/ForumStub.java PORT (listens on 127.0.0.1).
 */
public class ForumStub {
	static final char SEP = 0x07;

	final Map<Integer, String> boards = new HashMap<>();

	final List<String[]> topics = new ArrayList<>(); // board, title, text

	public static HttpServer start(int port) throws IOException {
		ForumStub forum = new ForumStub();
		forum.boards.put(9, "手机游戏");
		forum.boards.put(1, "玩家交流");
		forum.topics.add(new String[] { "9", "欢迎来到论坛", "请文明发言。" });
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", forum::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		List<String> entries = new ArrayList<>();
		if (page.isEmpty()) {
			for (Map.Entry<Integer, String> b : boards.entrySet())
				entries.add(entry(0, b.getValue(), "java_listb.asp?BoardID=" + b.getKey(), 0, ""));
		} else if (page.equals("java_listb.asp") && boards.containsKey(number(q.get("BoardID")))) {
			listBoard(entries, number(q.get("BoardID")));
		} else if (page.equals("java_topic.asp") && number(q.get("ID")) >= 0 && number(q.get("ID")) < topics.size()) {
			String[] t = topics.get(number(q.get("ID")));
			entries.add(entry(0, t[1] + "\n" + t[2], "", 0, ""));
			entries.add(entry(0, "返回列表", "java_listb.asp?BoardID=" + t[0], 0, ""));
		} else if (page.equals("java_post.asp") && boards.containsKey(number(q.get("BoardID")))) {
			entries.add(entry(1, "标题", "", 0, "title"));
			entries.add(entry(1, "内容", "", 0, "text"));
			entries.add(entry(1, "版块", q.get("BoardID"), 2, "BoardID"));
			entries.add(entry(0, "提交", "java_save.asp", 1, ""));
		} else if (page.equals("java_save.asp") && boards.containsKey(number(q.get("BoardID")))
				&& q.get("title") != null && q.get("text") != null) {
			topics.add(new String[] { q.get("BoardID"), clean(q.get("title")), clean(q.get("text")) });
			listBoard(entries, number(q.get("BoardID")));
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
		body.write((entries.size() + "|" + String.join("|", entries)).getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, body.size());
		try (OutputStream o = ex.getResponseBody()) {
			body.writeTo(o);
		}
	}

	void listBoard(List<String> entries, int board) {
		for (int i = topics.size() - 1; i >= 0; i--)
			if (topics.get(i)[0].equals(String.valueOf(board)))
				entries.add(entry(0, topics.get(i)[1], "java_topic.asp?ID=" + i, 0, ""));
		entries.add(entry(0, "发表新帖", "java_post.asp?BoardID=" + board, 0, ""));
	}

	static String entry(int type, String label, String link, int mode, String param) {
		return type + "" + SEP + label + SEP + link + SEP + mode + SEP + param;
	}

	static String clean(String s) {
		return s.replace("|", " ").replace(String.valueOf(SEP), " ");
	}

	static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}
}
