/*
 * Draws a scrollable, zoomable chart of daily price bars on a MIDP canvas, with user-drawn marks,
 * indicator panels below the chart, a crosshair, a title strip and pop-up grids for choosing
 * colors and fonts. loadChart resets the view and starts a download whose rows land in data.data.
 * recalculate then derives the layout that every other method reads: the visible bar window, bar
 * spacing, price range, vertical scale and the positions of panels and scrollbar. paint draws
 * bars, grid and committed marks into an off-screen buffer that is rebuilt only while renderValid
 * is false, and then draws the live mark, legend, crosshair, header bar, scrollbar and status over
 * it on each call. Key and pointer handlers change shared fields such as keyStates, scrollOffset,
 * zoomStep and the crosshair position. The thread started in showNotify repeats held keys and
 * touches, moves the title marquee and clears expired status text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run() serves as the repeat thread; startThread and stopThread
 * control it only through the thread field.
 */
final class ChartCanvas extends Canvas implements Runnable {

    boolean showScale = true;
    boolean autoScroll = true;
    boolean wrapLabels;
    boolean crosshair;
    boolean showTitleBar = true;
    boolean debugInfo;
    boolean showMonths = true;
    boolean showMinorTicks = true;
    boolean touchMode;
    boolean showValues;
    boolean overlayOn;
    boolean overlayAlt;

    /**
     * Selects how bars are drawn: 0 joins closes with a line, 1 draws a high-low bar, 2 draws
     * candles with wicks, and 3 draws a high-low line with an open tick on the left and a close
     * tick on the right. cycleDisplayMode wraps it through 0 to 3.
     */
    int chartMode = 2;
    int reservedCount = 0;
    int reservedValue;
    /**
     * Requested pixels per bar. moveView keeps it between 1 and plotRight, and recalculate copies
     * it into barSpacing unless every bar fits, in which case barSpacing is stretched instead.
     */
    int zoomStep = 4;
    int axisGap = 3;
    int blinkInterval = 30;
    int leftMargin;
    /**
     * Indexed by the PAD_ constants; the left pad is the x origin of the bars, and the top and
     * bottom pads are taken off plotHeight.
     */
    int paddings[] = {2, 3, 2, 2, 3};
    /**
     * One chosen column per row of the font picker, passed to ChartUtil.fontForStyle; fontStyle[3]
     * is also added to text y positions as a small vertical shift.
     */
    int fontStyle[] = {0, 1, 1, 1};
    int hostHeight;
    int strokeWidth = 2;
    int toolType;
    int shapeStyle;
    int colorIndex = 0;

    /**
     * yScale holds pixels per price unit multiplied by this factor, so integer math keeps
     * sub-pixel precision; with 100 inner pixels over a range of 2000, yScale is 100 * 1000000 /
     * 2000 = 50000.
     */
    static int scaleFactor = 1000000;

    /**
     * Row indices into data.data; row 0 holds dates and row 1 times, as paint and updateInfoLabels
     * read them.
     */
    static int ROW_OPEN = 2;
    static int ROW_HIGH = 3;
    static int ROW_LOW = 4;
    static int ROW_CLOSE = 5;
    static int ROW_VOLUME = 6;

    static int PAD_LEFT = 0;
    static int PAD_TOP = 1;
    static int PAD_RIGHT = 2;
    static int PAD_BOTTOM = 3;

    /**
     * Colors for the loading icon, picked by colorIndex2.
     */
    static int[] PALETTE = {0xFFFF00, 0xA0, 0x00FF00, 0xFF0000};

    /**
     * Slot indices within a 10-int mark row; slots 0 and 2 hold the start and end bar positions
     * from computeBarPercent, and slots 1 and 3 hold the start and end prices.
     */
    static int IDX_COLOR = 7;
    static int IDX_TYPE = 6;
    static int IDX_WIDTH = 8;
    static int IDX_FILL = 9;

    /**
     * Mark types, stored at IDX_TYPE and dispatched by drawMark.
     */
    static int TYPE_LINE = 0;
    static int TYPE_HORIZONTAL = 1;
    static int TYPE_RECT = 2;
    static int TYPE_RECT_FILL = 3;
    static int TYPE_ELLIPSE = 4;
    static int TYPE_ELLIPSE_FILL = 5;
    static int TYPE_TEXT = 6;
    static int TYPE_ARROW = 7;
    static int TYPE_RETRACEMENT = 8;
    static int TYPE_FAN = 9;
    static int TYPE_ARCS = 10;
    static int TYPE_TIME_ZONES = 11;
    static int TYPE_INTERVALS = 12;
    static int TYPE_GRID = 13;

    /**
     * 0 hides the legend, 1 draws it with a zero-width box at the left edge, and 2 draws it in a
     * right-hand column valueWidth wide, which recalculate reserves only in this mode.
     */
    short markerMode = 0;
    int lineColor;
    int selectedIndex;
    /**
     * Number of newest bars hidden off the right edge; 0 shows the newest bar at the right, and
     * moveView and scrollToX keep it within 0 to columnCount - visibleCount.
     */
    int scrollOffset = 0;
    /**
     * Pixels per bar actually used by layout, drawing and the mark position conversions.
     */
    int barSpacing = zoomStep;
    int labelInterval;
    /**
     * The mark being drawn; its layout matches the IDX_ slots, and applyDrag copies it into
     * history when it is committed.
     */
    int[] currentRow = new int[10];
    int width;
    int height;
    int extraBottom = 0;
    int cursorX;
    int cursorY = -1;
    /**
     * Crosshair position; key moves, pointer drags and panTo change it, and updateInfoLabels reads
     * its x to pick the bar it points at.
     */
    int dragStartX;
    int dragStartY = -1;
    int selectedRowIndex = 0;
    int menuIndex = 0;
    /**
     * Nonzero only while the indicator menu bar is shown; toggleHeader sets it to lineHeight, and
     * it decides whether keys go to handleHeaderKeys.
     */
    int headerHeight;
    int yScale;
    int minValue;
    int maxValue;
    int columnCount;
    /**
     * Visible bars are the half-open range from firstVisible up to, not including, lastVisible.
     */
    int firstVisible;
    int lastVisible;
    int spacingBase = 2;
    /**
     * Evaluated once at construction from spacingBase, giving 4.
     */
    int halfGap = spacingBase * 2;
    int plotRight;
    int plotHeight;
    int controlsTop;
    /**
     * Screen y of minValue; a price's pixel offset from ChartUtil.scaledDelta is subtracted from
     * it to give that price's y.
     */
    int baseline;
    int visibleCount;
    int plotInnerHeight;
    int dragSpeed = 1;
    /**
     * The scrollbar thumb spans from thumbX - thumbWidth to thumbX, inside a track thumbTrack wide
     * that starts at leftMargin.
     */
    int thumbWidth;
    int thumbX;
    int thumbTrack;
    int headerBottom;
    int chartBottom;
    /**
     * Filled by ChartUtil.computeStep; paint uses [0] as the top grid value and [1] as the step
     * between lines.
     */
    int gridSteps[];
    int volumeLeft;
    int lineHeight;
    /**
     * marqueeOffset is the info line the title strip starts with, and marqueeNext is where
     * drawTopBar ran out of room; run moves marqueeOffset to marqueeNext after blinkInterval
     * ticks.
     */
    int marqueeOffset;
    int marqueeTimer;
    int marqueeNext;
    /**
     * Counts 100 ms ticks in run while a key or touch is held; repeats start once it passes 3.
     */
    int idleTicks;
    int anchorX;
    int anchorY;
    int pointerX = -1;
    int pointerY = -1;
    int labelRight;
    int valueWidth;
    /**
     * Horizontal distance from the touch to the thumb's right edge while the thumb is dragged, -1
     * otherwise, so the thumb does not jump to the finger.
     */
    int dragOffset = -1;
    short colorIndex2;
    int rowCount;

    /**
     * [0] fire, [1] left, [2] up, [3] right and [4] down, as the press helpers set them.
     */
    boolean keyStates[] = new boolean[5];
    boolean priceLocked;
    boolean keyHeld;
    boolean pointerHeld;
    boolean drawingActive;
    boolean debugKeys;
    boolean bullish;
    boolean needsRebuild;
    boolean wrapped;
    boolean scrollbarDrag;
    boolean overflow;
    boolean dragVertical;
    boolean dragHorizontal;
    boolean panelOpen;
    boolean gridOn;
    /**
     * When true, selecting a panel cell first clears the other cells in its row, as the font
     * picker needs.
     */
    boolean clearRowOnMove = true;
    boolean renderValid;
    boolean[][] panelGrid;
    boolean panelNotify;

    int panelWidth;
    int panelHeight;
    int panelRows;
    int panelCols;
    int selectedRow = -1;
    int selectedCol;
    int panelX;
    int panelY;

    Image cursorImage;
    Image buffer;
    Thread thread;
    Font font;

    String[] infoLines = new String[11];
    String[][] panelLabels;
    String hoverLabel;
    String historyLabel = "";
    String itemName;
    String chartId;
    String groupName;
    String tag;
    String prefix;
    String statusText;
    String serial;
    String emptyMark = "-";

    // [0] drawn marks, [1] their labels
    Vector[] history = {new Vector(), new Vector()};
    // [0] indicator rows, [1] computed series
    Vector[] rowStates = {new Vector(), new Vector()};

    /**
     * infoVisible controls the title strip and infoEnabled controls the legend, both by infoLines
     * index.
     */
    boolean infoVisible[] = {false, true, true, true, true, true, true, true, true, true, true};
    boolean infoEnabled[] = {false, false, false, false, true, true, true, false, false, false, false};

    /**
     * Indices into colors, which loadData decodes; COLOR_PANEL_BASE and the two slots after it are
     * the three base colors of the trend overlay.
     */
    static short COLOR_BACKGROUND = 0;
    static short COLOR_FOREGROUND = 1;
    static short COLOR_GRID = 2;
    static short COLOR_SYMBOL = 3;
    static short COLOR_SMALL = 4;
    static short COLOR_YEAR = 5;
    static short COLOR_SEPARATOR = 6;
    static short COLOR_FLAT = 7;
    static short COLOR_DOJI = 8;
    static short COLOR_UP = 9;
    static short COLOR_DOWN = 10;
    static short COLOR_NEUTRAL = 11;
    static short COLOR_BAR_DOWN = 12;
    static short COLOR_BAR_UP = 13;
    static short COLOR_BAR_EDGE = 14;
    static short COLOR_PANEL_BASE = 15;

    int[] colors;
    short extraRows[];
    /**
     * Per-bar trend groups from SeriesRenderer.computeTrend; paint adds 1 to each to pick a column
     * of mappedTrendColors.
     */
    short rowGroups[];

    DownloadCanvas data;
    jchart app;

    /**
     * Counted by run while statusText is set; the text is cleared once it reaches 10.
     */
    short statusTimer;
    /**
     * When set, digit keys 2, 4, 5, 6 and 8 run app actions such as trend overlay, symbol change,
     * details and settings instead of moving or firing.
     */
    boolean viewMode = true;
    boolean notifyOnSelect;
    int[][] panelValues = null;
    Image[][] panelImages = null;
    /**
     * Reset to 0 at the start of every paint and added to the y of the cursor icon.
     */
    int cursorOffset;
    int paintCount;

    /**
     * Creates the downloader for this canvas and the cursor icon in the app's default line color,
     * and starts with shape style 3.
     */
    public ChartCanvas(jchart app, int i) {
        this.app = app;
        data = new DownloadCanvas(app);
        hostHeight = app.canvasHeight;
        lineColor = app.defaultColor;
        cursorImage = jchart.createIcon(0, 13, colorIndex, 0xFFFFFF, lineColor, false);
        shapeStyle = 3;
    }

    /**
     * Decodes the same string twice, as ints into colors and as shorts into extraRows; if the
     * second decode throws, colors is already replaced and extraRows keeps its old value.
     */
    final void loadData(String s) {
        try {
            colors = ChartUtil.decodeToInts(s);
            extraRows = ChartUtil.decodeToShorts(s);
        } catch (Exception e) {
        }
    }

    final void loadChart(String host, String serial, String itemName, String chartId, String groupName, String prefix,
            String tag, String resultId, String hash, String url, boolean skipCache) {
        // Clears marks, the mark in progress, scroll and zoom so nothing from the previous title
        // carries over to the new one.
        history[0].removeAllElements();
        history[1].removeAllElements();
        currentRow = new int[10];
        historyLabel = "";
        scrollOffset = 0;
        barSpacing = zoomStep;
        drawingActive = false;
        data.data = null;

        // The cursor is centred on the current canvas size, so the size is read first.
        updateSize();
        cursorX = width / 2;
        cursorY = height / 2;

        this.itemName = itemName;
        this.chartId = chartId;
        this.prefix = prefix;
        this.groupName = groupName;

        labelInterval = app.dateDetail;
        this.tag = tag;
        this.serial = serial;
        // Total height reserved below the chart for indicator panels, also used as rowCount by
        // recalculate.
        rowCount = SeriesRenderer.accumulateTotals(rowStates[0]);
        font = ChartUtil.fontForStyle(fontStyle);
        app.setPhase("B");
        data.startDownload(this, host, this.serial, this.itemName, this.chartId, this.groupName, this.prefix, this.tag,
                resultId, hash, url, skipCache);
    }

    private void updateSize() {
        width = getWidth();
        height = getHeight();
    }

    /**
     * Maps a thumb x position to scrollOffset, recalculates the layout and returns x unchanged.
     * With columnCount 300, visibleCount 100, thumbTrack 200 and thumbWidth 50, scaledRange is 200
     * * 1000 / 150 = 1333; x at leftMargin + 150 gives 150 * 1333 / 1000 = 199, so scrollOffset
     * becomes 300 - 199 = 101.
     */
    private int scrollToX(int x) {
        int mouseValue;
        thumbX = x;
        // Bars per thumb pixel, times 1000 so the fraction survives integer division.
        int scaledRange = (columnCount - visibleCount) * 1000 / (thumbTrack - thumbWidth);
        mouseValue = (thumbX - leftMargin) * scaledRange / 1000;
        scrollOffset = columnCount - mouseValue;
        // Keeps the offset between 0, where the newest bar shows, and the offset that shows the
        // oldest bar at the left.
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > columnCount - visibleCount) {
            scrollOffset = columnCount - visibleCount;
        }
        statusText = new StringBuffer().append(jchart.offsetLabel).append(Integer.toString(-scrollOffset)).toString();
        recalculate();
        return x;
    }

    /**
     * Recomputes every indicator series from the current data and flags the trend groups for
     * rebuilding on the next buffer repaint.
     */
    final void rebuildSeries() {
        rowStates = SeriesRenderer.refreshSeries(rowStates, data.data);
        needsRebuild = true;
    }

    /**
     * Computes one indicator row's series from the loaded data and flags the trend groups for
     * rebuilding.
     */
    final int[][] computeSeries(int[] row) {
        needsRebuild = true;
        return SeriesRenderer.computeIndicator(row, data.data);
    }

    /**
     * Derives the whole layout from the canvas size, font, data and view settings, then
     * invalidates the buffer and repaints. Any exception, including one raised before data is
     * loaded, is caught and shown through setStatus with the prefix ric, leaving the layout fields
     * as far as they were set.
     */
    protected final void recalculate() {
        System.out.println(" Ricalc ");
        updateSize();
        axisGap = app.scrollbarHeight;
        lineHeight = this.font.getHeight();
        // Keeps a shown header bar matching the current font's line height after a font change.
        if (headerHeight > 0) {
            headerHeight = lineHeight;
        }

        if (showTitleBar) {
            headerBottom = lineHeight;
        } else {
            headerBottom = 0;
        }

        try {
            // Layout work runs only when the first data row has at least one column; with no
            // columns the buffer is still invalidated and repainted.
            if (data.data[0].length > 0) {
                columnCount = data.data[0].length;
                // With auto scroll on, a relayout restarts the title marquee at its first line.
                if (autoScroll) {
                    marqueeTimer = 0;
                    marqueeOffset = 0;
                }

                int maxLabelWidth2 = 0;
                valueWidth = 0;
                int maxLabelWidth = 0;
                if (showScale) {
                    // The price scale column is wide enough for a five-character label plus one
                    // pixel.
                    maxLabelWidth = maxLabelWidth2 = font.stringWidth("00.00") + 1;
                }

                // Legend mode 2 widens the right column to fit a six-digit value box when that is
                // wider than the scale.
                if (markerMode == 2) {
                    valueWidth = font.stringWidth("000000");
                    if (maxLabelWidth < valueWidth) {
                        maxLabelWidth = valueWidth;
                    }
                }

                // plotRight is where bars end; volumeLeft and labelRight mark the left edges of
                // the reserved column and of the scale labels.
                plotRight = width - maxLabelWidth - paddings[PAD_RIGHT];
                volumeLeft = width - maxLabelWidth;
                labelRight = width - maxLabelWidth2;

                barSpacing = zoomStep;

                // More bars than fit at this spacing: the window ends scrollOffset bars before the
                // newest. With 300 bars, plotRight 200 and spacing 4, 50 bars fit; scrollOffset 10
                // gives firstVisible 240 and lastVisible 290.
                if (barSpacing * columnCount > plotRight) {
                    firstVisible = columnCount - plotRight / barSpacing - scrollOffset;
                    if (firstVisible < 0) {
                        // the oldest bars are reached: the offset shrinks so the window stays full
                        scrollOffset += firstVisible;
                        firstVisible = 0;
                    }
                    lastVisible = columnCount - scrollOffset;
                } else {
                    // all bars fit: stretch the spacing to the plot width
                    firstVisible = 0;
                    // With 40 bars and plotRight 200 the spacing becomes 5, filling the plot.
                    barSpacing = plotRight / columnCount;
                    lastVisible = columnCount;
                }
                if (barSpacing < 1) {
                    barSpacing = 1;
                }

                // visibleCount is what scrolling, the scrollbar and the bar-count limit on
                // scrollOffset use.
                visibleCount = lastVisible - firstVisible;

                // The scrollbar appears only when bars are hidden. Its thumb is track * visible /
                // total, done in percent steps; with track 200, 300 bars and 50 visible, 300 * 100
                // / 50 = 600 and 200 * 100 / 600 = 33 pixels, but never under 3.
                if (columnCount > visibleCount) {
                    thumbTrack = width - leftMargin * 2;
                    thumbWidth = thumbTrack * 100 / (columnCount * 100 / visibleCount);
                    if (thumbWidth < 3) {
                        thumbWidth = 3;
                    }
                    // At scrollOffset 0 the thumb's right edge sits at the right end of the track.
                    thumbX = leftMargin + thumbTrack;
                    if (scrollOffset > 0) {
                        // The thumb moves left by the hidden share of the track; with 300 bars and
                        // scrollOffset 30, 300 * 100 / 30 = 1000, 10000 / 1000 = 10 percent, and
                        // 200 * 10 / 100 = 20 pixels left of the track end.
                        thumbX = width - leftMargin - thumbTrack * (10000 / (columnCount * 100 / scrollOffset)) / 100;
                    }
                }

                rowCount = SeriesRenderer.accumulateTotals(rowStates[0]);
                // The price plot takes what is left after the title bar, indicator panels and
                // extraBottom, and also gives up axisGap when the scrollbar shows.
                plotHeight = height - headerBottom - rowCount - extraBottom;
                if (columnCount > visibleCount) {
                    plotHeight -= axisGap;
                }
                plotInnerHeight = plotHeight - paddings[PAD_TOP] - paddings[PAD_BOTTOM];
                chartBottom = headerBottom + plotHeight;

                // y of the price zero
                baseline = chartBottom - paddings[PAD_BOTTOM];
                // controlsTop is below the indicator panels; pointer presses at or below it go to
                // the scrollbar.
                controlsTop = chartBottom + rowCount;
                // The range must follow the new visible window and plotInnerHeight, and
                // assignScales then receives the new minValue, maxValue and yScale for the
                // indicator panels.
                computeRange();
                rowStates = SeriesRenderer.assignScales(data.data, rowStates, firstVisible, lastVisible, halfGap, minValue,
                        maxValue, yScale);

                gridSteps = ChartUtil.computeStep(plotHeight, minValue, maxValue, lineHeight);
                updateInfoLabels();
            }
            renderValid = false;
            repaint();
        } catch (Exception e) {
            setStatus("ric " + e.toString());
        }
    }

    /**
     * Takes the highest high and lowest low over the visible bars and derives yScale from them.
     * maxValue starts at 0, so a window whose highs are all negative leaves it at 0.
     */
    private void computeRange() {
        minValue = Integer.MAX_VALUE;
        maxValue = 0;
        for (int j = firstVisible; j < lastVisible; j++) {
            if (maxValue < data.data[ROW_HIGH][j]) {
                maxValue = data.data[ROW_HIGH][j];
            }
            if (minValue > data.data[ROW_LOW][j]) {
                minValue = data.data[ROW_LOW][j];
            }
        }
        // yScale is inner plot pixels per price unit times scaleFactor; 100 pixels over lows of
        // 1000 and highs of 3000 give 50000.
        yScale = plotInnerHeight * scaleFactor / (maxValue - minValue);
    }

    /**
     * In touch mode, releasing a key ends the emulated touch at the cursor. Clearing every key
     * state and keyHeld stops run from repeating the move.
     */
    protected final void keyReleased(int key) {
        if (touchMode) {
            pointerReleased(cursorX, cursorY);
        }

        keyHeld = false;
        idleTicks = 0;
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
        dragSpeed = 1;
    }

    /**
     * Turns the current key states into one step of movement and dispatches it by priority: open
     * panel, drawing, header bar, crosshair, fire toggling auto scroll, and otherwise scroll or
     * zoom. Left sets a positive dx, which moves the cursor left and in moveView raises
     * scrollOffset to show older bars.
     */
    private void processKeyState() {
        int dx = 0;
        int dy = 0;

        // In touch mode fire ends the repeat and emulates a touch at the cursor instead.
        if (touchMode && keyStates[0]) {
            keyHeld = false;
            dragSpeed = 1;
        }

        // When opposite keys are both set, the later check wins, so right overrides left and down
        // overrides up.
        if (keyStates[1]) dx = dragSpeed;
        if (keyStates[3]) dx = -dragSpeed;
        if (keyStates[2]) dy = -dragSpeed;
        if (keyStates[4]) dy = dragSpeed;

        // The crosshair follows the same step as the cursor, so panTo below receives the moved
        // point.
        if (crosshair) {
            dragStartX -= dx;
            dragStartY += dy;
        }
        cursorX -= dx;
        cursorY += dy;

        if (touchMode) {
            if (keyStates[0]) {
                pointerPressed(cursorX, cursorY);
            } else {
                pointerDragged(cursorX, cursorY);
            }
        } else {
            if (panelOpen) {
                navigate(dx, dy, keyStates[0], true);
            } else if (priceLocked || pointerHeld) {
                // The drawing end point tracks the cursor, and the crosshair position is kept in
                // step with it.
                applyDrag(cursorX, cursorY, keyStates[0]);
                dragStartX = cursorX;
                dragStartY = cursorY;
            } else if (headerHeight > 0) {
                handleHeaderKeys();
            } else if (crosshair) {
                panTo(dragStartX, dragStartY);
                updateInfoLabels();
            } else if (keyStates[0]) {
                if (!priceLocked && !pointerHeld && !panelOpen && headerHeight == 0) {
                    toggleAutoScroll();
                }
            } else {
                moveView(dx, dy);
            }
        }

        // Fire acts once per press; clearing it stops the repeat thread from firing again.
        keyStates[0] = false;
    }

    /**
     * Scrolls when dx is nonzero and zooms otherwise, never both. Scrolling by 3 from offset 5
     * gives 8, held within 0 to columnCount - visibleCount; zooming changes zoomStep within 1 to
     * plotRight.
     */
    private void moveView(int dx, int dy) {
        if (dx != 0) {
            scrollOffset += dx;
            if (scrollOffset > columnCount - visibleCount) {
                scrollOffset = columnCount - visibleCount;
            } else if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            statusText = new StringBuffer().append(jchart.offsetLabel).append(Integer.toString(-scrollOffset)).toString();
        } else {
            zoomStep += dy;
            if (zoomStep > plotRight) {
                zoomStep = plotRight;
            } else if (zoomStep < 1) {
                zoomStep = 1;
            }
        }
        recalculate();
        // The zoom status reports barSpacing after recalculate, which differs from zoomStep when
        // all bars fit and are stretched.
        if (dx == 0) {
            statusText = new StringBuffer().append(jchart.zoomLabel).append(Integer.toString(barSpacing)).toString();
        }
    }

    /**
     * Maps the point to a bar position and a price and feeds the mark in currentRow. The first
     * call of a drawing sets both ends at the point; later calls move only the end. With enter
     * set, the first call starts the drawing and the second commits it.
     */
    private void applyDrag(int x, int y, boolean enter) {
        int price = ChartUtil.scaledPosition(baseline, y, minValue, yScale);
        int valueA = ChartUtil.computeBarPercent(paddings[PAD_LEFT], barSpacing, firstVisible, x);
        if (!drawingActive) {
            anchorX = x;
            anchorY = y;
            currentRow[0] = valueA;
            currentRow[2] = valueA;

            currentRow[1] = price;
            currentRow[3] = price;

            currentRow[IDX_WIDTH] = strokeWidth;
            currentRow[IDX_COLOR] = lineColor;
            currentRow[IDX_TYPE] = toolType;

            // Text marks keep a style value from shapeStyle in the fill slot; other types store
            // colorIndex there.
            if (toolType == TYPE_TEXT) {
                currentRow[IDX_FILL] = ChartUtil.lookupTableValue(shapeStyle);
            } else {
                currentRow[IDX_FILL] = colorIndex;
            }
        } else {
            currentRow[2] = valueA;
            currentRow[3] = price;

            // Text is placed at a single point, so its start price follows the end; an arrow's
            // fill slot holds the quadrant of the drag from the anchor, which sets its direction.
            if (toolType == TYPE_TEXT) {
                currentRow[1] = price;
            } else if (toolType == TYPE_ARROW) {
                currentRow[IDX_FILL] = ChartUtil.quadrantOf(anchorX, anchorY, x, y);
            }
        }

        if (enter) {
            if (!drawingActive) {
                drawingActive = true;
            } else {
                // finish the mark and keep its end point as the next start
                renderValid = false;
                drawingActive = false;

                // A copy is stored so that later changes to currentRow leave the committed mark
                // untouched.
                int[] currentRowHistory = new int[10];
                System.arraycopy(currentRow, 0, currentRowHistory, 0, 10);

                // New marks go in at index 0, so history is ordered newest first and the labels in
                // history[1] stay aligned with their marks.
                if (history[0].size() < 1) {
                    history[0].addElement(currentRowHistory);
                    history[1].addElement(historyLabel);
                } else {
                    history[0].insertElementAt(currentRowHistory, 0);
                    history[1].insertElementAt(historyLabel, 0);
                }

                currentRow[0] = currentRow[2];
                currentRow[1] = currentRow[3];
            }
        }

        repaint();
    }

    /**
     * Left and right step through the menu entries, down lowers the current value, and up or fire
     * raises it, fire doing so as a pulse that applies the change. Down and fire can both act in
     * one call.
     */
    private void handleHeaderKeys() {
        if (keyStates[1]) {
            cycleMenuEntry(false);
        } else if (keyStates[3]) {
            cycleMenuEntry(true);
        } else if (keyStates[4]) {
            executeMenuAction(false, false, showValues);
        }

        if (keyStates[2] || keyStates[0]) {
            executeMenuAction(true, keyStates[0], false);
        }
        repaint();
    }

    /**
     * Button commands 1000 to 1011 come from the header bar, whose entry i has id 1000 + i;
     * touching the upper half of a button raises the value. With the panel open, other commands
     * encode a cell as row * 100 + column, so 305 selects row 3, column 5.
     */
    final void handleCommand(int command, int y) {
        pointerHeld = false;
        keyHeld = false;
        if (command > 999 && command < 1012) {
            boolean add = false;
            if (y < headerHeight / 2) {
                add = true;
            }
            command -= 1000;
            menuIndex = command;
            executeMenuAction(add, false, true);
            return;
        }
        if (panelOpen) {
            selectedRow = command / 100;
            selectedCol = command - selectedRow * 100;
            navigate(selectedRow, selectedCol, true, false);
        }
    }

    /**
     * Dispatches on menuIndex: 0 picks the indicator row, 1 toggles enabled, 2 to 4 adjust fields
     * menuIndex + 1, 5 toggles visible, 6 adjusts the value field, 7 restores the preset, 8 to 10
     * open the color dialog and 11 hides the header.
     */
    private void executeMenuAction(boolean direction, boolean pulse, boolean update) {
        if (menuIndex == 0) {
            moveSelection(direction);
        } else if (menuIndex == 1) {
            toggleField(SeriesRenderer.enabled);
        } else if (menuIndex > 1 && menuIndex < 5) {
            adjustValue(direction, pulse, menuIndex + 1, update);
        } else if (menuIndex == 5) {
            toggleField(SeriesRenderer.visible);
        } else if (menuIndex == 7) {
            restorePreset();
        } else if (menuIndex == 11) {
            toggleHeader();
        } else if (menuIndex > 7) {
            // Entries 8 to 10 are color slots 0 to 2, read from the selected row at
            // SeriesRenderer.upColor plus the slot.
            app.colorSlot = (short) (menuIndex - 8);
            int rowMin = SeriesRenderer.upColor + app.colorSlot;

            int[] row = (int[]) rowStates[0].elementAt(selectedRowIndex);
            app.showColorDialog('O', row[rowMin]);
        } else {
            adjustValue(direction, pulse, SeriesRenderer.value, true);
        }
    }

    /**
     * Replaces the selected row with a copy of the preset chosen by the row's first field, so
     * later edits leave the preset table unchanged.
     */
    private void restorePreset() {
        int[] row = (int[]) rowStates[0].elementAt(selectedRowIndex);
        int[] addedRow = new int[SeriesRenderer.presets[0].length];
        System.arraycopy(SeriesRenderer.presets[row[0]], 0, addedRow, 0, addedRow.length);
        storeRow(addedRow, selectedRowIndex);
    }

    /**
     * Steps one field of the selected indicator row up or down and recomputes what depends on it.
     * A pulse with apply set skips the step except for the value field, so fire re-applies without
     * changing. Values stop at 0 going down, and a field at -1 is left unchanged.
     */
    private void adjustValue(boolean direction, boolean apply, int field, boolean updateChart) {
        int[] IndRow = (int[]) rowStates[0].elementAt(selectedRowIndex);

        if (!apply || field == SeriesRenderer.value) {
            int selectedValue = IndRow[field];
            if (selectedValue > -1) {
                if (!direction) {
                    if (selectedValue > 0) {
                        selectedValue--;
                    }
                } else {
                    selectedValue++;
                }

                IndRow[field] = selectedValue;
                rowStates[0].setElementAt(IndRow, selectedRowIndex);

                repaint();
            }
        }

        // Without apply or updateChart only the stored number and the header change; the series is
        // recomputed on a later pulse. Changes to the value field go through a full recalculate,
        // others recompute only this row's series.
        if (apply || updateChart) {
            renderValid = false;
            if (field == SeriesRenderer.value) {
                recalculate();
            } else {
                rowStates[1].setElementAt(computeSeries(IndRow), selectedRowIndex);
            }
        }
    }

    /**
     * Moves the selected indicator row one step, wrapping past the last row to 0 and before 0 to
     * the last row.
     */
    private void moveSelection(boolean forward) {
        if (forward) {
            if (selectedRowIndex < rowStates[0].size() - 1) {
                selectedRowIndex++;
            } else {
                selectedRowIndex = 0;
            }
        } else {
            if (selectedRowIndex > 0) {
                selectedRowIndex--;
            } else {
                selectedRowIndex = rowStates[0].size() - 1;
            }
        }
    }

    /**
     * Steps menuIndex one entry, wrapping past 11 to 0 and below 0 to 11, and shows that entry's
     * label as status.
     */
    private void cycleMenuEntry(boolean direction) {
        int k = 0;

        while (k == 0) {
            if (direction) {
                menuIndex++;
            } else menuIndex--;

            if (menuIndex > 11) {
                menuIndex = 0;
                break;
            }
            if (menuIndex < 0) {
                menuIndex = 11;
            }
            if (menuIndex > -1 || menuIndex == 0) {
                k = 1;
            }
        }

        statusText = jchart.menuLabels[menuIndex];
    }

    /**
     * Sets a flag field to 1 when it is 0 and to 0 for any other value, then stores the row.
     */
    private void toggleField(int field) {
        int[] row = (int[]) rowStates[0].elementAt(selectedRowIndex);

        if (row[field] == 0) {
            row[field] = 1;
        } else {
            row[field] = 0;
        }
        storeRow(row, selectedRowIndex);
    }

    /**
     * Stores the row and computes its series only while it is enabled or visible; otherwise the
     * series slot is set to null. The full relayout in markChanged follows either way.
     */
    private void storeRow(int[] row, int index) {
        rowStates[0].setElementAt(row, index);
        if (row[SeriesRenderer.enabled] > 0 || row[SeriesRenderer.visible] > 0) {
            rowStates[1].setElementAt(computeSeries(row), index);
        } else {
            rowStates[1].setElementAt(null, index);
        }
        markChanged();
    }

    /**
     * Forces a buffer redraw, a trend group rebuild and a new layout.
     */
    private void markChanged() {
        renderValid = false;
        needsRebuild = true;
        recalculate();
    }

    /**
     * Draws the twelve menu entries of the selected indicator row as buttons with ids 1000 + i,
     * which handleCommand maps back to menuIndex. Each width comes from its label, and lms[i] sums
     * the widths from entry i to the end, so entry i starts at xext - lms[i], the total width
     * before it.
     */
    private void drawHeaderBar(Graphics vg) {
        int[] rt = (int[]) rowStates[0].elementAt(selectedRowIndex);

        String curIndicatorName = jchart.indicatorNames[rt[SeriesRenderer.kind]];

        int wi = font.stringWidth(" T") + 5;
        int whl = font.stringWidth(curIndicatorName) + 4;
        int periodL = font.stringWidth(Integer.toString(rt[SeriesRenderer.startIndex])) + 7;
        int indL = font.stringWidth(Integer.toString(rt[SeriesRenderer.period])) + 7;
        int levL = font.stringWidth(Integer.toString(rt[SeriesRenderer.span])) + 7;

        int visL = wi;

        int prfL = font.stringWidth(Integer.toString(rt[SeriesRenderer.value])) + 7;

        int fillL = 10;
        int selL = 10;
        int backL = 10;
        int feedbackL = wi;

        int[] menuwidth = {whl, visL, periodL, indL, levL, wi, prfL, visL, fillL, selL, backL, feedbackL};

        int[] lms = new int[menuwidth.length];
        int xh = 0;
        int xext = 0;

        for (int i = menuwidth.length - 1; i >= 0; i--) {
            xext += menuwidth[i];
            lms[i] = xext;
        }
        // shift the bar left so the selected entry stays visible
        if (menuIndex > 0 && xext - lms[menuIndex] + menuwidth[menuIndex] > width) {
            xh = xext - width;
        }

        vg.setColor(0xC6DFFF);
        vg.fillRect(0, 0, width, headerHeight + 1);
        vg.setColor(0x3E3E3E);
        vg.drawLine(0, headerHeight + 1, width, headerHeight + 1);

        for (int i = menuwidth.length - 1; i >= 0; i--) {
            boolean hicon = false;
            int fillcolor = 0xC6DFFF;
            int fillcolor1 = -1;
            boolean selected;
            int color;
            if (menuIndex == i) {
                selected = true;
                color = 0x000000;
            } else {
                selected = false;
                color = 0x6F6F6F;
            }
            String it;

            if (i == 0) {
                it = curIndicatorName;
                hicon = true;
                if (menuIndex != i) {
                    color = 0x0000FF;
                }
            } else if (i == 1) {
                it = "V";
                if (rt[SeriesRenderer.enabled] < 1) {
                    hicon = true;
                } else {
                    hicon = false;
                    color = 0xFFFFFF;
                    fillcolor1 = 0x356A;
                }
            } else if (i == 5) {
                // A visible field of -1 leaves the entry blank.
                if (rt[SeriesRenderer.visible] > -1) {
                    it = "T";
                } else {
                    it = "";
                }

                if (rt[SeriesRenderer.visible] < 1) {
                    hicon = true;
                } else {
                    hicon = false;
                    color = 0x00FF00;
                    fillcolor1 = 0x356A;
                }
            } else if (i == 6) {
                if (rt[SeriesRenderer.value] > -1) {
                    it = Integer.toString(rt[SeriesRenderer.value]);
                } else {
                    it = "-";
                }
            } else if (i == 7) {
                it = "P";
                hicon = true;
                fillcolor1 = fillcolor;
            } else if (i == 11) {
                it = "X";
                hicon = true;
                fillcolor = 0xFF0000;
                color = 0xFFFFFF;
            } else if (i > 7) {
                it = " ";
                hicon = true;
                // Color entries 8 to 10 are filled with the colors stored in fields 7 to 9 of the
                // row.
                fillcolor = ChartUtil.lookupTableValue(rt[i - 1]);
            } else {
                // Entries 2 to 4 show fields 3 to 5, and a value of -1 shows a dash.
                if (rt[i + 1] > -1) {
                    it = Integer.toString(rt[i + 1]);
                } else {
                    it = "-";
                }
            }
            vg = ChartUtil.drawButton(this, null, vg, 1000 + i, hicon, selected, pointerHeld, xext - lms[i] - xh, 1,
                    menuwidth[i] - 1, headerHeight - 2, pointerX, pointerY, it, fontStyle[3] - 1, 1, font, fillcolor, color,
                    fillcolor1);
        }
    }

    /**
     * Relayouts only when the scrollbar height, font height or canvas size changed since the last
     * layout. After a short pause it starts the download worker and the repeat thread.
     */
    protected final void showNotify() {
        if (axisGap != app.scrollbarHeight || lineHeight != this.font.getHeight() || width != getWidth()
                || height != getHeight()) {
            recalculate();
        }

        repaint();
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
        }
        data.startWorker();
        startThread();
    }

    /**
     * A size change while shown (full screen on or off) redoes the layout at once.
     */
    protected final void sizeChanged(int w, int h) {
        recalculate();
    }

    /**
     * With backgroundLoad set, or while a title's first load runs, the download worker keeps
     * running while the chart is hidden; the repeat thread always stops.
     */
    protected final void hideNotify() {
        if (!app.backgroundLoad && !data.initial) {
            data.stopWorker();
        }
        stopThread();
    }

    /**
     * Starts at most one repeat thread; run keeps looping only while the thread field still refers
     * to it.
     */
    private void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clearing the field is enough: run sees the change and ends after its current sleep.
     */
    private void stopThread() {
        if (thread != null) {
            try {
                thread = null;
            } catch (Exception e) {
                setStatus("stpa");
            }
        }
    }

    /**
     * Ticks every 100 ms until stopThread clears the thread field.
     */
    public final void run() {
        Thread me = Thread.currentThread();
        while (thread == me) {
            me.setPriority(Thread.MAX_PRIORITY);

            // repeat held keys and pointer scrolling
            if (idleTicks > 3) {
                if (keyHeld) {
                    processKeyState();
                    dragSpeed++;
                } else if (dragHorizontal || dragVertical) {
                    pointerPressed(pointerX, pointerY);
                }
            }

            if (keyHeld || dragHorizontal || dragVertical) {
                idleTicks++;
            } else {
                // While idle with a wrapped title strip, after blinkInterval ticks the strip jumps
                // to where it last ran out of room, or back to the start if that index is 50 or
                // more.
                if (wrapped && autoScroll) {
                    if (marqueeTimer < blinkInterval) {
                        marqueeTimer++;
                    } else {
                        if (marqueeNext < 50) {
                            marqueeOffset = marqueeNext;
                        } else {
                            marqueeOffset = 0;
                        }
                        repaint();
                        marqueeTimer = 0;
                    }
                }
            }

            if (statusText != null) {
                if (statusTimer >= 10) {
                    statusTimer = 0;
                    statusText = null;
                    repaint();
                } else {
                    statusTimer++;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Moves the crosshair to the point, held within the screen width and between headerBottom and
     * the bottom edge, and restarts the title marquee when auto scroll is on.
     */
    private void panTo(int x, int y) {
        dragStartX = x;
        dragStartY = y;
        if (autoScroll) {
            marqueeTimer = 0;
            marqueeOffset = 0;
        }
        if (dragStartX < 0) {
            dragStartX = 0;
        } else if (dragStartX > width) {
            dragStartX = width;
        }

        if (dragStartY < headerBottom) {
            dragStartY = headerBottom;
        } else if (dragStartY > height) {
            dragStartY = height;
        }

        repaint();
    }

    final void setStatus(String ts) {
        statusText = ts;
        repaint();
    }

    /**
     * Digit keys are matched by character before game actions, so on devices that map digits to
     * game actions the digit meaning wins. In view mode, 2, 4, 6 and 8 do not move. Codes of -6
     * and below (the soft keys in full screen, and extra keys) go to the app.
     */
    protected final void keyPressed(int keyCode) {
        // Any key press clears the status text and resets repeat speed and idle count.
        statusText = null;
        // The game action is found here but used only after every digit has been checked.
        int key = getGameAction(keyCode);
        dragSpeed = 1;
        idleTicks = 0;

        if ((char) keyCode == '1') toggleCursorMode();
        else if ((char) keyCode == '3') toggleLockPrice();
        else if ((char) keyCode == '#') toggleHeader();
        else if ((char) keyCode == '*') requestRefresh();
        else if ((char) keyCode == '0') cycleDisplayMode();
        else if ((char) keyCode == '7') {
            app.openList();
            app.idleTime = 0;
        } else if ((char) keyCode == '2') {
            if (!viewMode) {
                pressUp(keyCode);
            } else {
                toggleTrend();
            }
        } else if ((char) keyCode == '4') {
            if (!viewMode) {
                pressLeft(keyCode);
            } else {
                app.symbolIndex--;
                app.loadSymbol(app.symbolIndex);
                statusText = new StringBuffer().append(jchart.symbolLabel).append("<<").toString();
            }
        } else if ((char) keyCode == '5') {
            if (!viewMode) {
                pressFire(keyCode);
            } else {
                app.symbolIndex++;
                app.loadSymbol(app.symbolIndex);
                statusText = new StringBuffer().append(jchart.symbolLabel).append(">>").toString();
            }
        } else if ((char) keyCode == '6') {
            if (!viewMode) {
                pressRight(keyCode);
            } else {
                app.openDetails();
                app.idleTime = 0;
            }
        } else if ((char) keyCode == '8') {
            if (!viewMode) {
                pressDown(keyCode);
            } else {
                app.openSettings();
                app.idleTime = 0;
            }
        } else if ((char) keyCode == '9') cycleMarkers();
        else if (UP == key) {
            pressUp(keyCode);
        } else if (DOWN == key) {
            pressDown(keyCode);
        } else if (LEFT == key) {
            pressLeft(keyCode);
        } else if (RIGHT == key) {
            pressRight(keyCode);
        } else if (FIRE == key) {
            pressFire(keyCode);
        } else if (keyCode <= -6) {
            app.handleExtraKey();
        }

        // Shows the game action and raw code of each press for checking key mappings.
        if (debugKeys) {
            statusText = new StringBuffer().append(Integer.toString(key)).append(" key > ").append(Integer.toString(keyCode))
                    .toString();
        }
        repaint();
    }

    /**
     * Each direction helper marks the key held, sets its state and runs one step at once; run
     * repeats it while keyHeld stays set.
     */
    private void pressUp(int keyCode) {
        keyHeld = true;
        keyStates[2] = true;
        processKeyState();
    }

    private void pressDown(int keyCode) {
        keyHeld = true;
        keyStates[4] = true;
        processKeyState();
    }

    private void pressLeft(int keyCode) {
        keyHeld = true;
        keyStates[1] = true;
        processKeyState();
    }

    private void pressRight(int keyCode) {
        keyHeld = true;
        keyStates[3] = true;
        processKeyState();
    }

    /**
     * Fire does not set keyHeld, so it does not repeat.
     */
    private void pressFire(int keyCode) {
        keyStates[0] = true;
        processKeyState();
    }

    /**
     * Cycles the legend mode 0, 1, 2, 0 and relayouts, since mode 2 reserves a right-hand column.
     */
    final void cycleMarkers() {
        String[] vs = {"No", "[D]", "[S]"};

        markerMode++;
        if (markerMode == 3) {
            markerMode = 0;
        }
        statusText = (new StringBuffer()).append(jchart.showLabel).append(jchart.valuesLabel).append(jchart.sideLabel)
                .append(vs[markerMode]).toString();
        recalculate();
    }

    /**
     * Turning the crosshair on, unless a drawing is in progress, places it on the right-most
     * visible bar at the height of its close.
     */
    private void toggleCursorMode() {
        crosshair = !crosshair;
        if (crosshair && !priceLocked && !pointerHeld) {
            // start on the last visible close
            cursorY = dragStartY = baseline
                    - ChartUtil.scaledDelta(data.data[ROW_CLOSE][lastVisible - 1], minValue, yScale);
            // With 50 visible bars, spacing 4 and left pad 2, x is 50 * 4 + 2 - 2 = 200.
            cursorX = dragStartX = (lastVisible - firstVisible) * barSpacing + paddings[PAD_LEFT] - (barSpacing / 2);
        }
        statusText = (new StringBuffer()).append(jchart.cursorLabel).append(crosshair).toString();
    }

    /**
     * While locked, key moves route to applyDrag, so the cursor draws marks.
     */
    private void toggleLockPrice() {
        priceLocked = !priceLocked;
        app.setDrawLock(priceLocked);
        statusText = (new StringBuffer()).append(jchart.showLabel).append(jchart.lockLabel).append(priceLocked).toString();
    }

    private void toggleAutoScroll() {
        autoScroll = !autoScroll;
        statusText = (new StringBuffer()).append(jchart.autoLabel).append(jchart.scrollLabel).append(autoScroll).toString();
    }

    /**
     * Cycles chartMode 0 to 3 and invalidates the buffer so the bars are redrawn in the new style.
     */
    private void cycleDisplayMode() {
        renderValid = false;
        chartMode++;
        if (chartMode > 3) {
            chartMode = 0;
        }
        statusText = new StringBuffer().append(jchart.chartLabel).append(jchart.typeLabel)
                .append(Integer.toString(chartMode)).toString();
    }

    /**
     * Cycles the trend overlay from off to on with the alternate variant, then to on without it,
     * then back to off; markChanged flags the trend groups for recomputing.
     */
    final void toggleTrend() {
        if (!overlayOn) {
            overlayOn = true;
            overlayAlt = true;
        } else if (overlayOn && overlayAlt) {
            overlayAlt = false;
        } else {
            overlayOn = false;
        }
        statusText = new StringBuffer().append(jchart.trendLabel).append(overlayOn).append(" TR ").append(overlayAlt)
                .toString();
        markChanged();
    }

    /**
     * Routes a touch by area. Touches inside the open panel or over the header strip only set
     * overflow. At or below controlsTop the touch hits the scrollbar, grabbing the thumb or
     * jumping to the touch point. In the plot it draws, moves the crosshair, or zooms and scrolls
     * by zone.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerHeld = true;

        if (!inBounds(x, y) && y > (headerHeight + 1)) {
            if (y >= controlsTop) {
                scrollbarDrag = true;
                if (x <= thumbX && x >= thumbX - thumbWidth) {
                    dragOffset = thumbX - x;
                } else if (x > leftMargin && x < leftMargin + thumbTrack) {
                    scrollToX(x);
                }
            } else if (priceLocked || (app.drawEnabled && !crosshair)) {
                applyDrag(x, y, true);
                if (crosshair) {
                    panTo(x, y);
                }
            } else {
                if (crosshair) {
                    panTo(x, y);
                } else {
                    // middle band zooms, side bands scroll
                    if (x > width / 4 && x < width / 4 * 3 && y > headerBottom && y < controlsTop - 10 && y == pointerY) {
                        dragVertical = true;
                        if (y < height / 2) {
                            moveView(0, -(1 + (dragSpeed++)));
                        } else {
                            moveView(0, 1 + (dragSpeed++));
                        }
                    } else if (x < width / 4 || x > width / 4 * 3) {
                        dragHorizontal = true;
                        if (x < width / 2) {
                            moveView(1 + (dragSpeed++), 0);
                        } else {
                            moveView(-(1 + (dragSpeed++)), 0);
                        }
                    }
                }
            }
        } else {
            overflow = true;
        }

        repaint();
    }

    /**
     * A thumb drag adds dragOffset so the thumb keeps its grip point. A drawing is extended only
     * while one is active and drawing is allowed; otherwise only the crosshair follows.
     */
    protected final void pointerDragged(int x, int y) {
        if (!inBounds(x, y) || pointerHeld) {
            if (scrollbarDrag) {
                scrollToX(x + dragOffset);
            } else if (!priceLocked && !app.drawEnabled || !drawingActive) {
                if (crosshair) {
                    panTo(x, y);
                }
            } else {
                applyDrag(x, y, false);
                if (crosshair) {
                    panTo(x, y);
                }
            }
        }
        pointerX = x;
        pointerY = y;
        repaint();
    }

    /**
     * Releasing during an active drawing commits the mark, since applyDrag with enter set and
     * drawingActive true stores it. All drag, scrollbar and repeat state is then reset.
     */
    protected final void pointerReleased(int x, int y) {
        idleTicks = 0;
        if (!inBounds(x, y) || pointerHeld) {
            if ((priceLocked || app.drawEnabled)) {
                if (drawingActive) {
                    renderValid = false;
                    applyDrag(x, y, true);
                }
            }
        }
        pointerX = x;
        pointerY = y;
        dragSpeed = 0;
        pointerHeld = false;
        overflow = false;
        scrollbarDrag = false;

        dragVertical = false;
        dragHorizontal = false;
        dragOffset = -1;

        repaint();
    }

    /**
     * True only for points strictly inside the open panel.
     */
    private boolean inBounds(int x, int y) {
        if (panelOpen && x > panelX && x < panelX + panelWidth && y > panelY && y < panelY + panelHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows or hides the header bar and relayouts. When shown, the selection leaves entry 11, the
     * hide entry, so the bar does not open on it.
     */
    private void toggleHeader() {
        if (headerHeight != 0) {
            headerHeight = 0;
        } else {
            headerHeight = lineHeight;
        }
        boolean isVisible = false;
        recalculate();
        if (headerHeight > 0) {
            isVisible = true;
            if (menuIndex == 11) {
                menuIndex = 0;
            }
        }
        statusText = new StringBuffer().append(jchart.menuLabel).append("a ").append(jchart.visibleLabel).append(isVisible)
                .toString();
    }

    /**
     * Moves the panel selection with wrap-around; dy moves rows and dx moves columns in the
     * opposite sign, matching left giving a positive dx. On select it clears per row or the whole
     * grid, depending on the panel, then toggles the chosen cell.
     */
    private void navigate(int dx, int dy, boolean select, boolean move) {
        if (move) {
            selectedRow += dy;
            selectedCol -= dx;
            if (selectedRow < 0) {
                selectedRow = panelRows - 1;
            } else if (selectedRow > panelRows - 1) {
                selectedRow = 0;
            }
            if (selectedCol < 0) {
                selectedCol = panelCols - 1;
            } else if (selectedCol > panelCols - 1) {
                selectedCol = 0;
            }
        }
        if (select) {
            if (clearRowOnMove) {
                for (int i = 0; i < panelCols; i++) {
                    panelGrid[selectedRow][i] = false;
                }
            }
            if (notifyOnSelect) {
                for (int i = 0; i < panelRows; i++) {
                    for (int j = 0; j < panelCols; j++) {
                        panelGrid[i][j] = false;
                    }
                }
            }
            panelGrid[selectedRow][selectedCol] = !panelGrid[selectedRow][selectedCol];
            // In the font picker the choice is applied at once and the app is not notified.
            if (gridOn) {
                applyFontStyle();
                return;
            }
            if (panelNotify) {
                app.colorSelected(selectedRow, selectedCol);
            }
        }
    }

    /**
     * Stores the chosen column as the option for that font row, rebuilds the font and relayouts,
     * since line heights depend on it.
     */
    private void applyFontStyle() {
        fontStyle[selectedRow] = selectedCol;
        font = ChartUtil.fontForStyle(fontStyle);
        recalculate();
    }

    /**
     * Only when the downloader reports ready: clears the background load flag, sets retry and
     * resets its tick counter. paint shows the loading icon while retry is set.
     */
    private void requestRefresh() {
        if (data.ready) {
            app.backgroundLoad = false;
            statusText = new StringBuffer().append(jchart.refreshLabel).append(jchart.requestedLabel).toString();
            data.retry = true;
            data.tick = 0;
        }
    }

    /**
     * Centres the cursor and, while drawing is locked, moves the live mark's end point to it.
     */
    final void centerCursor() {
        cursorX = width / 2;
        cursorY = height / 2;
        if (priceLocked) {
            applyDrag(cursorX, cursorY, false);
        }
    }

    /**
     * A selected value is a flat cell index, row * columns + column, so with 8 columns 19 selects
     * row 2, column 3. A negative value keeps the previous cell, or starts from the grid centre
     * when no row is selected.
     */
    final void showPalette(boolean save, int selected) {
        if (selected >= 0) {
            selectedRow = selected / jchart.colorGrid[0].length;
            selectedCol = selected % jchart.colorGrid[0].length;
        } else if (selectedRow < 0) {
            // start from the centre of the grid
            selectedRow = jchart.colorGrid.length / 2;
            selectedCol = jchart.colorGrid[0].length / 2;
        }

        panelNotify = save;
        openPanel(panelNotify, jchart.colorGrid[0].length, jchart.colorGrid.length, 107, 97, false, true, null,
                jchart.colorGrid, null);
        if (gridOn) {
            panelGrid[0][0] = true;
        }
        repaint();
    }

    /**
     * Opens the font picker and marks the current choice in each row.
     */
    final void showPicker(boolean notify) {
        gridOn = notify;
        openPanel(gridOn, jchart.fontOptions[0].length, jchart.fontOptions.length, 130, 60, true, false,
                jchart.fontOptions, null, null);
        if (gridOn) {
            for (int i = 0; i < panelRows; i++) {
                panelGrid[i][fontStyle[i]] = true;
            }
        }
        repaint();
    }

    /**
     * Opens or closes the pop-up grid with idx columns and mi rows, anchored to the bottom-right
     * corner and shrunk to the screen if it is larger. The soft commands change with the panel
     * state and the price lock; closing drops every panel array.
     */
    private void openPanel(boolean enter, int idx, int mi, int w, int h, boolean inside, boolean panel, String[][] label,
            int[][] values, Image[][] images) {
        panelOpen = enter;
        if (panelOpen) {
            panelLabels = label;
            panelValues = values;
            panelImages = images;

            if (priceLocked) {
                app.setCommands(app.cmdDone, app.cmdCancel);
            } else {
                app.setCommands(app.cmdEmpty, app.cmdMenu);
            }

            app.setCommandGroup(app.cmdScreen, app.cmdEmpty, app.cmdBack);
            clearRowOnMove = inside;
            notifyOnSelect = panel;
            panelWidth = w;
            panelHeight = h;
            panelY = (height - panelHeight);
            panelX = (width - panelWidth);
            if (panelX < 0) {
                panelX = 0;
                panelWidth = width;
            }
            if (panelY < 0) {
                panelY = 0;
                panelHeight = height;
            }

            hoverLabel = null;
            panelRows = mi;
            panelCols = idx;

            panelGrid = new boolean[panelRows][panelCols];
        } else {
            panelGrid = null;
            panelLabels = null;
            panelValues = null;
            panelImages = null;
            app.setCommands(app.cmdEmpty, app.cmdBack);

            if (priceLocked) {
                app.setCommandGroup(app.cmdScreen, app.cmdDone, app.cmdCancel);
            } else {
                app.setCommandGroup(app.cmdScreen, app.cmdEmpty, app.cmdMenu);
            }
        }
    }

    /**
     * infoLines layout: 0 groupName and itemName, 1 chartId, 2 date, 3 crosshair offset, 4 time,
     * 5 close, 6 change, 7 open, 8 high, 9 low and 10 volume. infoVisible and infoEnabled use the
     * same indices.
     */
    private void updateInfoLabels() {
        String offset = "";
        String change = "";
        if (crosshair) {
            // The bar under the crosshair comes from its x; with x 102, left pad 2, spacing 4 and
            // firstVisible 240 it is 100 / 4 + 240 = 265. Without the crosshair the newest bar is
            // used.
            selectedIndex = (dragStartX - paddings[PAD_LEFT]) / barSpacing + firstVisible;
        } else {
            selectedIndex = columnCount - 1;
        }

        try {
            if (crosshair) {
                // Past the newest bar the offset is "(+n)" and the newest bar is read; earlier
                // bars show "(-n)", counted back from it.
                if (selectedIndex >= columnCount) {
                    offset = new StringBuffer().append("(+").append(Integer.toString(selectedIndex - columnCount + 1))
                            .append(")").toString();
                    selectedIndex = columnCount - 1;
                } else if (selectedIndex < columnCount - 1) {
                    offset = new StringBuffer().append("(-").append(Integer.toString(columnCount - selectedIndex - 1))
                            .append(")").toString();
                } else {
                    offset = "(0)";
                }
            }

            // The change compares with the previous close, so at index 0 the read throws and the
            // catch leaves infoLines as they were.
            int delta;
            if ((delta = ChartUtil.scaleRatio(data.data[ROW_CLOSE][selectedIndex - 1],
                    data.data[ROW_CLOSE][selectedIndex])) >= 0) {
                change = "+";
                bullish = true;
            } else {
                bullish = false;
            }

            change = new StringBuffer().append(change).append(ChartUtil.formatDecimal(delta, 2, 1)).toString();
            String valueb = "";
            if (!infoVisible[0]) {
                valueb = groupName;
            }
            infoLines[0] = new StringBuffer().append(groupName).append(" ").append(itemName).toString();
            infoLines[1] = new StringBuffer().append(valueb).append(" ").append(chartId).toString();
            infoLines[2] = ChartUtil.formatDate(data.data[0][selectedIndex]);
            infoLines[3] = offset;
            infoLines[4] = ChartUtil.formatTime(data.data[1][selectedIndex]);
            infoLines[5] = (new StringBuffer()).append("c ")
                    .append(ChartUtil.formatDecimal(data.data[ROW_CLOSE][selectedIndex], 3, 0)).toString();
            infoLines[6] = (new StringBuffer()).append(" ").append(change).toString();
            infoLines[7] = (new StringBuffer()).append("o ")
                    .append(ChartUtil.formatDecimal(data.data[ROW_OPEN][selectedIndex], 3, 0)).toString();
            infoLines[8] = (new StringBuffer()).append("h ")
                    .append(ChartUtil.formatDecimal(data.data[ROW_HIGH][selectedIndex], 3, 0)).toString();
            infoLines[9] = (new StringBuffer()).append("l ")
                    .append(ChartUtil.formatDecimal(data.data[ROW_LOW][selectedIndex], 3, 0)).toString();
            infoLines[10] = (new StringBuffer()).append("v ")
                    .append(Integer.toString(data.data[ROW_VOLUME][selectedIndex])).toString();
        } catch (Exception e) {
            System.out.println("C");
        }
    }

    /**
     * Draws the enabled info lines as boxes stacked down from below the title bar, then the values
     * of the enabled indicator rows at the given bar. closeData is laid out as [0] background, [1]
     * up color, [2] down color and [i + 3] for info line i.
     */
    private void drawLegend(Graphics vg, int index, int[] closeData, Font textFont) {
        short entryHeight = (short) (lineHeight - 2);
        short currentY = 0;
        if (showTitleBar) {
            currentY = (short) lineHeight;
        }

        int boxX = width - valueWidth;
        int boxW = valueWidth;
        if (markerMode == 1) {
            boxX = 0;
            boxW = 0;
        }

        try {
            for (int i = 1; i < infoLines.length; i++) {
                if (infoEnabled[i] && (i != 3 || crosshair)) {
                    int k = closeData[i + 3];
                    if (i == 6) {
                        if (!bullish) {
                            k = closeData[2];
                        } else {
                            k = closeData[1];
                        }
                    }
                    ChartUtil.drawLabelBox(vg, 0, infoLines[i], boxX, currentY, width, height, entryHeight, textFont,
                            fontStyle[3], closeData[0], k, colors[COLOR_SEPARATOR], boxW, 3, true, false);
                    currentY += entryHeight;
                }
            }
        } catch (Exception e) {
            System.out.println("C");
        }

        // indicator values
        try {
            if (rowStates[0].size() > 0) {
                for (int i = 0; i < rowStates[0].size(); i++) {
                    int[] trf = (int[]) rowStates[0].elementAt(i);
                    if (trf[SeriesRenderer.enabled] > 0) {
                        int[][] valArr = (int[][]) rowStates[1].elementAt(i);

                        // Rows with a positive value field are drawn inside their own panel, up to
                        // three series per row, and row 0 shows the bar's volume. Other enabled
                        // rows continue the stack under the info boxes.
                        if (trf[SeriesRenderer.value] > 0) {
                            int tY = chartBottom + trf[SeriesRenderer.yOffset] - trf[SeriesRenderer.value];
                            if (i == 0) {
                                ChartUtil.drawLabelBox(vg, data.data[ROW_VOLUME][index], null, boxX, tY, width, height,
                                        entryHeight, textFont, fontStyle[3], colors[COLOR_BACKGROUND],
                                        ChartUtil.lookupTableValue(trf[SeriesRenderer.upColor]), colors[COLOR_SEPARATOR],
                                        boxW, 3, true, false);
                            } else {
                                for (int j = 0; j < 3; j++) {
                                    if ((valArr.length > j) && valArr[j] != null) {
                                        ChartUtil.drawLabelBox(vg, -1, ChartUtil.formatDecimal(valArr[j][index], 2, 2),
                                                boxX, tY + entryHeight * j, width, height, entryHeight, textFont,
                                                fontStyle[3], colors[COLOR_BACKGROUND],
                                                ChartUtil.lookupTableValue(trf[SeriesRenderer.upColor + j]),
                                                colors[COLOR_SEPARATOR], boxW, 0, true, false);
                                    }
                                }
                            }
                        } else {
                            ChartUtil.drawLabelBox(vg, valArr[0][index], null, boxX, currentY, width, height, entryHeight,
                                    textFont, fontStyle[3], colors[COLOR_BACKGROUND],
                                    ChartUtil.lookupTableValue(trf[SeriesRenderer.upColor]), colors[COLOR_SEPARATOR],
                                    boxW, 3, false, false);
                            currentY += entryHeight;
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("C");
        }
    }

    /**
     * Fills a strip h + 1 pixels high and draws the visible info lines left to right, starting at
     * marqueeOffset. With auto scroll on, the first line that would not fit, other than the first
     * drawn, stops the strip and becomes marqueeNext so run can move to it.
     */
    private void drawTopBar(Graphics vg, int[] infoColors, Font textFont, int h) {
        int startY = h + 1;
        vg.setColor(infoColors[0]);
        vg.fillRect(0, 0, width, startY);
        vg.setColor(colors[COLOR_SEPARATOR]);
        vg.drawLine(0, startY, width, startY);
        try {
            int x = 1;
            int s = marqueeOffset;
            wrapped = false;

            for (int i = 0; i < infoLines.length; i++) {
                int labelSize = textFont.stringWidth(new StringBuffer().append(infoLines[s]).append(" ").toString());
                if (x + labelSize >= width && i != 0 && autoScroll) {
                    marqueeNext = s;
                    wrapped = true;
                    return;
                }
                if (infoVisible[s]) {
                    // The change line is framed in the up or down color according to bullish;
                    // other lines take their color from infoColors[s + 3].
                    if (s == 6) {
                        int changeColor = infoColors[1];
                        if (!bullish) {
                            changeColor = infoColors[2];
                        }
                        vg.setColor(changeColor);
                        vg.drawRect(x - 2, 0, labelSize, startY);
                    } else {
                        vg.setColor(infoColors[s + 3]);
                    }
                    vg.drawString(new StringBuffer().append(infoLines[s]).append(" ").toString(), x,
                            startY - 1 + fontStyle[3], Graphics.BOTTOM | Graphics.LEFT);
                    x += labelSize;
                }
                boolean contentEnable = false;
                while (!contentEnable) {
                    if (s < infoLines.length - 1) {
                        s++;
                    } else {
                        // Reaching the last line without wrapLabels ends the pass, sets the next
                        // start back to 0 and marks the strip wrapped even when every line fit.
                        if (!wrapLabels) {
                            marqueeNext = 0;
                            i = infoLines.length;
                            wrapped = true;
                            break;
                        }
                        s = 0;
                    }
                    if (infoVisible[s]) {
                        contentEnable = true;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("C");
        }
    }

    /**
     * Converts the mark's bar positions to x and its prices to y and draws it by type. History
     * marks are drawn with enter false and always appear. The live mark, drawn with enter true,
     * appears only while drawingActive and also gets a cross at its end point and the cursor icon
     * at the left edge.
     */
    private void drawMark(Graphics vg, int baseline, int[] rt, String label, boolean enter) {
        int valueAlen = ChartUtil.computeValueFromPercent(paddings[PAD_LEFT], barSpacing, firstVisible, rt[0]);
        int valueA = ChartUtil.computeValueFromPercent(paddings[PAD_LEFT], barSpacing, firstVisible, rt[2]);

        int valueB = baseline - ChartUtil.scaledDelta(rt[1], minValue, yScale);
        int valueBlen = baseline - ChartUtil.scaledDelta(rt[3], minValue, yScale);

        int ex = valueA;
        int ey = valueBlen;

        if ((!enter) || drawingActive) {
            int strokeWidth = rt[IDX_WIDTH];
            boolean fill = false;

            if (rt[IDX_TYPE] == TYPE_RECT_FILL || rt[IDX_TYPE] == TYPE_ELLIPSE_FILL) {
                fill = true;
            } else if (rt[IDX_TYPE] == TYPE_HORIZONTAL) {
                // extend to the screen edge in the drag direction
                if (rt[IDX_FILL] > 0) {
                    // A horizontal line with a positive fill slot is extended to the screen edge
                    // in the direction of the drag.
                    if (valueA >= valueAlen) {
                        valueA = width;
                    } else {
                        valueA = 1;
                    }
                }
            }

            if (rt[IDX_TYPE] == TYPE_LINE || rt[IDX_TYPE] == TYPE_HORIZONTAL) {
                if (rt[IDX_TYPE] == TYPE_HORIZONTAL) {
                    valueB = valueBlen;
                }
                vg = ChartUtil.drawStyledLine(vg, valueAlen, valueB, valueA, valueBlen, strokeWidth, rt[IDX_COLOR], true,
                        false, rt[IDX_FILL], width, height);
            } else if (rt[IDX_TYPE] == TYPE_RECT || rt[IDX_TYPE] == TYPE_RECT_FILL) {
                vg = ChartUtil.drawFilledRect(vg, valueAlen, valueB, valueA, valueBlen, strokeWidth, rt[IDX_COLOR], fill);
            } else if (rt[IDX_TYPE] == TYPE_ELLIPSE || rt[IDX_TYPE] == TYPE_ELLIPSE_FILL) {
                vg = ChartUtil.drawOval(vg, valueAlen, valueB, valueA, valueBlen, strokeWidth, rt[IDX_COLOR], fill, false);
            } else if (rt[IDX_TYPE] == TYPE_TEXT) {
                vg = ChartUtil.drawTextWithBackground(vg, valueA, valueBlen, label, font, rt[IDX_COLOR], rt[IDX_FILL]);
            } else if (rt[IDX_TYPE] == TYPE_ARROW) {
                // The arrow grows with the drag, centred on the start; with spacing 4 and a drag
                // of 10 by 6 pixels, len is 3 + 4 + 10 * 2 = 27.
                int len = 3 + barSpacing + (Math.max(Math.abs(valueA - valueAlen), Math.abs(valueBlen - valueB)) * 2);
                vg = ChartUtil.drawArrow(vg, rt[IDX_FILL], len, len, valueAlen - (len / 2), valueB - (len / 2),
                        rt[IDX_COLOR]);
            } else if (rt[IDX_TYPE] == TYPE_RETRACEMENT) {
                vg = ChartUtil.drawRetracement(vg, valueAlen, valueB, valueA, valueBlen, rt[1], rt[3], strokeWidth, rt[IDX_COLOR],
                        rt[IDX_FILL], width, chartBottom);
            } else if (rt[IDX_TYPE] == TYPE_FAN) {
                vg = ChartUtil.drawFan(vg, valueAlen, valueB, valueA, valueBlen, strokeWidth, rt[IDX_COLOR], rt[IDX_FILL],
                        width, height);
            } else if (rt[IDX_TYPE] == TYPE_ARCS) {
                vg = ChartUtil.drawCircleArcs(vg, valueAlen, valueB, valueA, valueBlen, strokeWidth, rt[IDX_COLOR]);
            } else if (rt[IDX_TYPE] == TYPE_TIME_ZONES || rt[IDX_TYPE] == TYPE_INTERVALS) {
                vg = ChartUtil.drawTimeZones(vg, valueAlen, valueB, valueA, valueBlen, strokeWidth, rt[IDX_COLOR],
                        rt[IDX_FILL], barSpacing, volumeLeft, (rt[IDX_TYPE] == TYPE_INTERVALS), width, height);
            } else if (rt[IDX_TYPE] == TYPE_GRID) {
                vg = ChartUtil.drawGridLines(vg, valueAlen, valueB, valueA, valueBlen, strokeWidth, rt[IDX_COLOR],
                        rt[IDX_FILL], width, height);
            }
        }
        if (enter) {
            int c = colors[COLOR_FOREGROUND];
            if (drawingActive) {
                c = colors[COLOR_GRID];
            }

            Graphics vgi = ChartUtil.drawCrossMark(vg, ex, ey, c);
            vgi.drawImage(cursorImage, 0, headerBottom + 1 + cursorOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void paint(Graphics t) {
        cursorOffset = 0;
        paintCount++;

        // Keeps the selected indicator row in range after rows are removed.
        if (headerHeight > 0 && selectedRowIndex > rowStates[0].size() - 1) {
            selectedRowIndex = 0;
        }

        if (debugInfo) {
            statusText = new StringBuffer().append("Mu ").append(jchart.memoryUsed()).append(" Mf ")
                    .append(Long.toString(Runtime.getRuntime().freeMemory() / 1000L)).append(" Tit. ")
                    .append(Integer.toString(app.titleLists[0].size() - 1)).toString();
        }

        if (data.data.length > 0) {
            int barLeft = paddings[PAD_LEFT];
            int dstclose = -1;
            int offsetx = 0;
            // Bars wider than 2 pixels leave a 1-pixel gap, and candlewidth is half the rest;
            // spacing 7 gives a gap of 1 and a candlewidth of 3.
            if (barSpacing > 2) {
                offsetx = 1;
            }
            int candlewidth = (barSpacing - offsetx) / 2;
            if (candlewidth < 1) {
                candlewidth = 1;
            }

            int prevMonth = 0;
            int prevYear = 0;
            int prevDay = 0;
            int baseline = this.baseline;

            try {
                // Redraws the buffer only when it has been invalidated, so scrolling the crosshair
                // or the status text reuses the last image.
                if (!renderValid) {
                    buffer = Image.createImage(width, height);
                    Graphics vg = buffer.getGraphics();
                    vg.setColor(colors[COLOR_BACKGROUND]);
                    vg.fillRect(0, 0, width, height);
                    vg.setStrokeStyle(Graphics.SOLID);
                    vg.setFont(font);

                    // Marks are drawn oldest first so newer ones lie on top, and all of them
                    // before the grid and bars, which paint over them.
                    if (history[0].size() > 0) {
                        for (int i = history[0].size() - 1; i >= 0; i--) {
                            drawMark(vg, this.baseline, (int[]) history[0].elementAt(i), (String) history[1].elementAt(i),
                                    false);
                        }
                    }
                    vg.setFont(font);
                    if (showScale) {
                        vg.setStrokeStyle(Graphics.DOTTED);
                        // Walks down from the top grid value by gridSteps[1], stopping below
                        // chartBottom or at zero. Labels are anchored at the right edge.
                        int gridValue = gridSteps[0];
                        while (gridValue > 0) {
                            int gridY = this.baseline - ChartUtil.scaledDelta(gridValue, minValue, yScale);
                            if (gridY > chartBottom) {
                                break;
                            }
                            if (gridY > headerBottom) {
                                vg.setColor(colors[COLOR_GRID]);
                                vg.drawLine(paddings[PAD_LEFT], gridY, labelRight - 2, gridY);
                                vg.setColor(colors[COLOR_FOREGROUND]);
                                vg.drawString(ChartUtil.formatCompact(gridValue), width, gridY,
                                        Graphics.BASELINE | Graphics.RIGHT);
                            }
                            gridValue -= gridSteps[1];
                        }
                    }
                    vg.setStrokeStyle(Graphics.SOLID);
                    // Packs the layout for SeriesRenderer.drawSeries in a fixed order, so adding
                    // or moving an entry must match what drawSeries reads.
                    int[] inc = {firstVisible, lastVisible, this.baseline, paddings[PAD_LEFT], barSpacing, columnCount,
                            width, chartBottom, candlewidth, spacingBase, colors[COLOR_SEPARATOR]};

                    int group = 0;
                    int[][] mappedTrendColors = null;
                    // Trend groups are recomputed only when flagged, not on every buffer redraw.
                    if (overlayOn && needsRebuild && rowStates[0].size() > 0) {
                        rowGroups = SeriesRenderer.computeTrend(data.data, rowStates, overlayAlt);
                        needsRebuild = false;
                    }
                    if (overlayOn) {
                        // Row 0 holds the three base trend colors, and rows 1 and 2 are darker
                        // shades with factors 50 and 92; up bars use row 0 and down bars row 2.
                        mappedTrendColors = new int[3][3];
                        for (int i = 0; i < 3; i++) {
                            mappedTrendColors[0][i] = colors[COLOR_PANEL_BASE + i];
                            mappedTrendColors[1][i] = ChartUtil.darkenColor(vg, mappedTrendColors[0][i], 50);
                            mappedTrendColors[2][i] = ChartUtil.darkenColor(vg, mappedTrendColors[0][i], 92);
                        }
                    }

                    int monthLabelDrawn = 0;
                    int year = 0;
                    for (int i = firstVisible; i < lastVisible; i++) {
                        // Passes i * 100 + 50, so positions are given in hundredths of a bar and
                        // this is the middle of bar i.
                        int barCenter = ChartUtil.computeValueFromPercent(paddings[PAD_LEFT], barSpacing, firstVisible,
                                i * 100 + 50);
                        barLeft = barCenter - candlewidth;

                        if (showMonths) {
                            // dates are stored as yyyymmdd
                            int year_month = data.data[0][i] / 100;
                            year = year_month / 100;
                            int month = year_month - year * 100;
                            int date = data.data[0][i] - year_month * 100;

                            boolean dayChange = false;
                            boolean monthChange = false;
                            boolean yearChange = false;
                            // Month boundaries are drawn when labelInterval is above 0, day
                            // boundaries otherwise when it is above 2, and year boundaries always;
                            // the first visible bar never draws one because the previous values
                            // start at 0.
                            if (labelInterval > 0 && month != prevMonth && prevMonth > 0) {
                                monthChange = true;
                            } else if (labelInterval > 2 && date != prevDay && prevDay > 0) {
                                dayChange = true;
                            }
                            if (year != prevYear && prevYear > 0) {
                                yearChange = true;
                            }

                            if (monthChange || dayChange || yearChange) {
                                vg.setStrokeStyle(Graphics.DOTTED);
                                vg.setColor(colors[COLOR_GRID]);
                                vg.drawLine(barLeft, headerBottom, barLeft, controlsTop);
                                // Month letters need bars wider than 2 pixels with labels enabled,
                                // or wider than 13 pixels.
                                if (monthChange && (barSpacing > 2 && labelInterval > 0 || barSpacing > 13)) {
                                    vg.setColor(colors[COLOR_SYMBOL]);
                                    vg.drawChar(jchart.monthLetters.charAt(month), barLeft, chartBottom - 1,
                                            Graphics.BASELINE | Graphics.LEFT);
                                } else if (dayChange && barSpacing > 1) {
                                    vg.setColor(colors[COLOR_SMALL]);
                                    vg.drawString(Integer.toString(date), barLeft + 1, chartBottom - 1,
                                            Graphics.BASELINE | Graphics.LEFT);
                                }

                                if (yearChange && (barSpacing > 1 || labelInterval > 0)) {
                                    monthLabelDrawn = 1;
                                    int viscx = barLeft + 1;
                                    // Keeps the year clear of the cursor icon that the live mark
                                    // draws at the left edge while drawing is locked.
                                    if (priceLocked && viscx < 12) {
                                        viscx = 14;
                                    }
                                    vg.setColor(colors[COLOR_YEAR]);
                                    // Two-digit year.
                                    vg.drawString(Integer.toString(year).substring(2, 4), viscx, headerBottom + lineHeight,
                                            Graphics.BOTTOM | Graphics.LEFT);
                                }
                                vg.setStrokeStyle(Graphics.SOLID);
                            }

                            prevYear = year;
                            prevDay = date;
                            prevMonth = month;
                        }
                        // Pixel heights above the baseline for each price of this bar.
                        int highY = ChartUtil.scaledDelta(data.data[ROW_HIGH][i], minValue, yScale);
                        int lowY = ChartUtil.scaledDelta(data.data[ROW_LOW][i], minValue, yScale);
                        int openY = ChartUtil.scaledDelta(data.data[ROW_OPEN][i], minValue, yScale);
                        int closeY = ChartUtil.scaledDelta(data.data[ROW_CLOSE][i], minValue, yScale);
                        boolean up = false;
                        if (data.data[ROW_CLOSE][i] >= data.data[ROW_OPEN][i]) {
                            up = true;
                        }

                        try {
                            // A missing group entry is caught per bar, so that bar keeps the
                            // previous bar's group.
                            if (overlayOn) {
                                group = rowGroups[i] + 1;
                            }
                        } catch (Exception e2) {
                            System.out.println("&s1");
                        }

                        if (chartMode == 0) {
                            if (!overlayOn) {
                                vg.setColor(colors[COLOR_FLAT]);
                            } else if (up) {
                                vg.setColor(mappedTrendColors[0][group]);
                            } else {
                                vg.setColor(mappedTrendColors[2][group]);
                            }
                            // dstclose starts at -1, so the first visible bar links from the
                            // previous bar's close, or from its own close at index 0; afterwards
                            // each segment joins consecutive closes.
                            if (dstclose < 0) {
                                if (i > 0) {
                                    dstclose = ChartUtil.scaledDelta(data.data[ROW_CLOSE][i - 1], minValue, yScale);
                                } else {
                                    dstclose = closeY;
                                }
                            }
                            vg.drawLine(barCenter - barSpacing, baseline - dstclose, barCenter, baseline - closeY);
                        }

                        if (chartMode == 1) {
                            int bar_down = colors[COLOR_DOWN];
                            int bar_up = colors[COLOR_UP];
                            int bar_equal = colors[COLOR_NEUTRAL];
                            if (overlayOn) {
                                if (up) {
                                    bar_equal = mappedTrendColors[0][group];
                                } else {
                                    bar_equal = mappedTrendColors[2][group];
                                }
                                bar_up = bar_equal;
                                bar_down = bar_equal;
                            }
                            // Bars are colored by the change from the previous close; with the
                            // overlay on, all three colors become the trend color.
                            if (i > 0) {
                                if (data.data[ROW_CLOSE][i] > data.data[ROW_CLOSE][i - 1]) {
                                    vg.setColor(bar_up);
                                } else if (data.data[ROW_CLOSE][i] < data.data[ROW_CLOSE][i - 1]) {
                                    vg.setColor(bar_down);
                                } else {
                                    vg.setColor(bar_equal);
                                }
                            } else {
                                vg.setColor(bar_equal);
                            }
                            // Bars wider than 2 pixels are filled rectangles from high to low;
                            // narrower ones are single lines.
                            if (barSpacing > 2) {
                                vg.fillRect(barCenter - candlewidth, baseline - highY, candlewidth * 2, highY - lowY);
                            } else {
                                vg.drawLine(barCenter, baseline - highY, barCenter, baseline - lowY);
                            }
                        } else if (chartMode == 2) {
                            // The body spans open to close and is at least 1 pixel high; an up
                            // body starts at the close's y and a down body at the open's y.
                            int height = Math.abs(openY - closeY);
                            if (height < 1) {
                                height = 1;
                            }
                            int bar_line = colors[COLOR_BAR_EDGE];
                            int bar_body;
                            if (overlayOn) {
                                if (up) {
                                    bar_body = mappedTrendColors[0][group];
                                } else {
                                    bar_body = mappedTrendColors[2][group];
                                }
                                // On thin bars or short bodies the outline takes the body color so
                                // it does not hide the body.
                                if (barSpacing >= 4 && height >= 3) {
                                    bar_line = mappedTrendColors[2][group];
                                } else {
                                    bar_line = bar_body;
                                }
                            } else if (up) {
                                bar_body = colors[COLOR_BAR_UP];
                            } else {
                                bar_body = colors[COLOR_BAR_DOWN];
                                if (barSpacing < 4 || height < 3) {
                                    bar_line = bar_body;
                                }
                            }
                            if (up) {
                                vg.setColor(bar_line);
                                vg.drawLine(barCenter, baseline - highY, barCenter, baseline - lowY);
                                vg.setColor(bar_body);
                                vg.fillRect(barLeft, baseline - closeY, barSpacing - offsetx, height);
                                vg.setColor(bar_line);
                                vg.drawRect(barLeft, baseline - closeY, barSpacing - 1 - offsetx, height);
                            } else {
                                vg.setColor(bar_line);
                                vg.drawLine(barCenter, baseline - highY, barCenter, baseline - lowY);
                                vg.setColor(bar_body);
                                vg.fillRect(barLeft, baseline - openY, barSpacing - offsetx, height);
                                vg.setColor(bar_line);
                                vg.drawRect(barLeft, baseline - openY, barSpacing - 1 - offsetx, height);
                            }
                        }
                        if (chartMode == 3) {
                            if (!overlayOn) {
                                vg.setColor(colors[COLOR_DOJI]);
                            } else if (up) {
                                vg.setColor(mappedTrendColors[0][group]);
                            } else {
                                vg.setColor(mappedTrendColors[2][group]);
                            }
                            vg.drawLine(barCenter, baseline - highY, barCenter, baseline - lowY);
                            vg.drawLine(barCenter - candlewidth, baseline - openY, barCenter, baseline - openY);
                            vg.drawLine(barCenter, baseline - closeY, barCenter + candlewidth, baseline - closeY);
                        }
                        dstclose = closeY;
                    }

                    long now = System.currentTimeMillis();
                    if (rowStates[0].size() > 0) {
                        vg = SeriesRenderer.drawSeries(vg, data.data, rowStates, inc);
                    }
                    System.out.println(new StringBuffer().append(renderValid).append("VIS-IND ")
                            .append(System.currentTimeMillis() - now).toString());

                    // Dotted ticks run from just right of the newest visible bar to volumeLeft,
                    // spaced one bar apart, or five bars apart when bars are under 3 pixels.
                    if (showMinorTicks) {
                        int headtick = barSpacing;
                        if (barSpacing < 3) {
                            headtick = 5 * barSpacing;
                        }
                        int scx = barLeft + barSpacing + headtick;
                        if (scx < volumeLeft) {
                            vg.setStrokeStyle(Graphics.DOTTED);
                            vg.setColor(colors[COLOR_GRID]);
                            for (int wodx = scx; wodx < volumeLeft; wodx += headtick) {
                                vg.drawLine(wodx, headerBottom, wodx, controlsTop);
                            }
                            vg.setStrokeStyle(Graphics.SOLID);
                        }
                    }

                    // When no year boundary was labelled, the last bar's year is drawn at the left
                    // instead.
                    if (showMonths && monthLabelDrawn == 0) {
                        vg.setColor(colors[COLOR_YEAR]);
                        vg.drawString(Integer.toString(year).substring(2, 4), 15, headerBottom + lineHeight,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                    // An immutable copy of the finished buffer replaces it, and renderValid is set
                    // only here, so a failure earlier in the rebuild leads to another attempt on
                    // the next paint.
                    buffer = Image.createImage(buffer);
                    renderValid = true;
                    needsRebuild = false;
                }
            } catch (Exception e) {
                System.out.println("im");
            }

            try {
                t.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                t.setFont(font);
                // The live mark is drawn over the buffer when the price lock is on, or while a
                // touch is held without the crosshair.
                if (priceLocked || pointerHeld && !crosshair) {
                    drawMark(t, this.baseline, currentRow, historyLabel, true);
                }

                if (markerMode > 0) {
                    drawLegend(t, selectedIndex, app.infoColors, font);
                }

                if (crosshair) {
                    int value = 0;
                    int precision = 3;
                    boolean inPanel = false;
                    // In the chart area the crosshair shows the price at its y; below it, the
                    // first indicator panel whose bottom lies below the crosshair supplies its own
                    // scale.
                    if (dragStartY <= chartBottom) {
                        value = ChartUtil.scaledPosition(this.baseline, dragStartY, minValue, yScale);
                    } else if (rowStates[0].size() > 0) {
                        // value inside one of the indicator panels below the chart
                        for (int i = 0; i < rowStates[0].size(); i++) {
                            int[] currentIndex = (int[]) rowStates[0].elementAt(i);
                            // A panel covers y up to chartBottom + its yOffset, and the first
                            // panel ending below the crosshair is the one hit. Values there are
                            // divided by 100, except for MODE_VOLUME rows.
                            int destRow = chartBottom + currentIndex[SeriesRenderer.yOffset];

                            if (dragStartY < destRow) {
                                value = ChartUtil.scaledPosition(destRow - spacingBase, dragStartY,
                                        currentIndex[SeriesRenderer.minValue], currentIndex[SeriesRenderer.scale]);
                                if (currentIndex[SeriesRenderer.kind] != SeriesRenderer.MODE_VOLUME) {
                                    value = (int) ChartUtil.divideRounded(value, 100L);
                                }
                                precision = 0;
                                inPanel = true;
                                break;
                            }
                        }
                    }

                    ChartUtil.drawLabelBox(t, value, null, dragStartX, dragStartY, volumeLeft, height, lineHeight - 2,
                            font, fontStyle[3], colors[COLOR_BACKGROUND], colors[COLOR_FOREGROUND], colors[COLOR_GRID], 0,
                            precision, inPanel, true);
                }

                if (showTitleBar) {
                    drawTopBar(t, app.infoColors, font, headerBottom);
                }

                if (headerHeight != 0) {
                    drawHeaderBar(t);
                }
                if (columnCount > visibleCount) {
                    ChartUtil.drawScrollbar(t, leftMargin, height, thumbTrack, axisGap, thumbX, thumbWidth, dragOffset);
                }
                // The loading icon sits at the left above the controls, or at the right in legend
                // mode 1, where the legend occupies the left.
                if (app.loading || data.retry) {
                    int timeShift = 0;
                    if (markerMode == 1) {
                        timeShift = width - 9;
                    }
                    t.drawImage(jchart.createIcon(5, 9, 3, colors[COLOR_FOREGROUND], PALETTE[colorIndex2], true), timeShift,
                            controlsTop - 9, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception e) {
                System.out.println("loa");
            }
        }

        // The panel and status are drawn even when there is no data, so pickers and messages still
        // appear.
        if (panelOpen) {
            t = ChartUtil.drawTable(this, t, panelCols, panelRows, panelX, panelY, panelWidth, panelHeight, panelLabels,
                    panelValues, hoverLabel, selectedRow, selectedCol, panelGrid, fontStyle, pointerX, pointerY, overflow);
        }

        if (statusText != null) {
            drawStatus(t, statusText);
        }
        // In touch mode a cross marks the virtual cursor that keys move.
        if (touchMode) {
            ChartUtil.drawCrossMark(t, cursorX, cursorY, colors[COLOR_GRID]);
        }
    }

    /**
     * Draws the status text as a button with id -1, 11 pixels from the left just above
     * controlsTop, sized to the text plus 10 pixels.
     */
    private void drawStatus(Graphics vg, String text) {
        Font statusFont = ChartUtil.fontForIndices(0, 1, 0);
        int textWidth = statusFont.stringWidth(text);

        ChartUtil.drawButton(this, null, vg, -1, true, false, keyHeld, 11, controlsTop - lineHeight, textWidth + 10,
                lineHeight, pointerX, pointerY, text, fontStyle[3], 1, statusFont, colors[COLOR_BACKGROUND],
                colors[COLOR_FOREGROUND], -1);
    }
}
