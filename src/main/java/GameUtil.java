/*
 * Shared helpers: readers for count-prefixed big-endian tables of shorts, ints, bytes and strings,
 * byte and integer conversions, an integer square root, random numbers, searches, rectangle
 * overlap, and text and image drawing. The load methods open and close their own resource stream.
 * The read methods use the caller's stream and leave it open, except readStrings, so tables can be
 * read one after another. The static block sets the fonts and the transform table that the drawing
 * helpers use.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameUtil extends GameBase {
	private static int[] transformMap;
	public static int currentFrame = -1;

	/**
	 * Integer square root rounded down, built bit by bit as bit steps down through powers of four.
	 * It is exact for n up to 4194303 and gives 0 for negative n. Example n=10: at bit 4, n
	 * becomes 6 and i becomes 4; at bit 1, d=5, n becomes 1 and i becomes 3; result 3.
	 */
	public static int isqrt(int n) {
		int i = 0;
		int bit = 1048576;/* 1024*1024 */
		while (bit != 0) {
			int d = bit + i;
			i >>= 1;
			if (d <= n) {
				n -= d;
				i += bit;
			}
			bit >>= 2;

		}
		return i;
	}

	/**
	 * Format: a short count, then for each string a signed byte length and that many shorts read
	 * as chars, so a length above 127 gives an empty string. Errors are swallowed, and the array
	 * comes back as far as it was filled, or null. The stream is closed only after a full read.
	 */
	public static String[] readStrings(InputStream input) {
		String[] s = null;
		StringBuffer thisLine = new StringBuffer();
		int tableLength = 0;
		try {
			DataInputStream data = new DataInputStream(input);
			s = new String[data.readShort()];
			for (int i = 0; i < s.length; i++) {
				tableLength = data.readByte();
				for (int j = 0; j < tableLength; j++)
					thisLine.append((char) data.readShort());
				s[i] = thisLine.toString();
				thisLine = new StringBuffer();
			}
			input.close();
		} catch (Exception e) {
		}

		return s;
	}

	public static int square(int x) {
		return x * x;
	}

	/**
	 * Writes the low bytes in big-endian order: longToBytes(258, 2) gives {1, 2}.
	 */
	public static byte[] longToBytes(long longValue, int bytes) {
		byte[] byteArrayValue = new byte[bytes];
		int i = 0;
		int j = 0;
		for (j = bytes - 1; j >= 0; j--) {
			byteArrayValue[i] = (byte) ((longValue >> (j << 3)) & 255);
			i++;
		}
		return byteArrayValue;
	}

	public static long bytesToLong(byte[] byteArray) {
		int bytes = byteArray.length;
		long longValue = 0L;
		int i = 0;
		int j = 0;
		// Big-endian read. For length 8 the shift is done in long arithmetic, so all eight bytes land.
		for (j = bytes - 1; j >= 0; j--) {
			// Lengths 1 and 2 cast each term to byte or short, so the top byte carries the sign:
			// {0xFF, 0xFE} gives -256 + 254 = -2. Any length other than 1, 2, 4 or 8 gives 0.
			switch (bytes) {
			case 1: /* for byte */
				longValue += (byte) ((byteArray[i] & 255) << (j << 3));
				break;

			case 2: /* forshort */
				longValue += (short) ((byteArray[i] & 255) << (j << 3));
				break;
			case 4: /* forint */
				longValue += (byteArray[i] & 255) << (j << 3);
				break;
			case 8: /* for long */
				longValue += (long) (byteArray[i] & 255) << (j << 3);
				break;
			}
			i++;
		}
		return longValue;
	}

	/**
	 * Little-endian counterpart of bytesToLong with the same sign handling: {0xFE, 0xFF} gives -2.
	 * For length 8 the sum is cut to an int at each step, so only the first four bytes count.
	 */
	protected static long bytesToInt(byte[] byteArray) {
		int intValue = 0;
		int bytes = byteArray.length;
		for (int i = 0; i < bytes; i++) {
			switch (bytes) {
			case 1: /* forbyte */
				intValue += (byte) ((byteArray[i] & 255) << (i << 3));
				break;
			case 2: /* forshort */
				intValue += (short) ((byteArray[i] & 255) << (i << 3));
				break;

			case 4: /* forint */
				intValue += (byteArray[i] & 255) << (i << 3);
				break;
			case 8: /* forlong */
				intValue = (int) (intValue + ((long) (byteArray[i] & 255) << (i << 3)));
				break;
			}
		}
		return intValue;
	}

	/**
	 * Layout: a short row count, then for each row a short length and that many shorts. A missing
	 * resource gives null. A read error prints its trace and returns what was built, with unread
	 * rows left null, or null when the count is negative or unreadable.
	 */
	public static short[][] loadShortTable(String filename) {
		short tableLines = 0;
		InputStream in = null;
		short[][] table = null;
		try {
			in = "".getClass().getResourceAsStream(filename);
			if (in == null)
				return null;
			DataInputStream data = new DataInputStream(in);
			if ((tableLines = data.readShort()) >= 0)
				table = new short[tableLines][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new short[data.readShort()];
				for (int j = 0; j < table[i].length; j++)
					table[i][j] = data.readShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
		}

		return table;
	}
        
        /**
         * Same layout one level deeper, with a short count at each level; failures behave as in
         * loadShortTable.
         */
        public static short[][][] loadShortTable3(String filename) {
        short tableLines = 0;
        InputStream in = null;
        short[][][] table = null;
        try {
            in = "".getClass().getResourceAsStream(filename);
            if (in == null) {
                return null;
            }
            DataInputStream data = new DataInputStream(in);
            if ((tableLines = data.readShort()) >= 0) {
                table = new short[tableLines][][];
            }
            for (int i = 0; i < table.length; ++i) {
                table[i] = new short[data.readShort()][];
                for (int j = 0; j < table[i].length; ++j) {
                    final int n = data.readShort();
                    table[i][j] = new short[n];
                    for (int k = 0; k < n; ++k) {
                        table[i][j][k] = data.readShort();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeQuietly(in);
        }
        return table;
    }
        
        
    /**
     * Stream form of loadShortTable3: errors are swallowed, and the caller closes the stream.
     */
    public static short[][][] readShortTable3(InputStream input) {
        short tableLines = 0;
        short[][][] table = null;

        
        if (input == null) {
            return null;
        }
        try {
            DataInputStream data = new DataInputStream(input);
            if ((tableLines = data.readShort()) >= 0) {
                table = new short[tableLines][][];
            }
            for (int i = 0; i < table.length; ++i) {
                table[i] = new short[data.readShort()][];
                for (int j = 0; j < table[i].length; ++j) {
                    final int n = data.readShort();
                    table[i][j] = new short[n];
                    for (int k = 0; k < n; ++k) {
                        table[i][j][k] = data.readShort();
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return table;
    }

	/**
	 * A missing resource makes the first read throw, so null is returned; other errors return what
	 * was built.
	 */
	public static byte[][] loadByteTable(String filename) {
		short tableLines = 0;
		byte[][] table = null;
		InputStream in = null;
		try {
			in = "".getClass().getResourceAsStream(filename);
			DataInputStream data = new DataInputStream(in);
			if ((tableLines = data.readShort()) >= 0)
				table = new byte[tableLines][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new byte[data.readShort()];
				for (int j = 0; j < table[i].length; j++)
					table[i][j] = data.readByte();
			}
		} catch (Exception e) {
		} finally {
			closeQuietly(in);
		}

		return table;
	}

	// Closes a stream the loaders opened, on every path out of their read.
	private static void closeQuietly(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
		}
	}
	public static InputStream openResource(String name) {
		return "".getClass().getResourceAsStream(name);
	}
	/**
	 * Stream form of loadShortTable; errors are swallowed and return what was built.
	 */
	public static short[][] readShortTable(InputStream input) {
		short tableLines = 0;
		short[][] table = null;
		if (input == null)
			return null;
		try {
			DataInputStream data = new DataInputStream(input);
			if ((tableLines = data.readShort()) >= 0)
				table = new short[tableLines][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new short[data.readShort()];
				for (int j = 0; j < table[i].length; j++)
					table[i][j] = data.readShort();
			}
		} catch (Exception e) {
		}
		return table;
	}

	/**
	 * Values are four-byte ints. Because the stream is left open, UiData can read its string table
	 * right after this one.
	 */
	public static int[][] readIntTable(InputStream input) {
		short tableLines = 0;
		int[][] table = null;
		try {
			DataInputStream data = new DataInputStream(input);
			if ((tableLines = data.readShort()) >= 0)
				table = new int[tableLines][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new int[data.readShort()];
				for (int j = 0; j < table[i].length; j++)
					table[i][j] = data.readInt();
			}
		} catch (Exception e) {
		}
		return table;
	}

	public static int indexOfByte(byte b, byte[] array) {
		for (int i = 0; i < array.length; i++) {
			if (b == array[i])
				return i;
		}
		return -1;
	}

	public static int indexOfInt(int n, int[] array) {
		for (int i = 0; i < array.length; i++)
			if (n == array[i])
				return i;
		return -1;
	}

	public static Image loadImage(String filename) {
		Image x = null;
		try {
			x = Image.createImage(filename);
		} catch (Exception e) {
			x = null;
		}
		return x;
	}

	/**
	 * transform is an index from 0 to 7 into transformMap, not a Sprite constant.
	 */
	public static void drawTransformed(Image image, int sourceX, int sourceY,
			int width, int height, int x, int y, int anchor, int transform,
			Graphics g) {
             g.drawRegion(image, sourceX, sourceY, width, height,
					transformMap[transform], x, y, anchor);
	}

	/**
	 * The result lies in 0 to |upperBound|-1, because masking the sign bit keeps the dividend
	 * non-negative. A bound of 0 returns 0 rather than dividing by zero.
	 */
	public static int randomBelow(int upperBound) {
		if (upperBound != 0)
			return Math.abs((rand.nextInt() & 2147483647) % upperBound);
		return 0;
	}

	/**
	 * Both bounds are inclusive: randomInRange(3, 5) is 3 plus a value from 0 to 2.
	 */
	public static int randomInRange(int lowerBound, int upperBound) {
		return lowerBound + randomBelow(upperBound - lowerBound + 1);
	}

	/**
	 * Squared so it can be compared with a squared radius; isqrt gives the length when one is
	 * needed.
	 */
	public static final int distanceSquared(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		return dx * dx + dy * dy;
	}

	/**
	 * Measures in fonts[2], the large system font, so wrapped lines fit text drawn in that font.
	 */
	public static int textWidth(String text) {
		return GameBase.fonts[2].stringWidth(text);
	}

	/**
	 * Splits text into lines no wider than maxWidth. A '#' and the character after it are read as
	 * a pair. '#n' breaks the line. Any other pair is kept and counted, and the latest one is
	 * repeated at the start of each later line. Each pair in a line widens the limit by the width
	 * of "#0". At most 100 lines are held. Example with room for three letters: "abcd" gives "abc"
	 * and "d".
	 */
	public final StringBuffer[] wrapText(String text, int maxWidth) {
		StringBuffer[] textLines = new StringBuffer[100];
		StringBuffer thisLine = new StringBuffer();
		StringBuffer txtBuff = new StringBuffer(text);
		short textLength = (short) text.length();
		boolean breakFlag = false;
		byte specialLength = (byte) textWidth("#0");
		byte controlCount = 0;
		String control = "";
		int i = -1;
		for (int j = 0; j < textLength; j++) {
			if (txtBuff.charAt(0) == '#') {
				if (txtBuff.charAt(1) == 'n')
					breakFlag = true;
				else {
					control = new StringBuffer().append("#")
							.append(txtBuff.charAt(1)).toString();
					thisLine.append(control);
					controlCount++;
				}
				txtBuff.deleteCharAt(0);
				txtBuff.deleteCharAt(0);
				j++;
			} else {
				thisLine.append(txtBuff.charAt(0));
				// lines wrap at maxWidth pixels, plus room for control codes
				if (textWidth(thisLine.toString()) <= maxWidth + specialLength
						* controlCount)
					txtBuff.deleteCharAt(0);
				else {
					// The character does not fit: it leaves the line but stays in txtBuff, and j
					// steps back so that it starts the next line.
					j--;
					thisLine.deleteCharAt(thisLine.length() - 1);
					breakFlag = true;
				}
			}
			// The last char, or the last mark, ends the final line even when there was no break.
			if (j == textLength - 1 && !breakFlag)
				breakFlag = true;
			if (breakFlag) {
				i++;
				// The new line begins with the carried mark, so the count restarts at 1, or at 0
				// when there is none.
				controlCount = (byte) (control.length() == 0 ? 0 : 1);
				breakFlag = false;
				textLines[i] = thisLine;
				thisLine = new StringBuffer();
				thisLine.append(control);
			}
		}

		StringBuffer[] result = new StringBuffer[i + 1];
		System.arraycopy(textLines, 0, result, 0, i + 1);
		return result;
	}

	/**
	 * Edges are inclusive, so rectangles that only touch count as overlapping: (0,0,10,10) and
	 * (10,0,5,5) overlap since 0+10 >= 10.
	 */
	public static boolean rectsOverlap(int x1, int y1, int width1, int height1,
			int x2, int y2, int width2, int height2) {
		if (x1 + width1 >= x2 && y1 + height1 >= y2 && x2 + width2 >= x1
				&& y2 + height2 >= y1)
			return true;
		return false;
	}

	/**
	 * Draws outlineWidth*2 copies in outlineColor at offsets from outlineOffsets, then the text in
	 * color on top. The old color is restored afterwards; the font is not.
	 */
	public static void drawOutlinedString(String text, int x, int y,
			int anchor, Graphics g, Font font, int color, int outlineColor,
			int outlineWidth) {
		g.setFont(font);
		int oldColor = g.getColor();
		if (outlineWidth > 0) {
			g.setColor(outlineColor);
			for (int i = 0; i < outlineWidth << 1; i++)
				g.drawString(text, x + outlineOffsets[i][0], y
						+ outlineOffsets[i][1], anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
		g.setColor(oldColor);
	}

        public static int indexOfChar(char c, char[] array) {
        
        for (int i = 0; i < array.length; i++) {
            if(c==array[i]){return i;}
        }
        return -1;
        
                
    }
    private static Random rand = new Random(); 
	/**
	 * Sends index i to (i + 4) % 8. Through transformMap, this pairs each unmirrored transform
	 * with a mirrored one, and applying it twice returns i.
	 */
	public static int[] inverseTransform = new int[] {
		4, 5, 6, 7, 0, 1,
            2, 3 };

	static {
		fonts = new Font[] {
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)
		};
		// Index order: 0 to 3 rotate by 0, 90, 180 and 270 degrees, and 4 to 7 are the mirrored
		// forms.
		transformMap = new int[] {
			Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
			Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180,
			Sprite.TRANS_MIRROR_ROT90 };
        }
}
