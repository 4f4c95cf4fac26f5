package mastersystem;

import editors.KiddEd;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * This class handles rendering the video on to an image buffer.
 */
public final class Renderer {

	// we pre-generate these two lookup tables and use them when rendering
	private static final int[] MIRRORED_BITS = new int[256];
	/**
	 * Each entry spreads bit n of the index to bit 4n, so four stretched planes shifted by 0 to 3
	 * combine into eight 4-bit pixels. For example, 0b11 maps to 0x11.
	 */
	private static final int[] STRETCHED_BITPLANE = new int[256];

	private static boolean disabled;

	/** Pre-calculate bit-reversals and bit-stretches. */
	static {

		for (int i = 0; i < MIRRORED_BITS.length; i++) {

			int value = i;
			int digits = 8;
			while (value > 0) {

				// Bits are moved over lowest first, and the leftover shift afterwards pads short
				// values. For example, 0b00000001 becomes 0b10000000.
				MIRRORED_BITS[i] = MIRRORED_BITS[i] << 1;
				MIRRORED_BITS[i] = MIRRORED_BITS[i] | (value & 1);

				value = value >> 1;
				digits--;
			}

			// fill in the remaining digits
			MIRRORED_BITS[i] = MIRRORED_BITS[i] << digits;
		}

		for (int i = 0; i < STRETCHED_BITPLANE.length; i++)
			for (int bit = 0; bit < 8; bit++)
				if ((i & (1 << bit)) != 0)
					STRETCHED_BITPLANE[i] |= (1 << (bit << 2));
	}

	/**
	 * Constructor is private because this class is a collection of utility
	 * methods and should not be instantiated.
	 */
	private Renderer() {
	}

	public static void setDisabled(boolean disabled) {
		Renderer.disabled = disabled;
	}

	public static void renderMetaTile(int[] chars, int[] table, int x, int y, boolean use512Chars, Color[] palette,
			BufferedImage graphicsBuffer) {

		if (disabled || x < 0 || y < 0 || x >= graphicsBuffer.getWidth() || y >= graphicsBuffer.getHeight())
			return;

		// The high byte is masked to 0xFF or 0xF before being joined to the low byte to form the
		// 16-bit table word.
		int mask = use512Chars ? 0xFF : 0xF;
		for (int i = 0; i < 4; i++)
			renderCharacter(chars, ((table[(i << 1) + 1] & mask) << 8) | table[i << 1], x + (i % 2) * 8, y + (i / 2) * 8,
					palette, graphicsBuffer);
	}

	public static void blankLeftMostColumn(Color[] palette, BufferedImage graphicsBuffer) {

		if (disabled)
			return;

		Graphics2D g = graphicsBuffer.createGraphics();
		// Index 16 is the first entry of the second palette half.
		g.setColor(palette[16]);
		for (int y = 0; y < graphicsBuffer.getHeight(); y++)
			g.fillRect(0, y, 8, 1);

		g.dispose();
	}

	/**
	 * Renders a character to an image buffer. Empty rows are filled in one
	 * go to improve performance.
	 */
	public static void renderCharacter(int[] chars, int table, int x, int y, Color[] palette, BufferedImage graphicsBuffer) {

		if (disabled)
			return;

		// we use the Graphics2D class to draw directly on to the graphics
		// buffer
		Graphics2D g = graphicsBuffer.createGraphics();

		for (int row = 0; row < 8; row++) {

			// the address of the row inside the VRAM
			int data = ((table & 0xFFF) << 3) | row;

			// two colour palettes
			int palette1 = (data & 0x4000) >> 10;

			// the address of this row of this character inside the pattern
			// generator
			int pattern = (data & 0xFFF) << 2;

			// change the order of the planes
			if ((data & 0x2000) != 0)
				pattern ^= 0x1C;

			int pixelsA = chars[pattern];
			int pixelsB = chars[pattern | 1];
			int pixelsC = chars[pattern | 2];
			int pixelsD = chars[pattern | 3];

			// fill in an empty row at once
			if (pixelsA == 0 && pixelsB == 0 && pixelsC == 0 && pixelsD == 0) {
				g.setColor(palette[palette1]);
				g.fillRect(x, y + row, 8, 1);
			} else {
				// if we're not hflipping, we should reverse the bits
				if ((data & 0x1000) == 0) {
					// The mirror is applied when the flip bit is clear, so pixel 0 ends up in the
					// lowest nibble, which is extracted first.
					pixelsA = MIRRORED_BITS[pixelsA];
					pixelsB = MIRRORED_BITS[pixelsB];
					pixelsC = MIRRORED_BITS[pixelsC];
					pixelsD = MIRRORED_BITS[pixelsD];
				}

				int rowPixels = STRETCHED_BITPLANE[pixelsD] << 3 | STRETCHED_BITPLANE[pixelsC] << 2
						| STRETCHED_BITPLANE[pixelsB] << 1 | STRETCHED_BITPLANE[pixelsA];

				// for each pixel in the row
				for (int col = 0; col < 8; col++) {

					// extract the next pixel from the row
					int colour = rowPixels & 0xF;
					// Each pixel's colour is a 4-bit nibble. Plane A gives bit 0 and plane D gives
					// bit 3.
					rowPixels >>= 4;

					// copy the pixel into the frame buffer
					g.setColor(palette[palette1 | colour]);
					g.fillRect(x + col, y + row, 1, 1);
				}
			}
		}

		int index = table & 0xFF;
		int flags = table >> 8;

		// draw the graphic on top
		switch (flags >> 5) {
		case 1: // 100 coin
			g.setColor(Color.CYAN);
			g.drawString("~", x, y + 8);
			break;
		case 2: // 500 coin
			// The marker depends on how the index compares with a byte read through KiddEd.
			if (index < KiddEd.readByte(0x3C65)) {
				g.setColor(Color.YELLOW);
				g.drawString("$", x, y + 8);
			} else {
				g.setColor(Color.ORANGE);
				g.drawString("S", x, y + 8);
			}
			break;
		case 3: // world locked
			if (index < KiddEd.readByte(0x3CD5)) {
				if (index == 0x3F) {
					g.setColor(Color.GREEN);
					g.drawString("#", x, y + 8);
				} else {
					g.setColor(Color.RED);
					g.drawString("X", x, y + 8);
				}
			} else {
				g.setColor(Color.YELLOW);
				g.drawString("S", x, y + 8);
			}
			break;
		case 4: // block rock
			g.setColor(Color.RED);
			g.drawRect(x, y, 7, 7);
			break;
		case 5: // map items
			if (index == 0x3F) {
				g.setColor(Color.GREEN);
				g.drawString("L", x, y + 8);
			} else {
				g.setColor(Color.GREEN);
				g.drawString("T", x, y + 8);
			}
			break;
		case 6: // monster insignia
			g.setColor(Color.GRAY);
			g.drawString("*", x + 2, y + 8 + 2);
			break;
		case 7: // secret lock
			g.setColor(Color.MAGENTA);
			g.drawString("?", x, y + 8);
			break;
		}

		// item marker drawn on top
		if ((flags & 0x10) != 0) {
			g.setColor(Color.BLACK);
			g.fillRect(x + 4, y + 4, 3, 3);
			g.setColor(Color.WHITE);
			g.fillRect(x + 5, y + 5, 3, 3);
		}

		g.dispose();
	}

	/**
	 * Renders a sprite to an image buffer.
	 */
	public static boolean renderSpriteCharacter(int[] chars, int id, int x, int y, Color[] palette, BufferedImage graphicsBuffer) {

		if (disabled)
			return true;

		boolean anyWritten = false;

		// we use the Graphics2D class to draw directly on to the graphics
		// buffer
		Graphics2D g = graphicsBuffer.createGraphics();

		for (int row = 0; row < 8 && y + row < graphicsBuffer.getHeight(); row++) {

			// The 2 << 12 offset moves the pattern lookup past the first 0x2000 entries.
			int pattern = (2 << 12) | (id << 5) | (row << 2);

			int pixelsA = MIRRORED_BITS[chars[pattern]];
			int pixelsB = MIRRORED_BITS[chars[pattern | 1]];
			int pixelsC = MIRRORED_BITS[chars[pattern | 2]];
			int pixelsD = MIRRORED_BITS[chars[pattern | 3]];

			// anything to draw?
			if (pixelsA != 0 || pixelsB != 0 || pixelsC != 0 || pixelsD != 0) {

				int rowPixels = STRETCHED_BITPLANE[pixelsD] << 3 | STRETCHED_BITPLANE[pixelsC] << 2
						| STRETCHED_BITPLANE[pixelsB] << 1 | STRETCHED_BITPLANE[pixelsA];

				// for each pixel in the row
				for (int col = 0; col < 8 && x + col < graphicsBuffer.getWidth(); col++) {

					// extract the next pixel from the row
					int colour = rowPixels & 0xF;
					rowPixels >>= 4;

					// copy the pixel into the frame buffer
					if (colour != 0) {
						g.setColor(palette[16 | colour]);
						g.fillRect(x + col, y + row, 1, 1);
						anyWritten = true;
					}
				}
			}
		}

		g.dispose();
		// When rendering is disabled, this returns true as if something had been drawn.
		return anyWritten;
	}
}
