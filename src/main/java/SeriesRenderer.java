/*
 * Computes and draws indicator overlays for a price chart held as integer rows indexed by bar.
 * Each indicator is an int[] entry read through the static index constants. A Vector[] pair keeps
 * the entries in series[0] and, at the same positions, their computed int[][] buffers in
 * series[1]. refreshSeries rebuilds the buffers through computeIndicator, accumulateTotals stacks
 * vertical offsets, and assignScales sets each entry's range and scale, all of which drawSeries
 * then reads, so they must run before drawing. computeTrend reads the same pair to vote a
 * direction for each bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class SeriesRenderer {

    /**
     * Kind codes stored in an entry's kind slot; computeIndicator, assignScales, drawSeries and
     * computeTrend all dispatch on these values, and the first column of presets uses the same
     * codes.
     */
    static int MODE_VOLUME = 0;
    static int MODE_AVERAGE = 1;
    static int MODE_OSCILLATOR = 2;
    static int MODE_STOCHASTIC = 3;
    static int MODE_SAR = 4;

    // Indexes into an indicator entry.
    static short kind = 0;

    /**
     * An entry is computed when either enabled or visible is positive, but only enabled entries
     * are scaled and drawn, and only visible ones vote in computeTrend.
     */
    static short enabled = 1;

    /**
     * A positive value is added into the running total by accumulateTotals and sets the numerator
     * of the scale in assignScales; zero or less makes the entry take the shared scale instead.
     */
    static short value = 2;

    static short startIndex = 3;

    static short period = 4;

    static short span = 5;

    static short visible = 6;

    static short upColor = 7;

    static short downColor = 8;

    static short neutralColor = 9;

    /**
     * Cumulative sum of value up to and including this entry, written by accumulateTotals and
     * added to ctx[7] to place the entry's baseline when drawing.
     */
    static short yOffset = 10;

    /**
     * minValue is subtracted from each plotted value before scaling, and maxValue is the top of
     * the range that assignScales derives for the kind.
     */
    static short minValue = 11;

    static short maxValue = 12;

    static short scale = 13;

    /**
     * One row per kind, in the order of the kind codes, with each column at the position named by
     * the index constants above.
     */
    static int[][] presets = {
            {0, 1, 25, 0, -1, -1, -1, 0, 10, 43, 0, 0, 0, 0},
            {1, 1, -1, 21, 0, 0, 0, 43, 43, 0, 0, 0, 0, 0},
            {2, 1, 25, 14, 14, 1, 0, 58, 13, 3, 0, 0, 0, 0},
            {3, 1, 25, 5, 3, 3, 0, 5, 0, 43, 0, 0, 0, 0},
            {4, 1, -1, 20, 20, 200, 0, 19, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Clears series[1] and refills it in the same order as series[0], so buffer i always belongs
     * to entry i; an entry that yields null still takes its slot, which keeps the two vectors
     * aligned. With no entries, series[1] is left as it is.
     */
    static final Vector[] refreshSeries(final Vector[] series, final int[][] data) {
        if (series[0].size() > 0) {
            series[1].removeAllElements();
            for (int i = 0; i < series[0].size(); i++) {
                series[1].addElement(computeIndicator(
                        (int[]) series[0].elementAt(i),
                        data));
            }
        }
        return series;
    }

    /**
     * The entry's fields are passed by position, so each builder reads them under its own
     * parameter names. startIndex is the averaging length for volume and average, the period for
     * oscillator and stochastic, and the step increment for stop and reverse. Returns null when the
     * entry is neither enabled nor visible, when its kind is unknown, or when the builder throws.
     */
    static final int[][] computeIndicator(final int[] entry, final int[][] data) {
        int[][] series = null;
        // A visible but disabled entry is still computed because computeTrend reads its buffers
        // even though it is not drawn.
        if (entry[enabled] > 0 || entry[visible] > 0) {
            try {
                if (entry[kind] == MODE_VOLUME) {
                    series = buildCurve(data[ChartCanvas.ROW_VOLUME],
                            entry[startIndex], entry[span]);
                } else if (entry[kind] == MODE_AVERAGE) {
                    series = buildCurve(data[ChartCanvas.ROW_CLOSE],
                            entry[startIndex], entry[span]);
                } else if (entry[kind] == MODE_OSCILLATOR) {
                    series = computeOscillator(data, entry[startIndex],
                            entry[period], entry[span]);
                } else if (entry[kind] == MODE_STOCHASTIC) {
                    series = computeStochastic(data, entry[startIndex],
                            entry[period], entry[span]);
                } else if (entry[kind] == MODE_SAR) {
                    series = computeStopAndReverse(data, entry[startIndex],
                            entry[period], entry[span]);
                }
            } catch (Exception e) {
                System.out.println("B " + e);
            }
        }
        return series;
    }

    /**
     * Walks the entries in order and stacks each enabled one with a positive value on top of the
     * previous ones; values 40 and 30 give yOffsets 40 and 70 and a returned total of 70. Entries
     * that are skipped keep whatever yOffset they had.
     */
    static final int accumulateTotals(final Vector series) {
        int ofs = 0;
        if (series.size() > 0) {
            for (int i = 0; i < series.size(); i++) {
                final int[] entry = (int[]) series.elementAt(i);
                if (entry[value] > 0 && entry[enabled] > 0) {
                    ofs += entry[value];
                    entry[yOffset] = ofs;
                }
            }
        }
        return ofs;
    }

    /**
     * For each enabled entry, derives maxValue (and minValue for price-based kinds) from the
     * visible window xStart to xEnd-1, then sets the scale used by the drawing methods. Volume
     * scans the window for its peak, average and stop-and-reverse use the given price range, and
     * oscillator and stochastic use 10000, the top of the 0 to 10000 range their builders produce.
     */
    static final Vector[] assignScales(final int[][] data, final Vector[] series,
                                       final int xStart, final int xEnd,
                                       final int basePrice, final int minPrice,
                                       final int maxPrice, final int scaleVal) {

        if (series[0].size() > 0) {
            for (int i = 0; i < series[0].size(); i++) {
                final int[] entry = (int[]) series[0].elementAt(i);
                if (entry[enabled] > 0) {
                    entry[maxValue] = 0;
                    if (entry[kind] == MODE_VOLUME) {
                        for (int x = xStart; x < xEnd; x++) {
                            entry[maxValue] = Math.max(
                                    entry[maxValue],
                                    data[ChartCanvas.ROW_VOLUME][x]);
                        }
                    } else if (entry[kind] == MODE_AVERAGE || entry[kind] == MODE_SAR) {
                        entry[maxValue] = maxPrice;
                        entry[minValue] = minPrice;
                    } else {
                        if (entry[kind] == MODE_OSCILLATOR || entry[kind] == MODE_STOCHASTIC) {
                            entry[maxValue] = 10000;
                        }
                    }

                    if (entry[value] <= 0) {
                        entry[scale] = scaleVal;
                    } else {
                        // Volume is scaled in thousands, matching drawBars, which also divides
                        // volume by 1000 before scaling.
                        int divisor = 1;
                        if (entry[kind] == MODE_VOLUME) {
                            divisor = 1000;
                        }
                        // A maximum that is zero after the divisor, such as no volume in the
                        // window, would divide by zero, so the scale falls back to 1.
                        if (entry[maxValue] / divisor != 0) {
                            // Writing F for ChartCanvas.scaleFactor, a value of 60, a basePrice of
                            // 20 and a volume peak of 80000 give 80 after the divisor, so the
                            // scale is 40*F/80, or F/2.
                            entry[scale] = (entry[value] - basePrice) * ChartCanvas.scaleFactor
                                    / (entry[maxValue] / divisor);
                        } else {
                            entry[scale] = 1;
                        }
                    }
                    series[0].setElementAt(entry, i);
                }
            }
        }
        return series;
    }

    /**
     * Draws each enabled entry from its buffers: first a separator in colour ctx[10] across width
     * ctx[6] at the entry's baseline, then the kind's own drawing. Each entry runs in its own try,
     * so a null or short buffer for one entry skips only that entry.
     */
    static final Graphics drawSeries(final Graphics g, final int[][] data,
                                     final Vector[] series, final int[] ctx) {
        for (int i = 0; i < series[0].size(); i++) {
            try {
                final int[] entry = (int[]) series[0].elementAt(i);
                if (entry[enabled] > 0) {
                    final int[][] buffers = (int[][]) series[1].elementAt(i);
                    g.setColor(ctx[10]);
                    g.drawLine(0, ctx[7] + entry[yOffset],
                            ctx[6], ctx[7] + entry[yOffset]);
                    if (entry[kind] == MODE_AVERAGE) {
                        // For an average, startIndex is the averaging length, so a length of zero
                        // means no curve was built and nothing is drawn.
                        if (entry[startIndex] > 0) {
                            drawLines(g, buffers[0], entry, ctx, 0, -1, true);
                        }
                    } else if (entry[kind] == MODE_VOLUME) {
                        drawBars(g, data, buffers[0], entry, ctx);
                    } else if (entry[kind] == MODE_STOCHASTIC) {
                        // The last argument makes drawOverlayLines skip the first smooth+1 points
                        // of each line, one extra point for the oscillator compared with the
                        // stochastic.
                        drawOverlayLines(g, buffers, entry, ctx, 1);
                    } else if (entry[kind] == MODE_OSCILLATOR) {
                        drawOverlayLines(g, buffers, entry, ctx, 2);
                    } else if (entry[kind] == MODE_SAR) {
                        drawLines(g, buffers[0], entry, ctx, 1, 0, false);
                    }
                }
            } catch (Exception e) {
                System.out.println("&li1");
            }
        }
        return g;
    }

    /**
     * Each visible entry of a supported kind votes +1 or -1 on every bar once its warm-up length
     * has passed, and the tallies are then reduced to a unanimous verdict. The returned array has
     * one slot per bar of data[0].
     */
    static final short[] computeTrend(final int[][] data, final Vector[] series,
                                      final boolean persistent) {
        final short[] trend = new short[data[0].length];
        short totalCount = 0;
        for (int i = 0; i < series[0].size(); i++) {
            try {
                final int[] entry = (int[]) series[0].elementAt(i);
                if (entry[visible] > 0) {
                    final int[][] buffers = (int[][]) series[1].elementAt(i);
                    if (entry[kind] == MODE_AVERAGE) {
                        totalCount++;
                        for (int x = 0; x < data[0].length; x++) {
                            // Bars up to the averaging length are skipped, since movingAverage
                            // leaves them 0 and the close would always be above them.
                            if (x > entry[startIndex]) {
                                if (data[ChartCanvas.ROW_CLOSE][x] >= buffers[0][x]) {
                                    trend[x]++;
                                } else {
                                    trend[x]--;
                                }
                            }
                        }
                    } else if (entry[kind] == MODE_STOCHASTIC) {
                        totalCount++;
                        for (int x = 0; x < data[0].length; x++) {
                            if (x > entry[span]) {
                                // Stochastic lines run from 0 to 10000, so a bullish vote needs
                                // the smoothed %K at or above its signal line and at least 2000,
                                // and a bearish vote needs it below the signal and under 8000.
                                if (buffers[1][x] >= buffers[2][x] && buffers[1][x] >= 2000) {
                                    trend[x]++;
                                } else if (buffers[1][x] < buffers[2][x] && buffers[1][x] < 8000) {
                                    trend[x]--;
                                }
                            }
                        }
                    } else if (entry[kind] == MODE_OSCILLATOR) {
                        totalCount++;
                        for (int x = 0; x < data[0].length; x++) {
                            if (x > entry[period]) {
                                // A bullish vote needs the oscillator more than 2.5 percent above
                                // its signal line and at least 3000 of 10000; a bearish vote needs
                                // it more than 2.5 percent below and under 7000. Values within
                                // that margin cast no vote.
                                if (buffers[0][x] > ChartUtil.divideRounded(buffers[1][x] * 1025, 1000)
                                        && buffers[0][x] >= 3000) {
                                    trend[x]++;
                                } else if (buffers[0][x] < ChartUtil.divideRounded(buffers[1][x] * 1000, 1025)
                                        && buffers[0][x] < 7000) {
                                    trend[x]--;
                                }
                            }
                        }
                    } else if (entry[kind] == MODE_SAR) {
                        totalCount++;
                        for (int x = 0; x < data[0].length; x++) {
                            if (x > entry[period]) {
                                // The stop lies below the close in an uptrend and above it in a
                                // downtrend, so its side of the close gives the vote; equality
                                // casts none.
                                if (buffers[0][x] < data[ChartCanvas.ROW_CLOSE][x]) {
                                    trend[x]++;
                                } else if (buffers[0][x] > data[ChartCanvas.ROW_CLOSE][x]) {
                                    trend[x]--;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("&tr");
            }
        }
        // Only a unanimous tally counts: with three voting entries, 3 becomes 1 and -3 becomes -1,
        // while anything else becomes 0 or, when persistent, repeats the previous bar's verdict.
        // With no voting entries the raw zeros are returned.
        short last = 0;
        if (totalCount > 0) {
            for (int x = 0; x < data[0].length; x++) {
                if (trend[x] == totalCount) {
                    trend[x] = 1;
                } else if (trend[x] == -totalCount) {
                    trend[x] = -1;
                } else {
                    if (persistent) {
                        trend[x] = last;
                    } else {
                        trend[x] = 0;
                    }
                }
                last = trend[x];
            }
        }
        return trend;
    }

    // Step values are in thousandths; the step grows by stepIncrement on each new extreme up to maxStep.
    private static int[][] computeStopAndReverse(final int[][] data, final int stepIncrement,
                                         final int initialStep, final int maxStep) {
        final int[][] buffers = new int[1][data[0].length];
        int maxHigh = 0;
        int minLow = 0;
        int prevMaxHigh = 0;
        int prevMinLow = 0;
        int step = 0;
        int currTrend = 1;
        int prevTrend = 0;
        for (int x = 0; x < data[0].length; x++) {
            if (x == 0) {
                buffers[0][x] = data[ChartCanvas.ROW_CLOSE][x];
            } else {
                final int currLow = data[ChartCanvas.ROW_LOW][x];
                final int currHigh = data[ChartCanvas.ROW_HIGH][x];
                final int prevLow = data[ChartCanvas.ROW_LOW][x - 1];
                final int prevHigh = data[ChartCanvas.ROW_HIGH][x - 1];
                // The extremes are updated before the reversal test, so a flip places the stop at
                // an extreme that already includes the current bar; they are then reset to the
                // current bar to start tracking the new trend.
                if (currHigh > maxHigh) {
                    maxHigh = currHigh;
                }
                if (currLow < minLow) {
                    minLow = currLow;
                }
                if (currTrend == 1) {
                    if (currLow <= buffers[0][x - 1]) {
                        currTrend = -1;
                        buffers[0][x] = maxHigh;
                        step = initialStep;
                        minLow = currLow;
                        maxHigh = currHigh;
                    }
                } else {
                    if (currHigh >= buffers[0][x - 1]) {
                        currTrend = 1;
                        buffers[0][x] = minLow;
                        step = initialStep;
                        minLow = currLow;
                        maxHigh = currHigh;
                    }
                }
                if (currTrend == 1) {
                    // On the bar of a flip prevTrend still differs from currTrend, so the stop
                    // keeps the jumped extreme there instead of advancing.
                    if (prevTrend == 1) {
                        buffers[0][x] = buffers[0][x - 1]
                                + (int) ChartUtil.divideRounded(step
                                * (prevHigh - buffers[0][x - 1]), 1000);
                        if (maxHigh > prevMaxHigh) {
                            if (step < maxStep) {
                                step = step + stepIncrement;
                            }
                        }
                    }
                    // In an uptrend the stop may never sit above the current or previous low; the
                    // downtrend branch below keeps it at least at the current and previous high.
                    if (buffers[0][x] > currLow) {
                        buffers[0][x] = currLow;
                    }
                    if (buffers[0][x] > prevLow) {
                        buffers[0][x] = prevLow;
                    }
                } else {
                    if (prevTrend == -1) {
                        buffers[0][x] = buffers[0][x - 1]
                                + (int) ChartUtil.divideRounded(step
                                * (prevLow - buffers[0][x - 1]), 1000);
                        if (minLow < prevMinLow) {
                            if (step < maxStep) {
                                step = step + stepIncrement;
                            }
                        }
                    }
                    if (buffers[0][x] < currHigh) {
                        buffers[0][x] = currHigh;
                    }
                    if (buffers[0][x] < prevHigh) {
                        buffers[0][x] = prevHigh;
                    }
                }
                // These saved extremes let the next bar tell whether a new high or low was made,
                // which is what grows the step.
                prevMaxHigh = maxHigh;
                prevMinLow = minLow;
                prevTrend = currTrend;
            }
        }
        return buffers;
    }

    // A negative first index means drawing starts at the entry's start index.
    private static void drawLines(final Graphics g, final int[] line,
                                  final int[] entry, final int[] ctx,
                                  final int smooth, int first, final boolean bands) {

        int xPrev = 0;
        int valPrev = 0;
        g.setColor(ChartUtil.lookupTableValue(entry[upColor]));

        int valHiAbs = 0;
        int valLoAbs = 0;
        int valHiY = 0;
        int valLoY = 0;

        final int width = entry[period];
        if (first < 0) {
            first = entry[startIndex];
        }

        int half = 0;
        if (smooth == 1) {
            // In stepped mode each value is drawn as a flat segment from the previous x to the
            // current one, and shifting by half a column centres those steps.
            half = ctx[4] / 2;
        }

        int x = ChartUtil.computeValueFromPercent(ctx[3], ctx[4], ctx[0],
                first * 100 + 50) + half;

        for (int i = first; i < ctx[1]; i++) {
            if (bands && width > 1) {
                valHiY = valHiAbs;
                valLoY = valLoAbs;
                // Band half-width is width percent of the value: a value of 2000 with width 5
                // gives 100, so the bands sit at 2100 and 1900. The previous band ends are saved
                // first so each band segment joins the last point to this one.
                final int div = (int) ChartUtil.divideRounded(line[i] * width, 100);
                valHiAbs = line[i] + div;
                valLoAbs = line[i] - div;
                valHiAbs = ChartUtil.scaledDelta(valHiAbs, entry[minValue], entry[scale]);
                valLoAbs = ChartUtil.scaledDelta(valLoAbs, entry[minValue], entry[scale]);
            }
            final int valY = ChartUtil.scaledDelta(line[i], entry[minValue], entry[scale]);
            if (smooth == 0) {
                // the first point has no previous point to join
                if (i > first) {
                    g.drawLine(xPrev, ctx[2] - valPrev,
                            x, ctx[2] - valY);
                }
            } else {
                g.drawLine(xPrev, ctx[2] - valY,
                        x, ctx[2] - valY);
            }

            if (bands && width > 1 && i > first) {
                g.drawLine(xPrev, ctx[2] - valHiY,
                        x, ctx[2] - valHiAbs);
                g.drawLine(xPrev, ctx[2] - valLoY,
                        x, ctx[2] - valLoAbs);
            }
            valPrev = valY;
            xPrev = x;
            x += ctx[4];
        }
    }

    /**
     * The second argument is the whole data table and values is the entry's averaged volume curve.
     * Each bar is coloured by whether the close rose, fell or stayed level against the previous
     * bar, the first bar using the neutral colour.
     */
    private static void drawBars(final Graphics g, final int[][] buffers,
                                 final int[] values, final int[] entry,
                                 final int[] ctx) {

        int barHeight = 0;
        int previousAverage = 0;
        int x2Prev = 0;
        int ySuper = 0;

        int x = ChartUtil.computeValueFromPercent(ctx[3], ctx[4], ctx[0],
                50 + entry[startIndex] * 100) + ctx[4] / 2;
        for (int i = entry[startIndex]; i < ctx[1]; i++) {
            barHeight = ChartUtil.scaledDelta(buffers[ChartCanvas.ROW_VOLUME][i] / 1000,
                    0, entry[scale]);
            int style = 0;
            if (i > 0) {
                if (buffers[ChartCanvas.ROW_CLOSE][i] > buffers[ChartCanvas.ROW_CLOSE][i - 1]) {
                    style = entry[upColor];
                } else if (buffers[ChartCanvas.ROW_CLOSE][i] < buffers[ChartCanvas.ROW_CLOSE][i - 1]) {
                    style = entry[downColor];
                } else {
                    style = entry[neutralColor];
                }
            } else {
                style = entry[neutralColor];
            }
            g.setColor(ChartUtil.lookupTableValue(style));
            // Bars hang up from the entry's stacked baseline, offset by ctx[9], and use ctx[8] as
            // their width.
            ySuper = ctx[7] + entry[yOffset] - ctx[9];
            g.fillRect(x, ySuper - barHeight, ctx[8], barHeight);

            if (entry[startIndex] > 0) {
                g.setColor(ChartUtil.lookupTableValue(entry[neutralColor]));
                int averageHeight = ChartUtil.scaledDelta(values[i] / 1000,
                        0, entry[scale]);
                // An average height of 0 is treated as no previous point, so the averaging line
                // starts only once movingAverage produces non-zero values.
                if (previousAverage > 0) {
                    g.drawLine(x2Prev, ySuper - previousAverage,
                            x, ySuper - averageHeight);
                }
                previousAverage = averageHeight;
            }
            x2Prev = x;
            x += ctx[4];
        }
    }

    /**
     * Draws each buffer line from the last to the first, so the first line ends up on top. Line l
     * is drawn only if the entry slot startIndex + l is positive, uses colour slot upColor + l,
     * and starts at the cumulative length max[l], since each smoothing stage in the builders
     * leaves more leading bars unusable.
     */
    private static void drawOverlayLines(final Graphics g, final int[][] lines,
                                         final int[] entry, final int[] ctx,
                                         final int smooth) {
        int xPrev = 0;
        int yPrev = -1;
        int delta = 0;
        int x;

        final int[] max = new int[3];
        max[0] = entry[startIndex];
        max[1] = entry[startIndex] + entry[period];
        max[2] = entry[startIndex] + entry[period] + entry[span];
        int color = 0;

        int y2Have = 0;

        for (int l = lines.length - 1; l >= 0; l--) {
            if (entry[startIndex + l] > 0) {
                xPrev = 0;
                yPrev = -1;
                x = ChartUtil.computeValueFromPercent(ctx[3], ctx[4], ctx[0],
                        50 + max[l] * 100);

                color = entry[upColor + l];
                g.setColor(ChartUtil.lookupTableValue(color));
                for (int i = max[l]; i < ctx[1]; i++) {
                    y2Have = ctx[7] + entry[yOffset] - ctx[9];
                    delta = ChartUtil.scaledDelta(lines[l][i], entry[minValue],
                            entry[scale]);

                    // Seeding yPrev with the first point means the first drawn segment has a real
                    // start even though the opening points are skipped.
                    if (yPrev == -1) {
                        yPrev = delta;
                    }

                    if (i > max[l] + smooth) {
                        g.drawLine(xPrev, y2Have - yPrev,
                                x, y2Have - delta);
                    }

                    xPrev = x;
                    x += ctx[4];
                    yPrev = delta;
                }
            }
        }
    }

    /**
     * A period of zero or less selects the simple moving average of the given length, otherwise
     * the exponential one. The second slot stays null.
     */
    private static int[][] buildCurve(final int[] data, final int length,
                                      final int period) {
        if (period <= 0) {
            return new int[][]{movingAverage(data, length), null};
        } else {
            return new int[][]{smoothEma(data, length), null};
        }
    }

    /**
     * Exponential average with weight 2/(length+1), kept in integers by scaling both weights by 10
     * so halves stay exact. Length 9 gives 40 and 50, so a previous 100 and a new 150 yield
     * (4000+1500)/50 = 110. Index 0 copies the first value, and for a length of 0 or less the rest
     * stay 0. An empty array throws inside the try and comes back empty.
     */
    private static int[] smoothEma(final int[] data, final int length) {
        // The arithmetic uses long weights, so the intermediate product of a large previous value
        // does not overflow int before dividing.
        final int[] smoothDataArr = new int[data.length];
        long line1 = 0;
        long line2 = 0;
        try {
            line1 = ChartUtil.divideRounded((length - 1) * 10, 2);
            line2 = ChartUtil.divideRounded((length + 1) * 10, 2);
            smoothDataArr[0] = data[0];
            if (length > 0) {
                for (int i = 1; i < data.length; i++) {
                    smoothDataArr[i] = (int) ChartUtil.divideRounded(
                            smoothDataArr[i - 1] * line1 + data[i] * 10,
                            line2);
                }
            }
        } catch (Exception e) {
            System.out.println("&m");
        }
        return smoothDataArr;
    }

    /**
     * Simple average over the last length values ending at i. Indexes below length stay 0,
     * including length-1, whose window is already full. Length 3 over 1..5 gives 0, 0, 0, 3, 4. A
     * length of 0 or less leaves all zeros.
     */
    private static int[] movingAverage(final int[] data, final int length) {
        long line = 0;
        final int[] movingAverageArr = new int[data.length];
        try {
            if (length > 0) {
                for (int i = 0; i < data.length; i++) {
                    // The first length values only fill the running sum; from then on each step
                    // drops the oldest value and adds the newest, keeping the sum over exactly
                    // length values.
                    if (i < length) {
                        line = line + data[i];
                    } else {
                        line = line - data[i - length] + data[i];
                        movingAverageArr[i] = (int) ChartUtil.divideRounded(line, length);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("&me");
        }
        return movingAverageArr;
    }

    /**
     * Builds a 0 to 10000 ratio of upward movement in buffers[0] and, when signal exceeds 1, its
     * moving average as the signal line in buffers[1]. Mode 0 sums the sizes of rising and falling
     * close changes over the period and averages the ratio over three bars; any other mode sums
     * the closes of rising and falling bars instead.
     */
    private static int[][] computeOscillator(final int[][] data, final int period,
                                             final int signal, final int mode) {
        final int[][] buffers = new int[2][data[0].length];
        try {
            int sign = 0;
            int highA = 0;
            int lowA = 0;
            int count = 0;
            long highMax = 0;
            long highMin = 0;
            for (int x = 0; x < data[0].length; x++) {
                highMax = 0;
                highMin = 0;
                // Waiting until count passes period+1 keeps x - period1 - 1 and the three-bar
                // average's x - 2 inside the array.
                if (count > period + 1) {
                    sign = ChartCanvas.ROW_CLOSE;
                    highA = ChartCanvas.ROW_CLOSE;
                    lowA = ChartCanvas.ROW_CLOSE;
                    for (int period1 = 0; period1 < period; period1++) {
                        if (mode == 0) {
                            if (data[sign][x - period1] > data[sign][x - period1 - 1]) {
                                highMax = highMax + (data[highA][x - period1]
                                        - data[highA][x - period1 - 1]);
                            } else if (data[sign][x - period1] < data[sign][x - period1 - 1]) {
                                highMin = highMin + (data[lowA][x - period1 - 1]
                                        - data[lowA][x - period1]);
                            }
                        } else {
                            if (data[sign][x - period1] > data[sign][x - period1 - 1]) {
                                highMax = highMax + data[highA][x - period1];
                            } else if (data[sign][x - period1] < data[sign][x - period1 - 1]) {
                                highMin = highMin + data[lowA][x - period1];
                            }
                        }
                    }
                    // Dividing the total by 100 first keeps the result in hundredths of a percent:
                    // rises of 3000 and falls of 1000 give 40, and 300000/40 is 7500. A total
                    // under about 50 rounds to 0, and is forced to 1 so the division cannot fail.
                    long line = ChartUtil.divideRounded(highMax + highMin, 100);
                    if (line == 0) {
                        line = 1;
                    }
                    buffers[0][x] = (int) ChartUtil.divideRounded(highMax * 100, line);
                    if (mode == 0) {
                        buffers[0][x] = (int) ChartUtil.divideRounded(buffers[0][x]
                                + buffers[0][x - 1]
                                + buffers[0][x - 2], 3);
                    }
                }
                count++;
            }
        } catch (Exception e) {
            System.out.println("&rs");
        }

        // A mode above 1 also serves as the length of an extra exponential smoothing of the ratio
        // line.
        if (mode > 1) {
            buffers[0] = smoothEma(buffers[0], mode);
        }

        if (signal > 1) {
            buffers[1] = movingAverage(buffers[0], signal);
        }
        return buffers;
    }

    /**
     * Raw %K goes into buffers[0] as the close's place in the high-low range of the last period+1
     * bars, scaled to 0 to 10000: a high of 120, a low of 100 and a close of 115 give 15*10000/20
     * = 7500. Then k and d smooth it in two stages into buffers[1] and buffers[2].
     */
    private static int[][] computeStochastic(final int[][] data, final int period,
                                             final int k, final int d) {
        final int[][] buffers = new int[3][data[0].length];
        try {
            int highA = 0;
            int lowA = 0;
            int sign = 0;
            long line = 0;
            long high = 0;
            long low = 0;
            if (period > 1) {
                highA = ChartCanvas.ROW_HIGH;
                lowA = ChartCanvas.ROW_LOW;
                sign = ChartCanvas.ROW_CLOSE;
                for (int x = period + 1; x < data[0].length; x++) {
                    high = 0;
                    low = Long.MAX_VALUE;
                    for (int obs = 0; obs <= period; obs++) {
                        if (high < data[highA][x - obs]) {
                            high = data[highA][x - obs];
                        }
                        if (low > data[lowA][x - obs]) {
                            low = data[lowA][x - obs];
                        }
                    }
                    line = high - low;
                    // A window with no range would divide by zero, so it yields 0.
                    if (line > 0) {
                        buffers[0][x] = (int) ((data[sign][x] - low) * 10000 / line);
                    } else {
                        buffers[0][x] = 0;
                    }
                }
            }

            // With k of 1 or less, buffers[1] stays all zeros, and a following d stage then
            // averages those zeros.
            if (k > 1) {
                buffers[1] = movingAverage(buffers[0], k);
            }
            if (d > 1) {
                buffers[2] = movingAverage(buffers[1], d);
            }
        } catch (Exception e) {
            System.out.println("&st");
        }
        return buffers;
    }

}
