/*
 * Static helpers for a MIDP charting screen. They pack and unpack compact strings, where each char
 * is offset by 60 and can be mapped through jchart.codeTable, and they find and replace key=value
 * and key|value entries in Vectors. They also format numbers, times and YYYYMMDD values, and map
 * values to pixels through ChartCanvas.scaleFactor. The drawing methods take a Graphics, draw on
 * it and hand it back, so callers chain them; drawButton both paints a button and tests pen
 * presses against it, reporting them to the ChartCanvas, and drawTable lays out grids of such
 * buttons. The overlay painters (levels, fans, time zones, grids, arcs) rest on drawStyledLine,
 * which can stretch a segment toward given bounds, and createIconImage reuses these painters to
 * render small immutable icons.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final class ChartUtil {
    /**
     * Numerator in scaleRatio: dividing it by the rounded ratio of the start value to the span
     * turns that ratio into a scale.
     */
    static int maxCount = 10000;
    /**
     * Rows hold MIDP Font constants by index. Row 0 is faces (system, proportional, monospace),
     * row 1 is styles (plain, bold, italic) and row 2 is sizes (small, medium, large).
     */
    static int[][] fontTable = new int[][]{{Font.FACE_SYSTEM, Font.FACE_PROPORTIONAL, Font.FACE_MONOSPACE},
            {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC}, {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE},
            {-1, 0, 1}};

    // Integer division rounded to the nearest whole number.
    static final long divideRounded(long numerator, long denominator) {
        // The quotient rounds up only when the remainder is strictly above half the truncated
        // denominator. So 8/3 gives 3 because 2 > 1, while 7/2 gives 3 because 1 is not above 1:
        // exact halves with an even denominator round down. Negative numerators give remainders of
        // zero or below, so they are just truncated toward zero. A zero denominator throws
        // ArithmeticException.
        if (numerator % denominator > denominator / 2) {
            return numerator / denominator + 1;
        }
        return numerator / denominator;
    }
    
    static final int indexOfEntry(Vector list, boolean keyOnly, String key) {
        // Entries look like key=value when keyOnly is set and key|value otherwise; only the text
        // before that delimiter is compared.
        if (keyOnly) {
            return indexOfKey(list, key, '=');
        }
        return indexOfKey(list, key, '|');
    }
    
    static final int lookupTableValue(int index) {
        // codeTable is read as one row-major run: with 10 columns, index 23 picks row 2, column 3.
        // Every row is taken to have the length of row 0, and an index past the last row throws.
        int cols = jchart.codeTable[0].length;
        return jchart.codeTable[index / cols][index % cols];
    }
    
    static final String encodeShorts(short[] data) {
        StringBuffer buf = new StringBuffer();
        // Each value is shifted up by 60 into one char, so 0 becomes char code 60; decodeToShorts
        // subtracts the same 60 to get the values back.
        for (short i = 0; i < data.length; i++) {
            buf.append((char) (data[i] + 60));
        }
        return buf.toString();
    }
    
    static final int[] decodeToInts(String str) {
        int[] result = new int[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // The char minus 60 is not the value itself but a flat index into codeTable, resolved
            // by lookupTableValue.
            result[i] = lookupTableValue(str.charAt(i) - 60);
        }
        return result;
    }
    
    static final short[] decodeToShorts(String str) {
        short[] result = new short[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // Chars below code 60 come out as negative values.
            result[i] = (short) (str.charAt(i) - 60);
        }
        return result;
    }
    
    static final String[] makeNumberedLabels(int count) {
        String[] labels = new String[count];
        for (int i = 0; i < labels.length; i++) {
            // Labels are one-based with a leading space: count 3 gives " 1", " 2" and " 3", and
            // count 0 gives an empty array.
            labels[i] = new StringBuffer().append(" ").append(Integer.toString(i + 1)).toString();
        }
        return labels;
    }
    
    private static boolean isTrueString(String val) {
        // Only the exact string 1 counts as true; 0, an empty string or anything else is false.
        if (val.equals("1")) {
            return true;
        }
        return false;
    }
    
    static final String boolToString(boolean val) {
        if (val) {
            return "1";
        }
        return "0";
    }
    
    static final boolean bitAt(String str, int index) {
        // Only the character '1' reads true; an index past the end throws
        // StringIndexOutOfBoundsException.
        if (str.charAt(index) == '1') {
            return true;
        }
        return false;
    }
    
    static final boolean[] stringToBools(String str) {
        boolean[] result = new boolean[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // One flag per character, each decoded as boolToString encodes it: 101 gives true,
            // false, true.
            result[i] = isTrueString(str.substring(i, i + 1));
        }
        return result;
    }
    
    static final String joinEntries(Vector entries, String separator) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            // The separator follows every entry, the last one included: a and b with ; give a;b;,
            // and an empty vector gives an empty string.
            buf.append(new StringBuffer().append((String) entries.elementAt(i)).append(separator).toString());
        }
        return buf.toString();
    }
    
    static final String[] vectorToArray(Vector list) {
        String[] strings = new String[list.size()];
        // copyInto throws if any element is not a String.
        list.copyInto(strings);
        return strings;
    }
    
    static int parseSecondField(String str) {
        // splitString drops empty fields, so for |5|7 the second field is 7, not 5. A string of
        // one character or none makes splitString return null, and this then throws.
        String[] parts = splitString(str, '|');
        return Integer.parseInt(parts[1]);
    }
    
    static int darkenColor(Graphics g, int color, int amount) {
        // The Graphics splits the packed colour into channels and is left set to the darkened
        // colour on return. Each channel drops by amount and stops at 0: 128,128,128 darkened by
        // 50 gives 78,78,78, and a channel of 30 gives 0.
        g.setColor(color);
        int blue = g.getBlueComponent();
        int red = g.getRedComponent();
        int green = g.getGreenComponent();
        if ((red -= amount) < 0) {
            red = 0;
        }
        if ((green -= amount) < 0) {
            green = 0;
        }
        if ((blue -= amount) < 0) {
            blue = 0;
        }
        g.setColor(red, green, blue);
        return g.getColor();
    }
    
    private static int rgbPack(int r, int g, int b) {
        // Channels are not clamped, so callers keep each one in 0 to 255; 255, 128, 0 packs to
        // 16744448.
        return r * 65536 + g * 256 + b;
    }
    
    /**
     * Returns palette[hue][shade], eight hues by eight shades. Row 0 is grey; rows 1 to 7 put the
     * shade's bright value into red, red and blue, red with half green, red and green, green,
     * green and blue, and blue. Shades 0 to 4 use the pure hue at brights 60 to 255. Shades 5 to 7
     * hold those channels at 255 and raise the others to 90, 160 and 220, giving paler tints.
     */
    static int[][] buildPalette() {
        int[] brights = new int[]{60, 120, 180, 220, 255, 90, 160, 220};
        int[][] palette = new int[8][brights.length];
        for (int i = 0; i < brights.length; i++) {
            // Grey runs evenly across the eight shades: 1, 37, 73, 110, 146, 183, 219, 255.
            int grayVal = i * 364 / 10 + 1;
            int bright = brights[i];
            int light = bright / 2;
            palette[0][i] = rgbPack(grayVal, grayVal, grayVal);
            if (i < 5) {
                palette[1][i] = rgbPack(bright, 0, 0);
                palette[2][i] = rgbPack(bright, 0, bright);
                palette[3][i] = rgbPack(bright, light, 0);
                palette[4][i] = rgbPack(bright, bright, 0);
                palette[5][i] = rgbPack(0, bright, 0);
                palette[6][i] = rgbPack(0, bright, bright);
                palette[7][i] = rgbPack(0, 0, bright);
            } else {
                palette[1][i] = rgbPack(255, bright, bright);
                palette[2][i] = rgbPack(255, bright, 255);
                palette[3][i] = rgbPack(255, 128 + light, bright);
                palette[4][i] = rgbPack(255, 255, bright);
                palette[5][i] = rgbPack(bright, 255, bright);
                palette[6][i] = rgbPack(bright, 255, 255);
                palette[7][i] = rgbPack(bright, bright, 255);
            }
        }
        return palette;
    }
    
    /**
     * Returns the index of the first entry whose key equals the target's key, or -1. The key is
     * the text before the first delim in each string; with delim '?' whole strings are compared.
     * Example: entries a=1 and b=2, target b=9 and '=' give 1.
     */
    static final int indexOfKey(Vector list, String target, char delim) {
        for (int i = 0; i < list.size(); i++) {
            try {
                String item = (String) list.elementAt(i);
                if (delim != '?') {
                    int pos;
                    if ((pos = item.indexOf(delim)) > -1) {
                        item = item.substring(0, pos);
                    }
                    int tpos;
                    // The target is cut on the first pass and the cut version is reused; it no
                    // longer holds the delimiter, so later passes leave it as it is.
                    if ((tpos = target.indexOf(delim)) > -1) {
                        target = target.substring(0, tpos);
                    }
                }
                if (!target.equals(item)) {
                    continue;
                }
                return i;
            } catch (Exception e) {
                // A non-String entry or a null target throws inside the try. That entry is skipped
                // with a console note and the scan goes on, so a null target yields -1.
                System.out.println("&n");
            }
        }
        return -1;
    }
    
    static String joinValues(int[] nums, boolean[] bools, String sep) {
        StringBuffer buf = new StringBuffer();
        // nums wins when both arrays are given. With nums null, bools must be non-null, or this
        // throws before the loop.
        int count;
        if (nums != null) {
            count = nums.length;
        } else {
            count = bools.length;
        }

        for (int i = 0; i < count; i++) {
            // The separator goes only between values: 1, 2, 3 with a comma give 1,2,3.
            if (i > 0) {
                buf.append(sep);
            }
            try {
                if (nums != null) {
                    buf.append(Integer.toString(nums[i]));
                } else {
                    buf.append(boolToString(bools[i]));
                }
            } catch (Exception ex) {
                buf.append("0");
                System.out.println("&n");
            }
        }
        return buf.toString();
    }
    
    static int[] parseIntArray(String[] strings) {
        int[] result = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            try {
                // A lone dot becomes -1. Null entries stay 0, and so do strings that fail to
                // parse, which also print a console note.
                if (strings[i] != null) {
                    if (strings[i].equals(".")) {
                        result[i] = -1;
                    } else {
                        result[i] = Integer.parseInt(strings[i]);
                    }
                }
            } catch (Exception e) {
                System.out.println("&n");
            }
        }
        return result;
    }
    
    /**
     * Lays out rows by cols equal cells, each drawn as a button inset one pixel, with an optional
     * footer button across the bottom. enabled must cover every cell. fontStyle needs four
     * entries: the first three pick the font and the fourth shifts labels vertically. Pen presses
     * reach the canvas through drawButton. Any exception is swallowed and the Graphics is returned
     * as it is.
     */
    static final Graphics drawTable(ChartCanvas canvas, Graphics g, int cols, int rows,
            int left, int top, int width, int height,
            String[][] labels, int[][] bgColors, String footer,
            int selRow, int selCol, boolean[][] enabled,
            int[] fontStyle, int penX, int penY, boolean touchOverride) {
        try {
            boolean useLabels = false;
            boolean useColors = false;
            if (labels != null) {
                useLabels = true;
            }
            if (bgColors != null) {
                useColors = true;
            }
            Font font = fontForStyle(fontStyle);
            int footerHeight = 0;
            if (footer != null) {
                // The footer takes one font height off the bottom and the cells share what
                // remains: height 100, a 14-pixel font and 4 rows give cells 21 pixels tall.
                footerHeight = font.getHeight();
            }
            int cellW = width / cols;
            int cellH = (height - footerHeight) / rows;
            int textH = font.getHeight();
            // The background is painted first so that the one-pixel gaps left between inset cells
            // show it.
            g.setColor(14540253);
            g.fillRect(left, top, width, height);
            // label and bgColor keep these defaults when labels or bgColors is null; when an array
            // is given it needs an entry for every cell.
            String label = null;
            int bgColor = 13034239;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    boolean active = false;
                    if (r == selRow && c == selCol) {
                        active = true;
                    }
                    int cx = left + c * cellW + 1;
                    if (useLabels) {
                        label = labels[r][c];
                    }
                    if (useColors) {
                        bgColor = bgColors[r][c];
                    }
                    boolean enable = enabled[r][c];
                    // Ids encode the cell as row times 100 plus column, so id 203 is row 2, column
                    // 3.
                    int buttonId = r * 100 + c;
                    // disabled is passed as the inverse of enabled, so only disabled cells show
                    // their bgColor; enabled cells get drawButton's pressed-look fill.
                    g = drawButton(canvas, null, g, buttonId, !enable, active,
                            touchOverride, cx, top + r * cellH + 1,
                            cellW - 2, cellH - 2, penX, penY, label, fontStyle[3], 1, font, bgColor, 0, -1);
                }
            }
            if (footer != null) {
                // The footer uses id 92 and always draws with the enabled look.
                g = drawButton(canvas, null, g, 92, false, false, touchOverride,
                        left, top + height - footerHeight, width - 1,
                        footerHeight, penX, penY, footer, fontStyle[3], 1, font, 13034239, 0, -1);
            }
        } catch (Exception e) {
            System.out.println("m");
        }
        return g;
    }
    
    static final Graphics drawCrossMark(Graphics g, int x, int y, int color) {
        // Draws within a 9 by 9 pixel square from (x, y): two strokes leave the corner toward
        // (x+8, y+4) and (x+4, y+8), short strokes finish near each end, and one pixel is set at
        // (x+7, y+7).
        g.setColor(color);
        g.drawLine(x, y, x + 8, y + 4);
        g.drawLine(x, y, x + 4, y + 8);
        g.drawLine(x + 8 - 2, y + 4 + 1, x + 8, y + 4 + 3);
        g.drawLine(x + 4 + 1, y + 8 - 2, x + 4 + 3, y + 8);
        g.drawLine(x + 8 - 1, y + 8 - 1, x + 8 - 1, y + 8 - 1);
        return g;
    }
    
    /**
     * Draws a bevelled button covering x to x+w and y to y+h with an optional label, and also
     * serves as the pen hit test for it. With disabled false, the two edge colours swap and the
     * fill is pressedColor, or a fixed fill when pressedColor is negative. With disabled true, the
     * top and left edges use 180,180,180 and the fill is bgColor when positive, else a default.
     */
    static final Graphics drawButton(ChartCanvas canvas, DownloadCanvas dl, Graphics g,
            int buttonId, boolean disabled, boolean hasFocus, boolean touchOverride,
            int x, int y, int w, int h, int penX, int penY,
            String label, int labelYOffset, int labelAlign, Font font,
            int bgColor, int textColor, int pressedColor) {
        // A pen press inside the button draws it pressed and notifies the canvas
        if (penX > x && penX < x + w && penY > y && penY < y + h && touchOverride) {
            // Only a press strictly inside the edges counts, and only with touchOverride set. It
            // forces the enabled look and reports the id with the pen's distance below the top
            // edge, for example 7 for a press 7 pixels down.
            disabled = false;
            if (canvas != null) {
                canvas.handleCommand(buttonId, penY - y);
            }
        }
        int labelColor = 0;
        g.setFont(font);
        int cx = x + w / 2;
        int align;
        if (labelAlign == 1) {
            align = Graphics.HCENTER;
        } else {
            align = Graphics.LEFT;
            cx = 2;
        }
        int[] colors = new int[]{5592405, 13224393, 12632256};
        // Zero or negative bgColor and textColor keep the defaults, so colour 0 cannot be asked
        // for as a background, and labels default to colour 0.
        if (bgColor > 0) {
            colors[2] = bgColor;
        }
        if (textColor > 0) {
            labelColor = textColor;
        }
        // The enabled look swaps the two edge colours and replaces any bgColor with pressedColor,
        // or with a fixed fill when pressedColor is negative.
        if (!disabled) {
            int tempCol = colors[0];
            colors[0] = colors[1];
            colors[1] = tempCol;
            if (pressedColor < 0) {
                colors[2] = 16777215;
            } else {
                colors[2] = pressedColor;
            }
        }
        g.setColor(colors[2]);
        // The fill stops one pixel inside the edges, which are then drawn on the outer row and
        // column.
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        if (disabled) {
            g.setColor(180, 180, 180);
        } else {
            g.setColor(colors[1]);
        }
        g.drawLine(x, y, w + x, y);
        g.drawLine(x, y, x, y + h);
        g.setColor(colors[0]);
        g.drawLine(x, y + h, w + x, y + h);
        g.drawLine(w + x, y + 1, w + x, y + h);
        // Focus adds a two-pixel frame, one rectangle on the outer edge and one just inside it.
        if (hasFocus) {
            g.setColor(49408);
            g.drawRect(x, y, w, h);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
        }
        if (label != null) {
            // pad centres the text vertically: h 20 with a 14-pixel font gives pad 3, so the text
            // bottom sits at y+17 plus labelYOffset.
            int pad = (h - font.getHeight()) / 2;
            g.setColor(labelColor);
            g.drawString(label, cx, y + h - pad + labelYOffset, Graphics.BOTTOM | align);
        }
        return g;
    }
    
    /**
     * Each of the first three style entries is an index 0 to 2 into the matching fontTable row;
     * other values throw ArrayIndexOutOfBoundsException.
     */
    static final Font fontForStyle(int[] style) {
        return Font.getFont(fontTable[0][style[0]], fontTable[1][style[1]], fontTable[2][style[2]]);
    }
    
    /**
     * Same lookup as fontForStyle, with the three indices passed separately.
     */
    static final Font fontForIndices(int face, int style, int size) {
        return Font.getFont(fontTable[0][face], fontTable[1][style], fontTable[2][size]);
    }
    
    static final Graphics drawLabelBox(Graphics g, int value, String text,
            int x, int y, int maxX, int maxY, int h, Font font,
            int textYOffset, int fillColor, int textColor, int borderColor, int boxW,
            int precision, boolean unitSuffix, boolean crosshair) {
        // x is held within 0 to maxX before it serves as the box position and as the crosshair's
        // vertical line.
        if (x > maxX) {
            x = maxX;
        } else if (x < 0) {
            x = 0;
        }
        int boxY = y;
        int boxX = x;
        String suffix = "";
        // With unitSuffix, values of a million or more are divided by 1000 and tagged m: 2500000
        // becomes 2500 and, with precision 3, shows as 2.5m.
        if (unitSuffix && value >= 1000000) {
            value /= 1000;
            suffix = "m";
        }
        if (crosshair) {
            // The crosshair is dotted, one pixel every two, running from the point out to the left
            // and top edges and to maxX and maxY; the point itself is left unmarked.
            g.setColor(textColor);
            for (int sx = boxX - 2; sx > 0; sx -= 2) {
                g.drawLine(sx, y, sx, y);
            }
            for (int sx = boxX + 2; sx < maxX; sx += 2) {
                g.drawLine(sx, y, sx, y);
            }
            for (int sy = y - 2; sy > 0; sy -= 2) {
                g.drawLine(boxX, sy, boxX, sy);
            }
            for (int sy = y + 2; sy < maxY; sy += 2) {
                g.drawLine(boxX, sy, boxX, sy);
            }
        }
        String displayText;
        if (text == null) {
            // Without text, the value is shown with precision decimal places, with trailing zeros
            // and the point trimmed.
            displayText = new StringBuffer().append(formatDecimal(value, precision, 0)).append(suffix).toString();
        } else {
            displayText = text;
        }
        if (boxW == 0) {
            // boxW 0 asks for a width fitted to the text plus three pixels.
            boxW = font.stringWidth(displayText) + 3;
        }
        if (crosshair) {
            // In crosshair mode the box is centred on y but kept between h and maxY-h-5. It sits
            // at the left edge, and moves to maxX-5 when the point is within boxW+10 of the left.
            if ((boxY = y - (h + 1) / 2) < h) {
                boxY = h;
            } else if (boxY > maxY - h - 5) {
                boxY = maxY - h - 5;
            }
            boxX = 0;
            if (x < boxW + 10) {
                boxX = maxX - 5;
            }
        }
        g.setColor(fillColor);
        g.fillRect(boxX, boxY, boxW, h);
        g.setColor(borderColor);
        g.drawRect(boxX, boxY, boxW, h);
        g.setColor(textColor);
        // Text starts two pixels in from the box's left edge, bottom-anchored one pixel below the
        // box bottom plus textYOffset.
        g.drawString(displayText, boxX + 2, boxY + h + textYOffset + 1, Graphics.BOTTOM | Graphics.LEFT);
        return g;
    }
    
    /**
     * Splits on every delim and drops empty pieces, so repeated or trailing delimiters leave no
     * gaps: a||b| gives a and b. A source shorter than two characters returns null instead of an
     * array, and callers that index the result must allow for that.
     */
    static final String[] splitString(String source, char delim) {
        String[] result = null;
        if (source.length() > 1) {
            try {
                int length = source.length();
                StringBuffer buf = new StringBuffer();
                Vector parts = new Vector();
                for (int i = 0; i < length; i++) {
                    char ch;
                    if ((ch = source.charAt(i)) == delim) {
                        if (buf.length() > 0) {
                            parts.addElement(buf.toString());
                        }
                        buf = new StringBuffer();
                    } else {
                        buf.append(ch);
                    }
                }
                if (buf.toString() != null && buf.length() > 0) {
                    parts.addElement(buf.toString());
                }
                result = new String[parts.size()];
                parts.copyInto(result);
            } catch (Exception e) {
                System.out.println("s%");
            }
        }
        return result;
    }
    
    /**
     * Draws the scrollbar. Only dragOffset == -1 (thumb not gripped) is tested; any other value
     * selects the second fill. The thumb is thumbWidth - 1 wide and ends at thumbX.
     */
    static final Graphics drawScrollbar(Graphics g, int left, int bottom, int w, int h,
            int thumbX, int thumbWidth, int dragOffset) {
        // bottom is the bar's lower edge, so the bar occupies bottom-h up to bottom.
        int top = bottom - h;
        g.setColor(0, 0, 0);
        g.fillRect(left, top, w, h);
        if (dragOffset == -1) {
            g.setColor(13290239);
        } else {
            g.setColor(14680063);
        }
        g.fillRect(thumbX - thumbWidth, top + 1, thumbWidth - 1, h - 2);
        // The shading line two pixels above the bottom spans the thumb, inset one pixel at each
        // end, and is left out for bars three pixels tall or less.
        if (h > 3) {
            g.setColor(8421504);
            g.drawLine(thumbX - thumbWidth + 1, bottom - 2, thumbX - 3, bottom - 2);
        }
        return g;
    }
    
    /**
     * Values up to 100000 come out in thousandths with a point: 1234 gives "1.234" and 42 gives
     * "0.042". Larger values are shown in millionths with a comma, so 2345678 gives "2,345", and
     * values above 100000000 in billionths. The output is never longer than five characters.
     */
    static final String formatCompact(int value) {
        boolean scaled = false;
        int precision = 3;
        if (value > 100000000) {
            precision = 9;
            scaled = true;
        } else if (value > 100000) {
            precision = 6;
            scaled = true;
        }
        // Trim 4 keeps trailing zeros here: 1000 gives 1.000 and 2000000 gives 2,000, both cut
        // from formatDecimal's result.
        String formatted = formatDecimal(value, precision, 4);
        int maxLen = 5;
        if (5 > formatted.length()) {
            maxLen = formatted.length();
        }
        if (scaled) {
            return formatted.substring(0, maxLen).replace('.', ',');
        }
        return formatted.substring(0, maxLen);
    }
    
    /**
     * Picks a round grid interval for values min to max, splitting size into size/percentStep
     * steps, and returns the top value and that interval. The raw interval fixes a power of ten,
     * 10 to the number of its digits. Below a fifth of that power it becomes the fifth, below half
     * it becomes the half, otherwise the full power. Any exception, such as a zero divisor, is
     * swallowed and yields 0 and 1.
     */
    static final int[] computeStep(int size, int min, int max, int percentStep) {
        int step = 0;
        int scale = 1;
        try {
            int range = max - min;
            int interval = (int) divideRounded(range, divideRounded(size, percentStep));
            String digits = Integer.toString(interval);
            for (int i = 0; i < digits.length(); i++) {
                scale *= 10;
            }
            int half = (int) divideRounded(scale, 2L);
            int fifth = (int) divideRounded(scale, 5L);
            if (interval < fifth) {
                scale = fifth;
            } else if (interval < half) {
                scale = half;
            }
            // The top value is max rounded to the interval plus three more intervals: size 200,
            // percentStep 20 and 0 to 4730 give raw 473, interval 500 and top 9*500+1500 = 6000.
            step = (int) divideRounded(max, scale) * scale + scale * 3;
        } catch (Exception e) {
        }
        return new int[]{step, scale};
    }
    
    /**
     * Writes value with a decimal point length digits from the right, padding with zeros, then
     * strips trailing zeros and the point. It cuts the result to six characters before any minus
     * sign is added. trim limits stripping to places at or after index last-length+trim, so a
     * larger trim keeps more zeros: 1000 with length 3 gives 1 with trim 0 and 1.00 with trim 3.
     */
    static String formatDecimal(int value, int length, int trim) {
        boolean negative = false;
        String str = " ";
        try {
            if (value < 0) {
                value = Math.abs(value);
                negative = true;
            }
            str = Integer.toString(value);
            int len = str.length();
            int curr;
            // Short numbers are left-padded: 42 with length 3 becomes 042, then .042, then 0.042.
            if ((curr = str.length()) <= length) {
                curr = len;
                while (curr < length + 1) {
                    if (curr == length) {
                        str = new StringBuffer().append(".").append(str).toString();
                    }
                    str = new StringBuffer().append("0").append(str).toString();
                    curr++;
                }
            } else {
                // Longer numbers get the point inserted: 1618 with length 3 gives 1.618.
                str = new StringBuffer().append(str.substring(0, len - length)).append(".").append(str.substring(len - length, len)).toString();
            }
            int last = curr = str.length() - 1;
            while (curr >= last - length + trim && (str.charAt(curr) == '0' || str.charAt(curr) == '.')) {
                curr--;
            }
            curr++;
            if (curr > 6) {
                curr = 6;
            }
            str = str.substring(0, curr);
        } catch (Exception e) {
            System.out.println("A");
        }
        if (negative) {
            return new StringBuffer().append("-").append(str).toString();
        }
        return str;
    }
    
    static int scaleRatio(int begin, int end) {
        if (begin != end) {
            // The rounded ratio of begin to the span divides maxCount: 100 to 120 gives 100/20 = 5
            // and a result of 2000. Equal ends give 0. A span of twice begin or more rounds the
            // ratio to 0 and throws ArithmeticException.
            return maxCount / (int) divideRounded(begin, end - begin);
        }
        return 0;
    }
    
    static int scaledDelta(int value, int begin, int scale) {
        // scaledDelta and scaledPosition undo each other through ChartCanvas.scaleFactor. One
        // multiplies the offset from begin by scale and divides by the factor; the other does the
        // reverse and then adds offset.
        int diff = value - begin;
        return (int) divideRounded(diff * scale, ChartCanvas.scaleFactor);
    }
    
    static int scaledPosition(int value, int begin, int offset, int scale) {
        int diff = value - begin;
        // If scaleFactor were 1000, then scale 2000, value 150, begin 100 and offset 10 would give
        // 50*1000/2000 + 10 = 35.
        return (int) divideRounded(diff * ChartCanvas.scaleFactor, scale) + offset;
    }
    
    static String stripLeadingChar(String str, char ch) {
        // Removes at most one leading ch: --5 with '-' gives -5.
        if (str.length() > 0 && str.charAt(0) == ch) {
            return str.substring(1, str.length());
        }
        return str;
    }
    
    static String formatDate(int value) {
        // value is read as the digits of a YYYYMMDD number. Digits 5 and 6 give the month number,
        // used directly as the jchart.monthNames index. The output is day, month name and the
        // third and fourth digits, separated by spaces. Fewer than eight digits make the day
        // substring throw, and nothing here catches that.
        String str = "       ";
        int monthIndex = 0;
        try {
            monthIndex = Integer.parseInt((str = Integer.toString(value)).substring(4, 6));
        } catch (Exception e) {
            System.out.println("B");
        }
        str = new StringBuffer().append(str.substring(6, 8)).append(" ").append(jchart.monthNames[monthIndex]).append(" ").append(str.substring(2, 4)).toString();
        return str;
    }
    
    static final String capitalize(String input) {
        // The first character is upper-cased and the rest lower-cased: hELLO gives Hello. An empty
        // string throws.
        return new StringBuffer().append(input.substring(0, 1).toUpperCase()).append(input.substring(1, input.length()).toLowerCase()).toString();
    }
    
    static final boolean isNonEmpty(String s) {
        if (s != null && s.length() > 0) {
            return true;
        }
        return false;
    }
    
    static String formatTime(int value) {
        // A three-digit value gets one hour digit and any other length gets two: 930 gives 9:30
        // and 1415 gives 14:15, each with two trailing spaces. One- or two-digit values fail the
        // substring and come back as the bare number; five digits keep only the first four.
        String result = " - ";
        try {
            result = Integer.toString(value);
            int split = 2;
            if (result.length() == 3) {
                split = 1;
            }
            result = new StringBuffer().append(result.substring(0, split)).append(":").append(result.substring(split, split + 2)).append("  ").toString();
        } catch (Exception e) {
        }
        return result;
    }
    
    static final String wrapWithSpaces(String center, String right) {
        return new StringBuffer().append(" ").append(center).append(" ").append(right).toString();
    }
    
    /**
     * Removes the entries matching the List's selected rows from primary and secondary, and
     * returns an empty string followed by the selected rows' labels. Row i maps to index i+offset,
     * less the rows already removed, because each removal shifts later entries left. With offset 1
     * and rows 0 and 2 selected, index 1 goes, then index 2. Indices past a vector's end are
     * skipped.
     */
    static Vector removeSelected(List list, Vector primary, Vector secondary, int offset) {
        Vector removed = new Vector();
        removed.addElement("");
        int removedCount = 0;
        int i = 0;
        while (i < list.size()) {
            if (list.isSelected(i)) {
                removed.addElement(list.getString(i));
                int idx = i + offset - removedCount;
                if (primary != null && idx < primary.size()) {
                    primary.removeElementAt(idx);
                }
                if (secondary != null && idx < secondary.size()) {
                    secondary.removeElementAt(idx);
                }
                removedCount++;
            }
            i++;
        }
        return removed;
    }
    
    static final Vector splitToVector(String source, char delim) {
        Vector result = new Vector();
        try {
            // splitString returns null for sources under two characters; the resulting exception
            // is caught, so such input yields an empty vector.
            String[] parts = splitString(source, delim);
            for (int i = 0; i < parts.length; i++) {
                result.addElement(parts[i]);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("qq").append(e).toString());
        }
        return result;
    }
    
    /**
     * Builds one string. First come the items from startIndex on, each followed by a comma, with
     * consecutive repeats dropped. Then come the List rows from startIndex whose selection equals
     * wantSelected, each wrapped in prefix and suffix and followed by separator. Any exception
     * ends the build and returns what has been built so far.
     */
    static String buildSelectionText(boolean wantSelected, List list, String[] items,
            int startIndex, String prefix, String suffix, String separator) {
        StringBuffer buf = new StringBuffer();
        try {
            String last = null;
            if (items != null) {
                for (int i = startIndex; i < items.length; i++) {
                    if (!items[i].equals(last)) {
                        buf.append(new StringBuffer().append(items[i]).append(",").toString());
                        last = items[i];
                    }
                }
            }
            // With startIndex above 0, a selected row 0 takes in every row. Example: rows All, A,
            // B, startIndex 1, row 0 selected, no items, prefix [, suffix ] and separator ; give
            // [A];[B];.
            boolean allSelected = false;
            if (startIndex > 0) {
                allSelected = list.isSelected(0);
            }
            if (list != null) {
                for (int i = startIndex; i < list.size(); i++) {
                    String item = list.getString(i);
                    // A row is also skipped when its label equals the previous row's, or, for the
                    // first row, the last item added.
                    if ((list.isSelected(i) == wantSelected || allSelected) && !item.equals(last)) {
                        buf.append(new StringBuffer().append(prefix).append(item).append(suffix).append(separator).toString());
                    }
                    last = item;
                }
            }
        } catch (Exception e) {
        }
        return buf.toString();
    }
    
    static final Graphics drawTextWithBackground(Graphics g, int x, int y,
            String text, Font font, int textColor, int bgColor) {
        // y is the text's bottom edge. A positive bgColor adds a box one pixel taller than the
        // font and six pixels wider than the text, starting three pixels left of x and outlined in
        // the text colour.
        if (bgColor > 0) {
            int h = font.getHeight() + 1;
            int w = font.stringWidth(text) + 6;
            g.setColor(bgColor);
            g.fillRect(x - 3, y - h, w, h);
            g.setColor(textColor);
            g.drawRect(x - 3, y - h, w, h);
        }
        g.setFont(font);
        g.setColor(textColor);
        g.drawString(text, x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
        return g;
    }
    
    static final Vector buildVector(String text, String header, String subHeader) {
        // header and subHeader, when non-null, come first, then each non-empty line of text. Text
        // shorter than two characters makes splitString return null, and this throws.
        Vector list = new Vector();
        if (header != null) {
            list.addElement(header);
        }
        if (subHeader != null) {
            list.addElement(subHeader);
        }
        String[] parts = splitString(text, '\n');
        for (int i = 0; i < parts.length; i++) {
            list.addElement(parts[i]);
        }
        return list;
    }
    
    /**
     * Each selected row is stored as its label followed by |-. It replaces the entry whose part
     * before | matches the label, or is appended when none does; the vector is changed in place
     * and returned.
     */
    static final Vector appendSelectedItems(List list, Vector result) {
        String key = null;
        int i = 0;
        while (i < list.size()) {
            if (list.isSelected(i)) {
                key = list.getString(i);
                int pos;
                if ((pos = indexOfKey(result, key, '|')) < 0) {
                    result.addElement(new StringBuffer().append(key).append("|-").toString());
                } else {
                    result.setElementAt(new StringBuffer().append(key).append("|-").toString(), pos);
                }
            }
            i++;
        }
        return result;
    }
    
    /**
     * Replaces the first entry whose part before = matches key, or appends: key b with value 9
     * turns a=1, b=2 into a=1, b=9.
     */
    static final Vector putKeyValue(Vector list, String key, String value) {
        int pos;
        if ((pos = indexOfKey(list, key, '=')) < 0) {
            list.addElement(new StringBuffer().append(key).append("=").append(value).toString());
        } else {
            list.setElementAt(new StringBuffer().append(key).append("=").append(value).toString(), pos);
        }
        return list;
    }
    
    /**
     * Values 0 to 9 get a leading zero (7 gives 07), and 10 to 99 stay as they are. 100 to 109
     * give the units digit then a comma (105 gives 5,), and 110 to 119 a comma then the digit (113
     * gives ,3). 120 gives one comma, 121 two, and 124 a bar. Other values, 122 and 123 among
     * them, are wrapped in exclamation marks, while negatives take the first branch, so -5 gives
     * 0-5.
     */
    static String formatTwoDigits(int value) {
        if (value < 10) {
            return new StringBuffer().append("0").append(Integer.toString(value)).toString();
        }
        if (value < 100) {
            return Integer.toString(value);
        }
        if (value < 110) {
            return new StringBuffer().append(Integer.toString(value - 100)).append(",").toString();
        }
        if (value < 120) {
            return new StringBuffer().append(",").append(Integer.toString(value - 110)).toString();
        }
        if (value == 120) {
            return ",";
        }
        if (value == 121) {
            return ",,";
        }
        if (value == 124) {
            return "|";
        }
        return new StringBuffer().append("!").append(Integer.toString(value)).append("!").toString();
    }
    
    /**
     * Builds a seven-row table where each int[] in cols fills one column, row j taking element j,
     * so no element may hold more than seven entries. With includeBase true only cols is used.
     * With it false, existing's columns except its last are copied in first and the new ones
     * follow: 10 existing columns and 3 new give columns 0 to 8 copied and 9 to 11 new. Failures
     * print a note and may leave the table null or partly filled.
     */
    static int[][] mergeColumns(boolean includeBase, Vector cols, int[][] existing) {
        int rows = cols.size();
        int startIndex = 0;
        int idx = 0;
        int[][] result = null;
        try {
            if (!includeBase) {
                startIndex = existing[0].length - 1;
                rows += startIndex;
            }
            result = new int[7][rows];
            int[] fill = null;
            for (int i = startIndex; i < rows; i++) {
                fill = (int[]) cols.elementAt(idx++);
                for (int j = 0; j < fill.length; j++) {
                    result[j][i] = fill[j];
                }
            }
            if (!includeBase) {
                for (int i = 0; i < result.length; i++) {
                    try {
                        System.arraycopy(existing[i], 0, result[i], 0, startIndex);
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("sc ").append(e).toString());
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return result;
    }
    
    /**
     * Reads up to seven comma-separated integers into fixed slots. A comma is appended to data
     * itself, so the caller's buffer ends one comma longer. A field that fails to parse stops the
     * reading and leaves it and all later slots 0; text after the seventh comma is ignored.
     */
    static int[] parseCsvInts(StringBuffer data) {
        int[] result = new int[7];
        try {
            StringBuffer buf = new StringBuffer();
            int col = 0;
            data.append(',');
            for (int i = 0; i < data.length(); i++) {
                char ch;
                if ((ch = data.charAt(i)) == ',' && col < 7) {
                    result[col] = Integer.parseInt(buf.toString());
                    buf.delete(0, buf.length());
                    col++;
                } else {
                    buf.append(ch);
                }
            }
        } catch (Exception e) {
        }
        // When slot 5 is 0, slots 3 to 5 copy slot 2 and slot 6 takes the old slot 3: 1,2,3 gives
        // 1, 2, 3, 3, 3, 3, 0.
        if (result[5] == 0) {
            result[6] = result[3];
            result[5] = result[4] = result[3] = result[2];
        }
        return result;
    }
    
    private static Graphics drawHatchHorizontal(Graphics g, int y, int x1, int x2, int thickness, int color) {
        // Draws 2-pixel blocks every 4 pixels from the smaller x toward the larger, thickness tall
        // and centred on y.
        int left = Math.min(x1, x2);
        int right = Math.max(x1, x2);
        int half = thickness / 2;
        g.setColor(color);
        for (int i = left; i < right; i += 4) {
            g.fillRect(i, y - half, 2, thickness);
        }
        return g;
    }
    
    private static Graphics drawHatchVertical(Graphics g, int x, int y1, int y2, int thickness, int color) {
        // The vertical counterpart: 2-pixel blocks every 4 pixels down the span, thickness wide
        // and centred on x.
        int top = Math.min(y1, y2);
        int bottom = Math.max(y1, y2);
        int half = thickness / 2;
        g.setColor(color);
        for (int i = top; i < bottom; i += 4) {
            g.fillRect(x - half, i, thickness, 2);
        }
        return g;
    }
    
    /**
     * Draws a segment of the given thickness. A purely horizontal or vertical segment becomes a
     * filled bar, or a hatch when dashed is set; any other segment is built from parallel offset
     * strokes. Only that last path skips setColor for a negative color.
     */
    static final Graphics drawStyledLine(Graphics g, int x1, int y1, int x2, int y2,
            int thickness, int color, boolean smooth, boolean dashed, int stretchFlag,
            int stretchX, int stretchY) {
        g.setStrokeStyle(Graphics.SOLID);
        int half = thickness / 2;
        // Extend the line towards the given bounds
        if (stretchFlag > 0) {
            // percent is a distance in hundredths of the segment's larger component: for rightward
            // or downward lines, from x1 or y1 to stretchX or stretchY; for leftward or upward
            // lines, from the end to coordinate 0. The end then moves along the segment by that
            // many hundredths. Example: (10,50) to (30,40) with stretchX 100 gives percent 450, so
            // the end moves by 90 and -45 to (120,-5).
            int percent = 0;
            int dx = x2 - x1;
            int dy = y2 - y1;
            if (Math.abs(dx) > Math.abs(dy) && dx != 0) {
                if (dx > 0) {
                    percent = (int) divideRounded((stretchX - x1) * 100, dx);
                } else {
                    percent = (int) divideRounded(x2 * 100, dx);
                }
            } else if (dy != 0) {
                if (dy < 0) {
                    percent = (int) divideRounded(y2 * 100, dy);
                } else {
                    percent = (int) divideRounded((stretchY - y1) * 100, dy);
                }
            }
            int stretch = Math.abs(percent);
            x2 += stretch * dx / 100;
            y2 += stretch * dy / 100;
        }
        if (y1 == y2) {
            if (!dashed) {
                // drawFilledRect orders x1 and x2, so the bar works in either direction; it is
                // thickness tall, starting half a thickness above the line.
                g = drawFilledRect(g, x1, y2 - half, x2, y2 - half + thickness, thickness, color, true);
            } else {
                drawHatchHorizontal(g, y1, x1, x2, thickness, color);
            }
        } else if (x1 == x2) {
            if (!dashed) {
                // Passing the same x twice makes drawFilledRect use thickness as the bar's width.
                g = drawFilledRect(g, x1 - half, y1, x1 - half, y2, thickness, color, true);
            } else {
                drawHatchVertical(g, x1, y1, y2, thickness, color);
            }
        } else {
            if (color > -1) {
                g.setColor(color);
            }
            if (thickness >= 1) {
                // flipX and flipY shift the extra strokes of the smooth pass by one pixel, with
                // the axis chosen from the line's direction.
                int flipX = 0;
                int flipY = 0;
                int dx = 0;
                if (x2 < x1) {
                    flipX = 1;
                }
                if (y2 > y1) {
                    flipX = 1;
                }
                if (x2 < x1 && y2 > y1 || x2 > x1 && y1 > y2) {
                    flipY = 1;
                    flipX = 0;
                }
                long slope = 0;
                int oy = 0;
                if (y2 != y1) {
                    // slope is the rounded horizontal run per row. Slope 0 (steep lines) shifts
                    // offset strokes sideways by i; slope 3 gives isqrt(10) = 3, a sideways shift
                    // of i/3 and a vertical shift of i.
                    slope = divideRounded(x2 - x1, y2 - y1);
                }
                // Thickness 1 gives no offset strokes, 2 one stroke on one side, 3 and 4 one per
                // side, and 5 and 6 two per side.
                int segments = thickness / 2;
                if (thickness > 2 && thickness % 2 == 0) {
                    segments--;
                }
                // Draw parallel offset lines to build up the thickness
                for (int i = segments; i > 0; i--) {
                    if (x1 != x2) {
                        dx = (int) (i / isqrt(1L + slope * slope));
                    } else {
                        dx = i;
                    }
                    if (y1 != y2) {
                        oy = (int) (slope * i / isqrt(1L + slope * slope));
                    } else {
                        dx = 0;
                        oy = i;
                    }
                    g.drawLine(x1 - dx, y1 + oy, x2 - dx, y2 + oy);
                    if (thickness > 2) {
                        g.drawLine(x1 + dx, y1 - oy, x2 + dx, y2 - oy);
                    }
                    if (smooth) {
                        g.drawLine(x1 - dx + flipX, y1 + oy + flipY, x2 - dx + flipY, y2 + oy - flipX);
                        if (thickness > 2) {
                            g.drawLine(x1 + dx - flipY, y1 - oy + flipX, x2 + dx - flipX, y2 - oy - flipY);
                        }
                    }
                    // Without smooth only the outermost pair is drawn, and for thickness above 2
                    // their ends are then joined, outlining the band instead of filling it.
                    if (!smooth) {
                        break;
                    }
                }
                if (!smooth && thickness > 2) {
                    g.drawLine(x1 - dx, y1 + oy, x1 + dx, y1 - oy);
                    g.drawLine(x2 - dx, y2 + oy, x2 + dx, y2 - oy);
                }
            }
            // The centre line fills the middle of smooth lines and alone forms lines of thickness
            // 0 or 1.
            if (smooth || thickness <= 2) {
                g.drawLine(x1, y1, x2, y2);
            }
        }
        return g;
    }
    
    static final Graphics drawFilledRect(Graphics g, int x, int y, int x2, int y2,
            int thickness, int color, boolean fill) {
        // Corners may come in any order: x 10 and x2 4 give width 6 starting at x 4. When the two
        // coordinates on an axis match, thickness becomes the size on that axis.
        int dx = thickness;
        if (x2 > x) {
            dx = x2 - x;
        } else if (x2 < x) {
            dx = x - x2;
            x -= dx;
        }
        int dy = thickness;
        if (y2 > y) {
            dy = y2 - y;
        } else if (y2 < y) {
            dy = y - y2;
            y -= dy;
        }
        g.setColor(color);
        if (!fill) {
            // Outline mode nests thickness rectangles, each one pixel further in on every side.
            for (int i = 0; i < thickness; i++) {
                g.drawRect(x + i, y + i, dx - i * 2, dy - i * 2);
            }
        } else {
            g.fillRect(x, y, dx, dy);
        }
        return g;
    }
    
    static final Graphics drawOval(Graphics g, int x, int y, int x2, int y2,
            int thickness, int color, boolean fill, boolean drawOutline) {
        // Same corner handling as drawFilledRect, except that matching coordinates give a size of
        // 1.
        int dx = 1;
        if (x2 > x) {
            dx = x2 - x;
        } else if (x2 < x) {
            dx = x - x2;
            x -= dx;
        }
        int dy = 1;
        if (y2 > y) {
            dy = y2 - y;
        } else if (y2 < y) {
            dy = y - y2;
            y -= dy;
        }
        g.setColor(color);
        if (!fill) {
            for (int i = 0; i < thickness; i++) {
                g.drawArc(x + i, y + i, dx - i * 2, dy - i * 2, 0, 360);
            }
        } else {
            g.fillArc(x, y, dx, dy, 0, 360);
        }
        // The outline ring is drawn over the shape's outer edge, after the fill or rings.
        if (drawOutline) {
            g.setColor(9276813);
            g.drawArc(x, y, dx, dy, 0, 360);
        }
        return g;
    }
    
    /**
     * The arrow direction for drawArrow from the anchor to (x, y), by the larger of the two
     * moves: 0 up, 2 right, 4 down, 6 left.
     */
    static final int quadrantOf(int anchorX, int anchorY, int x, int y) {
        int dx = x - anchorX;
        int dy = y - anchorY;
        // A tie in size goes to the vertical direction, so equal points give 0.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                return 2;
            }
            return 6;
        }
        if (dy > 0) {
            return 4;
        }
        return 0;
    }

    // Draws an arrow-like triangle; direction is 0, 2, 4 or 6
    static final Graphics drawArrow(Graphics g, int direction, int height, int width,
            int offsetX, int offsetY, int color) {
        g.setColor(color);
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        // span+1 strokes are drawn across the direction of travel, starting at the tip. Their
        // half-length grows by one per stroke up to span/2 for the head, then drops to span/5 for
        // the shaft. height 12 gives span 10: strokes 0 to 5 widen from 0 to 5 each side and
        // strokes 6 to 10 stay at 2. Directions other than 0, 2, 4 and 6 leave every stroke at the
        // offset point.
        int span = height - 2;
        int half = span / 2;
        int down = 0;
        boolean depth = false;
        int end = width - 2;
        int step = span / 5;
        for (int k = 0; k < span + 1; k++) {
            if (direction == 0) {
                y2 = k;
                y1 = k;
                x1 = half - down;
                x2 = half + down;
            }
            if (direction == 2) {
                x1 = (x2 = span - k);
                y1 = half - down;
                y2 = half + down;
            }
            // Pointing down counts rows up from width-2 instead of span, so width sets the row of
            // the tip.
            if (direction == 4) {
                y1 = (y2 = end - k);
                x1 = half - down;
                x2 = half + down;
            }
            if (direction == 6) {
                x2 = k;
                x1 = k;
                y1 = half - down;
                y2 = half + down;
            }
            // Every stroke is shifted one pixel right and down from the offset.
            g.drawLine(offsetX + x1 + 1, offsetY + y1 + 1, offsetX + x2 + 1, offsetY + y2 + 1);
            if (!depth) {
                if (down < half) {
                    down++;
                } else {
                    depth = true;
                    down = step;
                }
            }
        }
        return g;
    }
    
    static final Graphics drawRetracement(Graphics g, int x, int y, int x2, int y2,
            int min, int max, int thickness, int color, int stretchFlag,
            int stretchX, int stretchY) {
        // Level fractions, in thousandths, of the span from y to y2, from the full move down to
        // none. With y 200 and y2 100, the 618 level lands at 200-62, less half the thickness.
        int[] ko = new int[]{1000, 764, 618, 500, 382, 236, 0};
        int dy = y - y2;
        int start = 0;
        int dim = 0;
        int arg = Graphics.RIGHT;
        int dx = max - min;
        int half = thickness / 2;
        int bx = x - 2;
        // Points are reordered so that x is the left end. Labels go just outside the end that was
        // the first point: right-anchored left of it, or left-anchored right of it after a swap.
        if (x2 < x) {
            start = x2;
            x2 = x;
            x = start;
            bx = x2 + 2;
            arg = Graphics.LEFT;
        }
        // Spans under 5 pixels wide become exactly 2 pixels wide.
        if (Math.abs(x2 - x) < 5) {
            x2 = x + 2;
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for (int i = 0; i < 7; i++) {
            // The test uses the first point's y, so either all seven levels are drawn or none, and
            // only while y is above stretchY.
            if (y < stretchY) {
                int ny = y - (int) divideRounded(dy * ko[i], 1000L) - half;
                g = drawStyledLine(g, x, ny, x2, ny, thickness, color, true, true, stretchFlag, stretchX, stretchY);
                // Labels need more than 30 pixels of height. Each reads (i) and the level value
                // min + (max-min) times the fraction in thousandths: min 1000 and max 2000 give
                // 1.618 for the 618 level.
                if (Math.abs(dy) > 30) {
                    dim = min + (int) divideRounded(dx * ko[i], 1000L);
                    g.drawString(new StringBuffer().append("(").append(Integer.toString(i)).append(") ").append(formatDecimal(dim, 3, 3)).toString(), bx, ny + 4, Graphics.BASELINE | arg);
                }
            }
        }
        return g;
    }
    
    static final Graphics drawFan(Graphics g, int x, int y, int x2, int y2,
            int thickness, int color, int stretchFlag, int stretchX, int stretchY) {
        // A second point left of the first is moved to one pixel right of it.
        if (x2 < x) {
            x2 = x + 1;
        }
        // Four rays from (x, y): one to (x2, y2), then three ending 38.2, 50 and 61.8 percent of
        // the way from y2 back toward y. y 100 and y2 200 give ends at 200, 162, 150 and 138.
        int[] ko = new int[]{0, 382, 500, 618};
        for (int i = 0; i < ko.length; i++) {
            g = drawStyledLine(g, x, y, x2, y2 - (int) divideRounded(ko[i] * (y2 - y), 1000L), thickness, color, true, false, stretchFlag, stretchX, stretchY);
        }
        return g;
    }
    
    static final Graphics drawTimeZones(Graphics g, int x1, int y1, int x2, int y2,
            int thickness, int color, int stretchFlag, int step, int max,
            boolean drawNumbers, int stretchX, int stretchY) {
        g.setColor(color);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Numbers hang below y1+3 when the lines run upward from y1 and sit above it when they run
        // downward.
        int arg = Graphics.TOP;
        if (y2 > y1) {
            arg = Graphics.BOTTOM;
        }
        int ko = 1;
        int dx = 0;
        int dy = 0;
        int x = x1;
        // In numbered mode lines are dx*step pixels apart, dx being the gap from x1 to x2 in
        // steps. x1 0, x2 40 and step 10 give lines at 0, 40, 80 and so on, labelled 4, 1, 2, 3.
        // The loop ends once x passes max, and after a single line when dx is 1 or less.
        if (drawNumbers) {
            dx = (x2 - x1) / step;
        }
        // The body runs at least once, so the line at x1 is drawn even when x1 is beyond max.
        do {
            g = drawStyledLine(g, x, y1, x, y2, thickness, color, true, false, stretchFlag, stretchX, stretchY);
            int n;
            if (drawNumbers) {
                if (ko == 1) {
                    n = dx;
                } else {
                    n = ko - 1;
                }
            } else {
                n = ko;
            }
            g.drawString(Integer.toString(n), x, y1 + 3, arg | Graphics.LEFT);
            if (!drawNumbers) {
                // Fibonacci spacing
                // Lines land at x1 plus 0, 1, 2, 3, 5, 8 ... steps, labelled 1, 1, 2, 3, 5, 8,
                // until x passes max.
                int t = dx;
                dx = ko;
                ko += t;
                x = x1 + ko * step;
            } else {
                x += dx * step;
                ko++;
            }
        } while (x <= max && (!drawNumbers || dx > 1));
        return g;
    }
    
    static final Graphics drawGridLines(Graphics g, int x1, int y1, int x2, int y2,
            int thickness, int color, int stretchFlag, int stretchX, int stretchY) {
        // A second point left of the first is clamped onto it.
        if (x2 < x1) {
            x2 = x1;
        }
        // Divisions in thousandths of the box. The first is 1 instead of 0, which rounds to a zero
        // offset for spans up to 500 pixels. At each division a dashed, unstretched line crosses
        // the box in each direction. From the second division on, solid rays also run from (x1,
        // y1) to that division on the y2 edge and on the x2 edge, stretched as requested.
        int[] ko = new int[]{1, 250, 500, 750, 1000};
        for (int i = 0; i < ko.length; i++) {
            int deltaY = (int) divideRounded(ko[i] * (y2 - y1), 1000L);
            int deltaX = (int) divideRounded(ko[i] * (x2 - x1), 1000L);
            if (i > 0) {
                g = drawStyledLine(g, x1, y1, x1 + deltaX, y2, thickness, color, true, false, stretchFlag, stretchX, stretchY);
                g = drawStyledLine(g, x1, y1, x2, y1 + deltaY, thickness, color, true, false, stretchFlag, stretchX, stretchY);
            }
            g = drawStyledLine(g, x1 + deltaX, y1, x1 + deltaX, y2, thickness, color, true, true, 0, 0, 0);
            g = drawStyledLine(g, x1, y1 + deltaY, x2, y1 + deltaY, thickness, color, true, true, 0, 0, 0);
        }
        return g;
    }
    
    private static int square(int n) {
        return n * n;
    }
    
    static final Graphics drawCircleArcs(Graphics g, int x1, int y1, int x2, int y2,
            int thickness, int color) {
        int[] ko = new int[]{328, 500, 618, 1000};
        // The radius base is the distance between the points: the floor of the root of the summed
        // squares.
        int end = (int) isqrt(square(Math.abs(x1 - x2)) + square(Math.abs(y1 - y2)));
        g = drawStyledLine(g, x1, y1, x2, y2, thickness, color, true, false, 0, 0, 0);
        g.setColor(color);
        // Start angle 0 with a 180-degree sweep draws upper half-circles when the second point is
        // at or below the first; otherwise start 180 gives lower halves.
        int arg = 180;
        if (y2 >= y1) {
            arg = 0;
        }
        // Arcs are drawn only when the second point is not left of the first; the connecting line
        // is drawn either way.
        if (x2 >= x1) {
            for (int i = 0; i < ko.length; i++) {
                // Radii are 32.8, 50, 61.8 and 100 percent of the distance, centred on the second
                // point: distance 100 gives 33, 50, 62 and 100. A zero radius is replaced by
                // y2-y1.
                int dx = (int) divideRounded(ko[i] * end, 1000L);
                if (dx == 0) {
                    dx = y2 - y1;
                }
                g.drawArc(x2 - dx, y2 - dx, dx * 2, dx * 2, arg, 180);
            }
        }
        return g;
    }
    
    /**
     * Draws into a mutable image and returns an immutable copy. Shape -1 draws nothing. Shapes 1
     * to 4 are centred with shapeW by shapeH as their size; the other shapes pass shapeW, shapeH,
     * endX and endY on in other roles.
     */
    static Image createIconImage(int shape, int width, int height, int shapeW, int shapeH,
            int endX, int endY, int bgColor, int fgColor, int border,
            int inset, int thickness, boolean fill, boolean drawOutline,
            String letter, Font font) {
        // A mutable MIDP image starts white, so bgColor -1 leaves that white background.
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        if (bgColor > -1) {
            g.setColor(bgColor);
            g.fillRect(0, 0, width, height);
        }
        // l is the border inset counted on both sides and taken off the border's width and height.
        int l = inset * 2;
        int offsetX = 0;
        int offsetY = 0;
        g.setColor(fgColor);
        if (shape > -1) {
            if (shape > 0 && shape < 5) {
                offsetX = (width - shapeW) / 2;
                offsetY = (height - shapeH) / 2;
            }
            if (shape == 0) {
                g = drawStyledLine(g, shapeW, shapeH, endX, endY, thickness, fgColor, fill, false, 0, 0, 0);
            } else if (shape == 1) {
                g = drawFilledRect(g, offsetX, offsetY, offsetX + shapeW, offsetY + shapeH, thickness, fgColor, false);
            } else if (shape == 2) {
                g = drawFilledRect(g, offsetX, offsetY, offsetX + shapeW, offsetY + shapeH, thickness, fgColor, true);
            } else if (shape == 3) {
                g = drawOval(g, offsetX, offsetY, offsetX + shapeW, offsetY + shapeH, thickness, fgColor, false, drawOutline);
            } else if (shape == 4) {
                g = drawOval(g, offsetX, offsetY, offsetX + shapeW, offsetY + shapeH, thickness, fgColor, true, drawOutline);
            } else if (shape == 5) {
                g = drawArrow(g, endX, width, height, shapeW, shapeH, fgColor);
            } else if (shape == 6) {
                // With min and max both 0 every label value reads 0.00, and stretchY 20 draws the
                // levels only when shapeH is under 20.
                g = drawRetracement(g, 2, shapeH, endX, endY, 0, 0, thickness, fgColor, 0, 0, 20);
            } else if (shape == 7) {
                g = drawFan(g, 0, shapeH, endX, endY, thickness, fgColor, 0, 0, 0);
            } else if (shape == 8) {
                g = drawCircleArcs(g, 0, shapeH, endX, endY, thickness, fgColor);
            } else if (shape == 9) {
                g = drawTimeZones(g, 0, shapeH, endX, endY, thickness, fgColor, 0, 1, width, false, 0, 0);
            } else if (shape == 10) {
                // Numbered time zones with x2 4 and step 1 put lines every 4 pixels, labelled 4,
                // 1, 2 and so on across the width.
                g = drawTimeZones(g, 0, shapeH, 4, endY, thickness, fgColor, 0, 1, width, true, 0, 0);
            } else if (shape == 11) {
                g = drawGridLines(g, 0, shapeH, endX, endY, thickness, fgColor, 0, 0, 0);
            }
        }
        if (letter != null) {
            if (font != null) {
                g.setFont(font);
            }
            // ds centres the letter vertically; horizontally it sits at width/2 shifted by shapeW.
            int ds = 1 + (height - g.getFont().getHeight()) / 2;
            g.drawString(letter, shapeW + width / 2, height - ds, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // inset is the border's inset on each side; -1 draws no border.
        if (inset > -1) {
            g.setColor(border);
            g.drawRect(inset, inset, width - 1 - l, height - 1 - l);
        }
        return Image.createImage(img);
    }
    
    /**
     * Inverse of computeValueFromPercent. start 10, size 50, index 2 and x 34 give 250, and
     * 250 maps back to 34.
     */
    static int computeBarPercent(int start, int size, int index, int x) {
        return index * 100 + (x + 1 - start) * 100 / size;
    }
    
    static int computeValueFromPercent(int start, int size, int index, int percent) {
        // index counts whole bars of 100 percent each, so percent 250 is halfway through bar 2.
        // Integer division means a round trip can land a pixel short when size does not divide
        // evenly: size 30 maps x 34 to 283 and back to 33.
        return start - 1 + (percent - index * 100) * size / 100;
    }
    
    // Integer square root, computed bit by bit
    private static long isqrt(long n) {
        // Digit-by-digit root: c walks down the powers of four from 2^30 over 16 steps while d
        // collects the root. The result is the floor square root for n from 0 to 2^32-1: 10 gives
        // 3 and 16 gives 4.
        long c = 1073741824L;
        long val = n;
        long d = 0L;
        int i = 0;
        while (i < 16) {
            long e = c + d;
            d >>= 1;
            if (e <= val) {
                val -= e;
                d |= c;
            }
            c >>= 2;
            i++;
        }
        return d;
    }
    
    /**
     * Exchange sort in place from offset to the end, comparing lower-cased copies; entries before
     * offset stay put and the same array is returned. With descending true an entry is swapped
     * whenever it is greater than a later one, which leaves ascending order; false leaves
     * descending order. A null entry ends the sort early with the array partly ordered.
     */
    static final String[] sortStrings(String[] strings, boolean descending, int offset) {
        try {
            String w1 = null;
            String w0 = null;
            String temp = null;
            int len;
            if ((len = strings.length) > offset + 1) {
                try {
                    for (int i = offset; i < len; i++) {
                        for (int j = i + 1; j < len; j++) {
                            w0 = strings[i];
                            w1 = strings[j];
                            if (descending && w0.toLowerCase().compareTo(w1.toLowerCase()) > 0 || !descending && w0.toLowerCase().compareTo(w1.toLowerCase()) < 0) {
                                temp = strings[i];
                                strings[i] = strings[j];
                                strings[j] = temp;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return strings;
    }
}
