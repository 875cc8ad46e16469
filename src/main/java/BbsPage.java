/*
 * Shows a forum browser as an LCDUI form: each load runs on its own thread, fetches a page and
 * rebuilds the shared static form from the reply. The reply is UTF-8 text whose first
 * '|'-separated field is the item count; each later field holds one item, split by 0x07 into type,
 * label, link, input mode and parameter name. Type 1 items become text fields and the rest become
 * numbered string items. The parsed arrays stay in fields so that the command handlers can read
 * them when an item is selected.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public class BbsPage extends Canvas implements Runnable, CommandListener,
		ItemCommandListener {
	Display display;
	/**
	 * Relative path of the last load; run appends it to baseUrl and refresh reloads it.
	 */
	String path;
	String baseUrl = "http://10.0.0.172/javabbs/";
	public static Command cmdEnter = new Command("进入", Command.ITEM, 1);
	public static Command cmdBack = new Command("返回游戏", Command.BACK, 1);
	public static Command cmdRefresh = new Command("刷新", Command.ITEM, 1); 
	public static Command cmdHome = new Command("主页", Command.ITEM,
			1);

	/**
	 * Static, so one form is shared by all instances; showBoard reuses it when it exists, and each
	 * fetch replaces it.
	 */
	public static Form pageForm;
	/**
	 * Parallel arrays indexed by item position, the same index as the form's items, filled by
	 * fetchPage and read by commandAction.
	 */
	public String links[];
	public String labels[];
	public String paramNames[];
	public int inputModes[];
	public int fieldTypes[];

	public BbsPage(Display tdisplay) {
		display = tdisplay;
		// The suite's BBS-URL property, when set, replaces the default address.
		String url = GameMidlet.instance.getAppProperty("BBS-URL");
		if (url != null)
			baseUrl = url;
	}

	/**
	 * When a form already exists it is shown as is and id is ignored; otherwise a loading form is
	 * shown and the board is fetched, e.g. id 3 loads java_listb.asp?BoardID=3.
	 */
	public void showBoard(int id) {
		if (pageForm != null) {
			display.setCurrent(pageForm);
		} else {
			pageForm = new Form("手机游戏论坛");
			pageForm.setTicker(new Ticker("页面正在加载中..."));
			pageForm.addCommand(cmdBack);
			pageForm.addCommand(cmdHome);

			pageForm.setCommandListener(this);
			display.setCurrent(pageForm);

			loadPath("java_listb.asp?BoardID=" + id);

		}
	}

	public void showHome() {
		// An empty path loads baseUrl itself.
		loadPath("");
	}

	/**
	 * Returns at once, since the fetch runs on a new thread through run; a second call during a
	 * load starts another thread that writes the same fields.
	 */
	public void loadPath(String Path) {
		path = Path;
		if (pageForm != null)
			pageForm.setTicker(new Ticker("页面正在加载中..."));
		new Thread(this).start();
	}

	/**
	 * Copies ASCII as is, so '?', '&' and '=' keep their role, and writes higher chars as
	 * percent-encoded UTF-8 bytes in lower-case hex, e.g. 0xE9 gives %c3%a9. Stops at the first
	 * NUL char.
	 */
	public static String encodeUrl(String url) {
		char[] tempArray = new char[url.length()];
		url.getChars(0, url.length(), tempArray, 0);
		StringBuffer outString = new StringBuffer();
		int i = 0;
		int c;

		while (i < tempArray.length && ((c = tempArray[i]) != 0)) {
			i++;
			if (0 <= c && c <= 0x7f) {

				outString.append(tempArray[i - 1]);
			}

			else if (0x80 <= c && c <= 0x7ff) {
				outString.append("%").append(
						Integer.toHexString(0xc0 | (0x1f & (c >> 6))));
				outString.append("%").append(
						Integer.toHexString(0x80 | (0x3f & c)));
			} else if (0x800 <= c && c <= 0xffff) {
				outString.append("%").append(
						Integer.toHexString(0xe0 | (0x0f & (c >> 12))));
				outString.append("%").append(
						Integer.toHexString(0x80 | (0x3f & (c >> 6))));
				outString.append("%").append(
						Integer.toHexString(0x80 | (0x3f & c)));
			} else if (0x10000 <= c && c <= 0x1fffff) {
				outString.append("%").append(
						Integer.toHexString(0xf8 | (0x07 & (c >> 18))));
				outString.append("%").append(
						Integer.toHexString(0x80 | (0x3f & (c >> 12))));
				outString.append("%").append(
						Integer.toHexString(0x80 | (0x3f & (c >> 6))));
				outString.append("%").append(
						Integer.toHexString(0x80 | (0x3f & c)));
			}

		}
		return outString.toString();
	}

	/**
	 * Percent-encodes the ASCII characters other than letters and digits, so that a space, '&',
	 * '=' or '#' stays inside the value; e.g. "a b&c" gives "a%20b%26c". encodeUrl encodes the
	 * other characters.
	 */
	static String encodeValue(String value) {
		StringBuffer outString = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x80 && !(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'))
				outString.append("%").append(Integer.toHexString(0x100 | c).substring(1));
			else
				outString.append(c);
		}
		return outString.toString();
	}

	public void fetchPage(String lkUrl) throws IOException {
		// The whole URL goes through encodeUrl, so %xx escapes made by encodeValue stay as they
		// are and only non-ASCII chars change.
		String sUrl = encodeUrl(lkUrl);
		HttpConnection hc = null;
		InputStream in = null;

		try {
			hc = (HttpConnection) Connector.open(sUrl);
			hc.setRequestProperty("Connection", "Close");
			hc.setRequestProperty("X-Online-Host", "203.0.113.18");
			in = hc.openInputStream();

			// getLength gives -1 when no length is sent; reading then stops after 1024 bytes,
			// otherwise after len bytes or at end of stream.
			int len = (int) hc.getLength();
			byte[] data;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int count = 0;
			int readLen = 0;
			int c;

			if (len < 0)
				readLen = 1024;
			else
				readLen = len;

			while ((c = in.read()) != -1) {
				// The status is checked for each byte read; anything but 200 shows the failure
				// ticker and returns before any parsing.
				if (hc.getResponseCode() == HttpConnection.HTTP_OK) {
					buf.write(c);
					count++;
					if (count < readLen)
						continue;
					break;
				} else {
					in.close();
					hc.close();
					pageForm.setTicker(new Ticker("页面加载失败！"));
					return;
				}
			}

			data = buf.toByteArray();
			String line = null;

			// 第一段为项目数，之后每段一个项目，项目内各字段以 0x07 分隔
			line = BbsUtil.decodeUtf8(data, 0, data.length);
			// Entry j sits after the (j+1)-th '|', so the count may not exceed the separators:
			// '2|A|B' has two and passes, '3|A|B' throws and shows the failure ticker. A
			// non-numeric count parses as 0 and gives an empty page.
			int TotalCmp = parseInt(BbsUtil.splitField(line, 1, "|"));
			if (TotalCmp < 0 || TotalCmp > countOf(line, "|")) {
				throw new IOException();
			}

			fieldTypes = new int[TotalCmp];
			labels = new String[TotalCmp];
			links = new String[TotalCmp];
			inputModes = new int[TotalCmp];
			paramNames = new String[TotalCmp];

			// A new form per load keeps item index j equal to the form index used by
			// pageForm.get(j) and commandAction.
			pageForm = new Form("手机游戏论坛");

			pageForm.addCommand(cmdBack);
			pageForm.addCommand(cmdHome);
			pageForm.addCommand(cmdRefresh);
			pageForm.setCommandListener(this);

			display.setCurrent(pageForm);

			for (int j = 0; j < TotalCmp; j++) {
				String entry = BbsUtil.splitField(line, j + 2, "|");
				fieldTypes[j] = parseInt(BbsUtil.splitField(entry, 1,
						String.valueOf((char) 0x07)));
				labels[j] = BbsUtil.splitField(entry, 2,
						String.valueOf((char) 0x07));
				links[j] = BbsUtil.splitField(entry, 3,
						String.valueOf((char) 0x07));
				inputModes[j] = parseInt(BbsUtil.splitField(entry, 4,
						String.valueOf((char) 0x07)));
				paramNames[j] = BbsUtil.splitField(entry, 5,
						String.valueOf((char) 0x07));
				if (fieldTypes[j] == 1) {

					// Unknown modes keep 0, the value of TextField.ANY.
					int mode = 0; // any
					if (inputModes[j] == 0) {
						mode = TextField.ANY;
					} else if (inputModes[j] == 1) {
						mode = TextField.PASSWORD;
					} else if (inputModes[j] == 2) {
						mode = TextField.NUMERIC;
					}
					// For a text field the link field is its initial text; input is capped at 128
					// characters.
					TextField txt = new TextField(labels[j], links[j], 128,
							mode);
					pageForm.append(txt);
				} else {
					// The "(j + 1)." prefix is what commandAction parses back into the item index.
					StringItem si = new StringItem(null, (j + 1) + "."
							+ labels[j] + "\n");
					pageForm.append(si);
				}
				Item item = pageForm.get(j);

				// Text fields and items whose link is null or shorter than three characters get no
				// select command.
				if (fieldTypes[j] != 1
						&& (links[j] != null && links[j].length() >= 3)) {
					item.setDefaultCommand(cmdEnter);
					item.setItemCommandListener(this);
				}
			}
			// Clearing the ticker marks the load as finished.
			pageForm.setTicker(null);
		} catch (final Exception e) {
			pageForm.setTicker(new Ticker("页面加载失败！"));

		} finally {
			// A null stream or connection means opening failed, so the failure ticker is set here
			// too.
			if (in != null) {
				in.close();
			} else {
				pageForm.setTicker(new Ticker("页面加载失败！"));

			}

			if (hc != null) {
				hc.close();
			} else {
				pageForm.setTicker(new Ticker("页面加载失败！"));

			}
		}
	}

	public void paint(Graphics g) {
	}

	/**
	 * Exceptions from closing in fetchPage are swallowed here, so the load thread ends quietly.
	 */
	public void run() {
		try {
			String lk = baseUrl + path;
			fetchPage(lk);
		} catch (Exception e) {
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == cmdBack) {
			BbsUtil.backToMenu();
		} else if (c == cmdHome) {
			showHome();

		} else if (c == cmdRefresh) {
			loadPath(path);

		}
	}

	/**
	 * Reads the number before the first '.', e.g. "3.Reply" gives index 2.
	 */
	public void commandAction(Command c, Item item) {
		StringItem msi = (StringItem) item;

		int cmp = parseInt(BbsUtil.splitField(msi.getText(), 1, "."));
		cmp = cmp - 1;
		// Mode 1 makes the item a submit: every type-1 field must be non-blank and is appended as
		// name=value&, e.g. link "post.asp" with field title holding "a b" gives
		// post.asp?title=a%20b&. Other modes load the link directly.
		if (inputModes[cmp] == 1) {
			String url = links[cmp] + "?";
			for (int i = 0; i < fieldTypes.length; i++) {
				if (fieldTypes[i] == 1) {
					TextField fi = (TextField) pageForm.get(i);
					// An empty field shows a ticker message and stops the submit, leaving the form
					// in place.
					if (fi.getString() == null) {
						pageForm.setTicker(new Ticker("1各项不能为空！"));

						return;
					} else if (fi.getString().trim().length() == 0) {
						pageForm.setTicker(new Ticker("2各项不能为空！"));
						return;
					}
					url += paramNames[i] + "=" + encodeValue(fi.getString()) + "&";
				}
			}
			loadPath(url);
		} else {
			loadPath(links[cmp]);
		}
	}

	/**
	 * Counts non-overlapping occurrences of div; 0 when it is absent.
	 */
	private static int countOf(String s, String div) {
		int n = 0;
		int i = s.indexOf(div);
		while (i != -1) {
			n++;
			i = s.indexOf(div, i + div.length());
		}
		return n;
	}

	/**
	 * Returns 0 for null or non-numeric text, so a missing field reads as type 0 and mode 0.
	 */
	public static int parseInt(String s) {
		try {
			int result = Integer.valueOf(s).intValue();
			return result;
		} catch (Exception e) {
			return 0;
		}
	}
}
