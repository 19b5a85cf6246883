package jp.ac.garvero.math.cards;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Main View class for cards. カードでは, カード番号でカード表面画像を選択し, デフォルトのカードパターンを選択します.
 * カードクラス(カードでは, 独自の画像を持つことができます) */
@SuppressWarnings("rawtypes")

public class CardView {

	/** use colors to produce unique textures. */
	private static Color[] colors = { Color.BLACK, Color.BLUE, Color.GREEN,
			Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE };

	/** イメージキャッシュ */
	private static final Map<String, BufferedImage> imageCache = new HashMap<String, BufferedImage>();


	/** デフォルトのカード裏面画像. */
	private static final Image DEFAULT_BACK_IMAGE = loadImage("images/back.png");

	/** 標準フェーススタイルの名前形式ルール. */
	private static final String DEFAULT_FACE_IMAGE = "images/card%02d.png";

	/** デフォルトカード寸法 */
	private static final Dimension DEFAULT_SIZE = new Dimension(
			DEFAULT_BACK_IMAGE.getWidth(null), DEFAULT_BACK_IMAGE.getHeight(null));

	/** カードパターン. */
	protected Image backImage;

	/** 裏面画像を指定するコンストラクタ */
	public CardView(Image backImage) {
		this.backImage = backImage;
	}

	/** デフォルトのカードパターンでコンストラクタ */
	public CardView() {
		this(DEFAULT_BACK_IMAGE);
	}

	/** デフォルトカード寸法を得る.
	 *
	 * @return default size for a card image (from card back) */
	public static Dimension getDefaultSize() {
		return DEFAULT_SIZE;
	}

	/**
	 * イメージキャッシュ( リソースイメージファイルをロード)
	 *
	 * @param cl class from which to load image
	 * @param fileName file name of image (with path info)
	 * @return buffered image from file, or null
	 */
	@SuppressWarnings("unchecked")
	public static BufferedImage loadImage(Class cl, String fileName) {
		if (cl == null)
			cl = CardView.class;
		// The class name is part of the key because the same file name can resolve to a different
		// resource relative to another class.
		String imageId = cl.getName() + "/" + fileName;
		BufferedImage img = imageCache.get(imageId);
		if (img != null)
			return img;
		try {
			img = ImageIO.read(cl.getResource(fileName));
		} catch (IOException | IllegalArgumentException e) {
			// A missing resource gives a null URL, which ImageIO.read refuses with an
			// IllegalArgumentException.
			// when auditing, draw a placeholder card with a texture derived from the image's hash code
			if (Audit.auditing) {
				img = new BufferedImage(80, 120, BufferedImage.TYPE_INT_ARGB);
				Graphics g = img.getGraphics();
				g.setColor(Color.WHITE);
				g.fillRoundRect(0, 0, 80, 120, 6, 6);
				g.setColor(Color.BLACK);
				g.fillRoundRect(4, 4, 72, 112, 6, 6);
				// The 10 rows of 6 squares each take the next base-8 digit of the hash. Since 8^11
				// exceeds 2^31, the digits run out after 11 squares, so count reloads the hash
				// then.
				int count = 0, col = 0;
				for (int y = 10; y < 110; y += 10)
					for (int x = 10; x < 70; x += 10) {
						if (count++ == 0)
							col = img.hashCode() & 0x7FFFFFFF;
						g.setColor(colors[col % 8]);
						g.fillRect(x, y, 10, 10);
						col /= 8;
						if (count == 11)
							count = 0;
					}
			}
		}
		// A null result is stored too, but get then returns null for it, so a later call tries the
		// load again.
		imageCache.put(imageId, img);
		return img;
	}

	/**
	 * イメージキャッシュ( リソースイメージファイルをロード)
	 *
	 * @param uri image file to load as resource
	 * @return BufferedImage, a placeholder box when auditing and the image cannot be read, or null
	 */
	public static BufferedImage loadImage(String uri) {
		return loadImage(CardView.class, uri);
	}

	/** カードパターンを得る.
	 *
	 * @param c カード
	 * @return カードの裏面画像 (同じカードに１つ) */
	public Image loadBackImage(Card c) {
		// The card is ignored, so every card drawn by this view gets the same back image.
		return this.backImage;
	}

	/** カードの表面を得る.
	 *
	 * @param c カード
	 * @return カードの表面画像(カード番号から選択) */
	public Image loadFaceImage(Card c) {
		// For example, card number 5 gives "images/card05.png".
		return loadImage(String.format(DEFAULT_FACE_IMAGE, c.number));
	}

	/** カードの裏面を描画する.
	 *
	 * @param c カード
	 * @param g context
	 * @param width 希望する幅
	 * @param height 希望する高さ */
	public void drawBack(Card c, Graphics g, int width, int height) {
		// This draws the card's own backImage field, not this view's, and passes the card as the
		// image observer.
		g.drawImage(c.backImage, 0, 0, width, height, c);
	}

	/** カードの表面を描画する.
	 *
	 * @param c カード
	 * @param g context
	 * @param width 希望する幅
	 * @param height 希望する高さ */
	public void drawFace(Card c, Graphics g, int width, int height) {
		g.drawImage(c.faceImage, 0, 0, width, height, c);
	}

	/** カードの裏面をカードのサイズで描画する.
	 *
	 * @param c カード
	 * @param g context */
	public void drawBack(Card c, Graphics g) {
		drawBack(c, g, c.cw, c.ch);
	}

	/** カードの表面をカードのサイズで描画する.
	 *
	 * @param c カード
	 * @param g context */
	public void drawFace(Card c, Graphics g) {
		drawFace(c, g, c.cw, c.ch);
	}

}
