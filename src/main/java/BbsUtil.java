/*
 * Shared static helpers and game flags: slicing an image into transparent tiles, alpha fills,
 * returning from the forum to the game canvas, a UTF-8 decoder for sequences of up to three bytes,
 * and 1-based field splitting by a delimiter string. splitField combines fieldStart and
 * endOfField, each of which rescans the string from its start.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public class BbsUtil extends Canvas {
	/**
	 * Sentinel from fieldStart for idx below 1 or a missing field, and from endOfField for idx
	 * below 1.
	 */
	public static int noValue = -1;

	public static int screenWidth = 176;

	public static int screenHeight = 240;

	public static boolean soundOn;

	// 游戏结束
	public static boolean gameOver;

	// 游戏暂停
	public static boolean paused;

	// 获得焦点
	public static boolean hasFocus;

	// 显示菜单
	public static boolean showMenu;

	// 是否需要重绘
	public static boolean needRedraw;

	// 游戏是否正在运行
	public static boolean running;

	// Transforms for drawFlipped
	public static final int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;

	public static final int FLIP_VERTICAL = Sprite.TRANS_MIRROR_ROT180;

	public static final int FLIP_BOTH = Sprite.TRANS_ROT180;

	protected void paint(Graphics g) {
	}

	/**
	 * * 背景音乐的Player
	 */
	public static Player bgmPlayer;

	static int keyFive = 5;

	static int keyThree = 3;

	static int keySix = 6;

	static int keyTwo = 2;

	static int keySeven = 7;

	static int keyOne = 1;

	static int keyFour = 4;

	// 停止背景音乐
	public void stopMusic() {
		try {
			if (null != bgmPlayer)
				bgmPlayer.stop();
		} catch (Exception ex) {

		}
	}

	// 切碎图片，相当于windows应用程序中常用的将分割好的图转换成分割表的一部分
	public static Image[] splitImage(Image img, int texWidth, int texHeight) {
		if (img == null) {
			return null;
		}
		int imgSplitX = img.getWidth() / texWidth;
		int imgSplitY = img.getHeight() / texHeight;
		int tempCnt = 0;
		Image[] images = new Image[imgSplitX * imgSplitY];
		int[] tempRgb1 = new int[texWidth * texHeight];
		Image tempImage1;
		Graphics g;
		int px, py;
		tempImage1 = Image.createImage(texWidth, texHeight);
		for (int i = 0; i < imgSplitX * imgSplitY; i++) {
			// tempCnt drops by texWidth per tile, shifting the source up and left; rows wrap at the
			// whole tiles' width. With width 48 and 16x16 tiles, tile 4 has tempCnt -64, px -16 and
			// py -16, the second column of the second row.
			px = tempCnt % (imgSplitX * texWidth);
			py = tempCnt / (imgSplitX * texWidth) * texHeight;
			g = tempImage1.getGraphics();
			// Each tile starts opaque white, and every pixel still equal to -1 (opaque white)
			// after the draw becomes fully transparent, so white in the source art turns
			// transparent as well.
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, tempImage1.getWidth(), tempImage1.getHeight());
			g.drawImage(img, px, py, 0);
			tempImage1.getRGB(tempRgb1, 0, texWidth, 0, 0, texWidth, texHeight);
			for (int j = 0; j < tempRgb1.length; j++) {
				if (tempRgb1[j] == -1) {
					tempRgb1[j] = 0x00000000;
				}
			}
			images[i] = Image.createRGBImage(tempRgb1, texWidth, texHeight,
					true);
			tempCnt = tempCnt - texWidth;
		}
		return images;
	}

	/**
	 * 填充颜色是MID支持的，分配RGB点阵
	 * 
	 * @param g
	 *            Graphics
	 * @param aRgb
	 *            int
	 */
	public static void fillColor(Graphics g, int aRgb, int x, int y, int width,
			int height) {
		// Fills a width*height buffer with one ARGB value and draws it with alpha, so the top byte
		// of aRgb sets the transparency.
		int rgb[] = new int[width * height];
		for (int i = 0; i < width * height; i++) {
			rgb[i] = aRgb;
		}
		g.drawRGB(rgb, 0, width, x, y, width, height, true);
	}

	/**
	 * 返回主界面
	 */
	public static void backToMenu() {
		// Clears bbsPage before showing the main canvas.
		WineBarCanvas.bbsPage = null;
		GameMidlet.display.setCurrent(GameMidlet.canvas);
	}

	/**
	 * UTF8中 0xxxxxxx 第一字节值< 0x80，说明只用一个字节单元， 110xxxxx 第一字节值= 0xC0，说明用两个字节单元
	 * 1110xxxx 第一字节值= 0xE0，说明用三个字节单元
	 */
	public static String decodeUtf8(byte[] data, final int off, final int len) {
		// Two chars per input byte is more than any output needs. A byte with 0x80 set starts a
		// sequence of three bytes if 0x20 is set, else two, e.g. E4 B8 AD gives 0x4000 + (0x38<<6)
		// + 0x2D = 0x4E2D.
		char[] tempc = new char[2 * len];
		char c1, c2, c3;
		int i = 0;
		int j = 0;
		while (i < len) {
			try {
				if ((data[i + off] & 0x80) != 0) {
					if ((data[i + off] & 0x20) != 0) {
						c1 = (char) ((data[i + off] & 0xF) << 12);
						c2 = (char) ((data[i + 1 + off] & 0x3F) << 6);
						c3 = (char) (data[i + 2 + off] & 0x3F);
						c1 += c2;
						c1 += c3;
						i += 3;
					} else {
						c1 = (char) ((data[i + off] & 0x1F) << 6);
						c2 = (char) (data[i + 1 + off] & 0x3F);
						c1 += c2;
						i += 2;
					}
				} else {
					c1 = (char) data[i + off];
					i += 1;
				}
				tempc[j++] = c1;
			} catch (Exception ex1) {
				// a character cut off at the end of the data is dropped
				break;
			}
		}
		return new String(tempc, 1, j);
	}

	/**
	 * Fields count from 1, e.g. splitField("5|a|b", 2, "|") gives "a"; the last field runs to the
	 * end, and an index past the last field gives null.
	 */
	public static String splitField(String s, int idx, String div) {
		int i = fieldStart(s, idx, div);
		if (i == noValue)
			return null;
		int j = endOfField(s, idx, div);
		return new String(s.substring(i, j));
	}

	public static int fieldStart(String s, int idx, String div) {
		if (idx < 1)
			return noValue;
		if (idx == 1)
			return 0;
		// n numbers the field that begins after each delimiter found, so field idx starts just
		// past delimiter idx-1.
		int i = 0;
		int n = 1;
		for (;;) {
			int j = s.indexOf(div, i);
			n++;
			if (j == -1)
				return noValue;
			i = j + div.length();
			if (n == idx)
				return i;
		}
	}

	public static int endOfField(String s, int idx, String div) {
		if (idx < 1)
			return noValue;
		// Field idx ends at delimiter idx, or at the end of the string when there are fewer.
		int i = 0;
		int n = 0;
		for (;;) {
			int j = s.indexOf(div, i);
			n++;
			if (j == -1)
				return s.length();
			if (n == idx)
				return j;
			i = j + div.length();
		}
	}
}
