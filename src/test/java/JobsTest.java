/*
 * Runs the app end to end with one test for each job, in name order, against the one MIDlet and
 * server of Harness. Because of that ordering, job16 and job17 run before job18 even though they
 * come after it in the file. Most tests open a title, drive the chart through keys, pointer calls
 * or commands, then check fields, the screen on display, byte counts or rendered pixels. appendBar
 * grows the server data from test to test, so column counts are taken relative to earlier counts
 * where order matters. Tests set the app fields they change back afterwards, because later tests
 * share the same app.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of the app, each through jchart as the app joins its classes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Harness {

	@BeforeClass
	public static void start() throws Exception {
		app();
	}

	@Test
	public void job01StartShowsTheMainMenu() throws Exception {
		shown(app.menu);
		// No chart is loaded yet in the first test, so "Chart" is absent and "Titles" is row 0.
		assertEquals("Titles", app.menu.getString(0));
		assertEquals("Exit", app.menu.getString(app.menu.size() - 1));
	}

	@Test
	public void job02TitlesListAndReLogin() throws Exception {
		titles();
		assertEquals(jchart.titlesHeader, app.titleList.getString(0));
		assertTrue(app.titleList.getString(2).startsWith("Boreal Power|Equity|BRP|2|"));
		// With an empty client id the server answers the titles request with a re-login; the alert
		// closes and the titles stay as they were.
		app.clientId = "";
		select(app.titleList, 0);
		waitFor("the re-login alert", () -> current() instanceof Alert
				&& " Re-login".equals(((Alert) current()).getString()));
		waitFor("the alert to close", () -> current() == app.titleList);
		assertEquals("the titles stay", 4, app.titleList.size());
		app.clientId = "tester";
		select(app.titleList, 2);
		settled();

		// Over the chart the re-login goes to the status line instead of an alert. The byte count
		// is unchanged 3.5 seconds later, so no request was sent again.
		app.clientId = "";
		mainMenu("Chart");
		waitFor("re-login on the chart", () -> " Re-login".equals(chart.statusText));
		long bytes = app.sessionBytes;
		Thread.sleep(3500);
		assertEquals("the chart stays", chart, current());
		assertEquals("no request per alert", bytes, app.sessionBytes);
		app.clientId = "tester";

		titles();
		// A port where nothing listens gives the connection error alert in front of the list.
		app.host = "127.0.0.1:" + freePort();
		select(app.titleList, 0);
		waitFor("the error alert", () -> current() instanceof Alert
				&& jchart.errorText.equals(((Alert) current()).getString()));
		waitFor("the alert to close", () -> current() == app.titleList);
		app.host = "127.0.0.1:" + port;
		titles();
	}

	@Test
	public void job03OpenAChart() throws Exception {
		openTitle(2);
		assertEquals(" Equity Boreal Power", chart.getTitle());
		assertEquals(160, columns());
		assertEquals("c " + ChartUtil.formatDecimal(chart.data.data[ChartCanvas.ROW_CLOSE][159], 3, 0),
				chart.infoLines[5]);
		int[] rgb = render();
		assertTrue("title bar", count(rgb, app.infoColors[0]) > 100);
		assertTrue("rising candles", count(rgb, chart.colors[ChartCanvas.COLOR_BAR_UP]) > 0);
		assertTrue("falling candles", count(rgb, chart.colors[ChartCanvas.COLOR_BAR_DOWN]) > 0);
		int panels = 0;
		// Counts pixels that differ from the background in the rows from chartBottom down to
		// controlsTop, the band where the indicator panels are drawn.
		for (int i = chart.chartBottom * chart.width; i < chart.controlsTop * chart.width; i++) {
			if (rgb[i] != chart.colors[ChartCanvas.COLOR_BACKGROUND]) {
				panels++;
			}
		}
		assertTrue("indicator panels", panels > 100);

		// '7' shows the titles list. Reloading from its row 0 builds a new list object, and after
		// going back the chart has to stay on screen.
		chart.keyPressed('7');
		shown(app.titleList);
		final javax.microedition.lcdui.List shownList = app.titleList;
		select(app.titleList, 0);
		waitFor("the titles again", () -> current() == app.titleList && app.titleList != shownList);
		mainMenu("Chart");
		settled();
		Thread.sleep(1500);
		assertEquals("the chart stays", chart, current());
	}

	@Test
	public void job04CacheLoadsThenFetchesOnlyNewerBars() throws Exception {
		openTitle(3);
		// After one load fills the cache, a new bar is added. Reopening the title must read the
		// cache and fetch only the newer bar, which is under 600 bytes.
		int date = appendBar("CBX");
		long bytes = app.sessionBytes;
		openTitle(3);
		assertTrue(chart.data.hasCache);
		assertEquals(161, columns());
		assertEquals(date, chart.data.data[0][160]);
		assertTrue("only newer bars", app.sessionBytes - bytes < 600);

		// With the memory cache on, the first open finds no copy in memory; the next open reads it
		// from memory and gets the second added bar at column 161.
		app.memoryCache = true;
		openTitle(3);
		assertFalse(chart.data.hasCache);
		date = appendBar("CBX");
		openTitle(3);
		assertTrue("read from memory", chart.data.hasCache);
		assertEquals(date, chart.data.data[0][161]);
		app.memoryCache = false;
	}

	@Test
	public void job05AutoUpdateAndRefresh() throws Exception {
		openTitle(2);
		int n = columns();
		// With maxTicks set to 2, each added bar must show up without a key press. Once auto
		// update is off and maxTicks is back at 60, the '*' key is needed for the refresh.
		chart.data.maxTicks = 2;
		appendBar("BRP");
		waitFor("an automatic update", () -> columns() == n + 1);
		appendBar("BRP");
		waitFor("the next automatic update", () -> columns() == n + 2);

		app.autoUpdate = false;
		chart.data.maxTicks = 60;
		appendBar("BRP");
		waitFor("an idle worker", () -> chart.data.ready);
		chart.keyPressed('*');
		waitFor("the refresh", () -> columns() == n + 3);
		app.autoUpdate = true;
	}

	@Test
	public void job06PreviousNextAndCycle() throws Exception {
		openTitle(1);
		// '5' moves to the next title and '4' to the previous one; the second '4' wraps from row 1
		// to row 3.
		chart.keyPressed('5');
		settled();
		assertEquals(" Equity Boreal Power", chart.getTitle());
		chart.keyPressed('4');
		settled();
		assertEquals(" Equity Alpha Mills", chart.getTitle());
		chart.keyPressed('4');
		settled();
		assertEquals(" Index Cobalt Index", chart.getTitle());

		// From row 3, '5' wraps to row 1. The row 2 title can then only come from the cycle moving
		// on by itself after the 100 ms delay.
		app.cycling = true;
		app.cycleDelay = 100;
		chart.keyPressed('5');
		waitFor("the cycle to the next title", () -> " Equity Boreal Power".equals(chart.getTitle()));
		app.cycling = false;
		settled();

		int index = app.symbolIndex;
		// With viewMode off, the '4' key must not change the title.
		chart.viewMode = false;
		press('4');
		chart.viewMode = true;
		assertEquals("no title change outside view mode", index, app.symbolIndex);

		// an update whose reply is still arriving when the next title opens
		try (ServerSocket slow = new ServerSocket(0)) {
			chart.data.host = "127.0.0.1:" + slow.getLocalPort();
			appendBar("BRP");
			chart.keyPressed('*');
			Socket held = slow.accept();
			Thread old = chart.data.t;
			byte[] reply = relay(held);
			waitFor("the update's reply read", () -> java.util.Arrays.toString(old.getStackTrace()).contains("readUnsigned"));
			chart.keyPressed('5');
			settled();
			int[][] shown = chart.data.data;
			held.getOutputStream().write(reply[reply.length - 1]);
			held.close();
			old.join(10000);
			assertEquals(" Index Cobalt Index", chart.getTitle());
			assertEquals("the old title's late reply is dropped", shown, chart.data.data);
		}
	}

	@Test
	public void job07ScrollAndZoom() throws Exception {
		openTitle(1);
		// Three steps left give offset 3, shown as "-3"; one step right moves the last visible bar
		// by one.
		pressAction(Canvas.LEFT, 3);
		assertEquals(3, chart.scrollOffset);
		assertEquals(jchart.offsetLabel + "-3", chart.statusText);
		int last = chart.lastVisible;
		pressAction(Canvas.RIGHT, 1);
		assertEquals(last + 1, chart.lastVisible);
		pressAction(Canvas.DOWN, 2);
		assertEquals(6, chart.zoomStep);
		assertTrue(chart.statusText.startsWith(jchart.zoomLabel));

		// A tap on the left side at mid height scrolls back, and a tap just under the header in
		// the middle narrows the bars.
		int y = (chart.headerBottom + chart.chartBottom) / 2;
		chart.pointerPressed(2, y);
		chart.pointerReleased(2, y);
		assertTrue("left side tap scrolls back", chart.scrollOffset > 2);
		chart.pointerPressed(chart.width / 2, chart.headerBottom + 2);
		chart.pointerReleased(chart.width / 2, chart.headerBottom + 2);
		assertTrue("upper middle tap narrows bars", chart.zoomStep < 6);

		int offset = chart.scrollOffset;
		// Dragging the scrollbar thumb 40 pixels left must scroll back further.
		chart.pointerPressed(chart.thumbX - 1, chart.controlsTop + 1);
		chart.pointerDragged(chart.thumbX - 41, chart.controlsTop + 1);
		chart.pointerReleased(chart.thumbX, chart.controlsTop + 1);
		assertTrue("dragging the thumb left scrolls back", chart.scrollOffset > offset);
	}

	@Test
	public void job07ScreenAndSoftKeys() throws Exception {
		openTitle(1);
		int height = chart.height;
		// Screen switches to full screen, giving a taller layout. Key -7 goes through
		// handleExtraKey and leaves full screen; pressed again with full screen off, key -6 shows
		// the menu.
		command(app.cmdScreen, chart);
		assertTrue("laid out for full screen", chart.height > height);
		chart.keyPressed(-7);
		assertFalse(app.fullScreen);
		assertEquals(height, chart.height);
		assertEquals(chart, current());
		chart.keyPressed(-6);
		shown(app.menu);
	}

	@Test
	public void job08Crosshair() throws Exception {
		openTitle(1);
		chart.keyPressed('1');
		assertTrue(chart.crosshair);
		// Moving barSpacing times 2 steps left moves the crosshair back by two bars, to columns
		// minus 3, shown as "(-2)".
		pressAction(Canvas.LEFT, chart.barSpacing * 2);
		int i = chart.selectedIndex;
		assertEquals(columns() - 3, i);
		assertEquals("(-2)", chart.infoLines[3]);
		int[][] d = chart.data.data;
		assertEquals(ChartUtil.formatDate(d[0][i]), chart.infoLines[2]);
		assertEquals("o " + ChartUtil.formatDecimal(d[ChartCanvas.ROW_OPEN][i], 3, 0), chart.infoLines[7]);
		assertEquals("h " + ChartUtil.formatDecimal(d[ChartCanvas.ROW_HIGH][i], 3, 0), chart.infoLines[8]);
		assertEquals("l " + ChartUtil.formatDecimal(d[ChartCanvas.ROW_LOW][i], 3, 0), chart.infoLines[9]);
		assertEquals("v " + d[ChartCanvas.ROW_VOLUME][i], chart.infoLines[10]);
		// The change is in hundredths of a percent: closes of 1000 and then 1010 give 100, shown
		// with a sign and a dot that are stripped before parsing. The tolerance allows for
		// rounding.
		int change = 10000 * (d[ChartCanvas.ROW_CLOSE][i] - d[ChartCanvas.ROW_CLOSE][i - 1])
				/ d[ChartCanvas.ROW_CLOSE][i - 1];
		assertEquals(change, Integer.parseInt(chart.infoLines[6].replaceAll("[ +.]", "")), 2 + Math.abs(change) / 10);
		chart.keyPressed('1');
		assertFalse(chart.crosshair);
	}

	@Test
	public void job09ChartTypeSideValuesAutoScroll() throws Exception {
		openTitle(1);
		int[][] images = new int[4][];
		for (int m = 0; m < 4; m++) {
			// Images are stored by chartMode, so four presses of '0' fill all four slots when
			// there are four modes, and each pair must differ.
			images[chart.chartMode] = render();
			chart.keyPressed('0');
		}
		for (int a = 0; a < 4; a++) {
			for (int b = a + 1; b < 4; b++) {
				assertFalse("chart types " + a + " and " + b + " look alike",
						java.util.Arrays.equals(images[a], images[b]));
			}
		}
		// '9' steps the marker mode to 1, then to 2, which reserves a side column for values; FIRE
		// then toggles auto scroll, and a second FIRE sets it back.
		chart.keyPressed('9');
		assertEquals(1, chart.markerMode);
		chart.keyPressed('9');
		assertEquals(2, chart.markerMode);
		assertTrue("side column reserved", chart.valueWidth > 0);
		chart.keyPressed('9');
		boolean scroll = chart.autoScroll;
		fire();
		assertEquals(!scroll, chart.autoScroll);
		fire();
	}

	@Test
	public void job10Indicators() throws Exception {
		openTitle(1);
		chart.keyPressed('#');
		assertTrue(chart.headerHeight > 0);
		int[] volume = (int[]) chart.rowStates[0].elementAt(0);
		int plot = chart.plotHeight;
		pressAction(Canvas.RIGHT, 1);
		assertEquals(jchart.menuLabels[1], chart.statusText);
		// Turning the volume panel off gives its height, the value field, back to the plot area;
		// the second FIRE turns it on again.
		fire();
		assertEquals(0, volume[SeriesRenderer.enabled]);
		assertEquals("panel gone", plot + volume[SeriesRenderer.value], chart.plotHeight);
		fire();

		pressAction(Canvas.RIGHT, 1);
		pressAction(Canvas.UP, 1);
		fire();
		assertEquals(1, volume[SeriesRenderer.startIndex]);
		pressAction(Canvas.RIGHT, 4);
		pressAction(Canvas.UP, 1);
		// Four steps right reach Panel height; one step up makes it 26 and takes one pixel from
		// the plot. The next entry, Preset, restores the row up to yOffset.
		assertEquals(26, volume[SeriesRenderer.value]);
		assertEquals(plot - 1, chart.plotHeight);
		pressAction(Canvas.RIGHT, 1);
		fire();
		assertArrayEquals(java.util.Arrays.copyOf(SeriesRenderer.presets[0], SeriesRenderer.yOffset),
				java.util.Arrays.copyOf((int[]) chart.rowStates[0].elementAt(0), SeriesRenderer.yOffset));

		// Seven steps left return to the Indicator entry, and one step up selects row 1. One step
		// left from entry 0 wraps to Hide header, which hides the header.
		pressAction(Canvas.LEFT, 7);
		pressAction(Canvas.UP, 1);
		assertEquals(1, chart.selectedRowIndex);
		pressAction(Canvas.LEFT, 1);
		fire();
		assertEquals(0, chart.headerHeight);
		chart.selectedRowIndex = 0;

		int[] average = (int[]) chart.rowStates[0].elementAt(SeriesRenderer.MODE_AVERAGE);
		chart.renderValid = false;
		// The pixel at the left edge of the baseline row must not have the average line's colour.
		assertNotEquals("no line from the left edge", ChartUtil.lookupTableValue(average[SeriesRenderer.upColor]),
				render()[chart.baseline * chart.getWidth()]);
		int[] volumes = chart.data.data[ChartCanvas.ROW_VOLUME].clone();
		// With every volume at 500 the recalculated volume scale must be 1. The volumes are then
		// put back and the chart recalculated again.
		java.util.Arrays.fill(chart.data.data[ChartCanvas.ROW_VOLUME], 500);
		chart.recalculate();
		System.arraycopy(volumes, 0, chart.data.data[ChartCanvas.ROW_VOLUME], 0, volumes.length);
		assertEquals("volumes under 1000", 1, ((int[]) chart.rowStates[0].elementAt(0))[SeriesRenderer.scale]);
		chart.recalculate();
	}

	@Test
	public void job11IndicatorColours() throws Exception {
		openTitle(1);
		chart.keyPressed('#');
		// Nine steps right reach Colour 2, which opens the palette; one step right and FIRE pick
		// the next colour. The pick is stored in downColor as a palette index, one above the
		// preset's.
		pressAction(Canvas.RIGHT, 9);
		assertEquals(jchart.menuLabels[9], chart.statusText);
		fire();
		assertTrue(chart.panelOpen);
		pressAction(Canvas.RIGHT, 1);
		fire();
		assertFalse(chart.panelOpen);
		int[] row = (int[]) chart.rowStates[0].elementAt(0);
		assertEquals(chart.selectedRow * 8 + chart.selectedCol, row[SeriesRenderer.downColor]);
		assertEquals(SeriesRenderer.presets[0][SeriesRenderer.downColor] + 1, row[SeriesRenderer.downColor]);
		chart.keyPressed('#');
	}

	@Test
	public void job12TrendOverlay() throws Exception {
		openTitle(1);
		// From entry 0, one step up selects row 1 and five steps right reach Trend vote, which
		// FIRE makes visible.
		headerEntry(0);
		pressAction(Canvas.UP, 1);
		pressAction(Canvas.RIGHT, 5);
		fire();
		assertEquals(1, ((int[]) chart.rowStates[0].elementAt(1))[SeriesRenderer.visible]);
		chart.keyPressed('#');
		int[] plain = render();
		// '2' steps the overlay through on with the alternate style, on without it, then off.
		// While it is on, the bars take trend colours and the votes in rowGroups are not all zero.
		chart.keyPressed('2');
		assertTrue(chart.overlayOn && chart.overlayAlt);
		int[] trend = render();
		assertFalse("bars coloured by trend", java.util.Arrays.equals(plain, trend));
		int votes = 0;
		for (int i = 0; i < chart.rowGroups.length; i++) {
			votes += Math.abs(chart.rowGroups[i]);
		}
		assertTrue(votes > 0);
		chart.keyPressed('2');
		assertTrue(chart.overlayOn && !chart.overlayAlt);
		chart.keyPressed('2');
		assertFalse(chart.overlayOn);
	}

	@Test
	public void job13DrawingWithTheToolsAndKeys() throws Exception {
		openTitle(1);
		mainMenu("Tools");
		shown(app.toolList);
		// Choosing the text tool opens the label box, and OK there sets the label for the next
		// mark.
		select(app.toolList, ChartCanvas.TYPE_TEXT);
		shown(app.labelBox);
		app.labelBox.setString("Peak");
		command(app.cmdOk, app.labelBox);
		shown(chart);
		assertEquals(ChartCanvas.TYPE_TEXT, chart.toolType);
		assertEquals("Peak", chart.historyLabel);

		mainMenu("Tools");
		// Tool 14 is Colour; picking in the palette sets the line colour used by new marks.
		select(app.toolList, 14);
		shown(chart);
		assertTrue(chart.panelOpen);
		pressAction(Canvas.RIGHT, 1);
		fire();
		assertFalse(chart.panelOpen);
		int colour = jchart.colorGrid[chart.selectedRow][chart.selectedCol];
		assertEquals(colour, chart.lineColor);

		// '3' locks the price for drawing. FIRE, ten steps right and FIRE again draw the mark, and
		// Cancel ends the lock. The mark keeps type and colour, its end lies past its start, and
		// the label goes into history[1].
		chart.keyPressed('3');
		assertTrue(chart.priceLocked);
		fire();
		pressAction(Canvas.RIGHT, 10);
		fire();
		command(app.cmdCancel, chart);
		assertFalse(chart.priceLocked);
		assertEquals(1, chart.history[0].size());
		int[] mark = (int[]) chart.history[0].elementAt(0);
		assertEquals(ChartCanvas.TYPE_TEXT, mark[ChartCanvas.IDX_TYPE]);
		assertEquals(colour, mark[ChartCanvas.IDX_COLOR]);
		assertTrue(mark[2] > mark[0]);
		assertEquals("Peak", chart.history[1].elementAt(0));

		pressAction(Canvas.LEFT, 2);
		int[] drawn = render();
		// Rendering with and without the marks must differ after scrolling, so the mark follows
		// its bars.
		java.util.Vector[] marks = chart.history;
		chart.history = new java.util.Vector[]{new java.util.Vector(), new java.util.Vector()};
		chart.renderValid = false;
		int[] bare = render();
		chart.history = marks;
		chart.renderValid = false;
		assertFalse("the mark is drawn after scrolling", java.util.Arrays.equals(drawn, bare));

		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(20, 20);
		ChartUtil.drawStyledLine(img.getGraphics(), 10, 0, 10, 20, 4, 0xFF0000, true, true, 0, 0, 0);
		int[] rgb = new int[20 * 20];
		img.getRGB(rgb, 0, 20, 0, 0, 20, 20);
		assertEquals("dashes thickness wide", 0xFF0000, rgb[20 + 11] & 0xFFFFFF);
		assertNotEquals("and 2 tall", 0xFF0000, rgb[2 * 20 + 8] & 0xFFFFFF);
	}

	@Test
	public void job13ArrowDirectionByPointer() throws Exception {
		openTitle(1);
		mainMenu("Tools");
		select(app.toolList, ChartCanvas.TYPE_ARROW);
		shown(chart);
		app.drawEnabled = true;
		int x = chart.width / 2;
		int y = (chart.headerBottom + chart.chartBottom) / 2;
		// Each row gives the drag in x, the drag in y and the expected arrow direction. Element 0
		// is read each time as the newest mark.
		int[][] moves = {{20, 5, 2}, {-20, 5, 6}, {5, 20, 4}, {5, -20, 0}};
		for (int i = 0; i < moves.length; i++) {
			chart.pointerPressed(x, y);
			chart.pointerDragged(x + moves[i][0], y + moves[i][1]);
			chart.pointerReleased(x + moves[i][0], y + moves[i][1]);
			int[] mark = (int[]) chart.history[0].elementAt(0);
			assertEquals(i + 1, chart.history[0].size());
			assertEquals(ChartCanvas.TYPE_ARROW, mark[ChartCanvas.IDX_TYPE]);
			assertEquals("direction of move " + i, moves[i][2], mark[ChartCanvas.IDX_FILL]);
		}
		app.drawEnabled = false;
	}

	@Test
	public void job14Font() throws Exception {
		openTitle(1);
		mainMenu("Tools");
		select(app.toolList, 15);
		shown(chart);
		assertTrue(chart.panelOpen);
		int height = chart.lineHeight;
		// Steps down to row 2, then right to column 2; FIRE applies the large size, which makes
		// the line height grow. Back on the chart closes the picker.
		while (chart.selectedRow != 2 || chart.selectedCol != 2) {
			pressAction(chart.selectedRow != 2 ? Canvas.DOWN : Canvas.RIGHT, 1);
		}
		fire();
		assertEquals(2, chart.fontStyle[2]);
		assertEquals(Font.SIZE_LARGE, chart.font.getSize());
		assertTrue(chart.lineHeight > height);
		command(app.cmdBack, chart);
		assertFalse(chart.panelOpen);
	}

	@Test
	public void job15LayoutsComeBack() throws Exception {
		openTitle(2);
		// The chart type is changed, a mark is drawn under the draw lock, the panel is raised by
		// one and the header hidden, then the layout is saved from row 0.
		chart.keyPressed('0');
		int mode = chart.chartMode;
		chart.keyPressed('3');
		fire();
		pressAction(Canvas.LEFT, 6);
		fire();
		chart.keyPressed('3');
		int[] mark = (int[]) chart.history[0].elementAt(0);
		headerEntry(6);
		pressAction(Canvas.UP, 1);
		chart.keyPressed('#');
		int height = ((int[]) chart.rowStates[0].elementAt(0))[SeriesRenderer.value];
		mainMenu("Layouts");
		shown(app.layoutList);
		select(app.layoutList, 0);
		shown(chart);

		// All of that is changed again, a bar is added and the title reopened, which clears the
		// marks. The saved row, starting with the group and item name, must then bring back the
		// type, the panel height and the mark on its same bars.
		chart.keyPressed('0');
		headerEntry(6);
		pressAction(Canvas.UP, 1);
		chart.keyPressed('#');
		appendBar("BRP");
		openTitle(3);
		openTitle(2);
		assertEquals(0, chart.history[0].size());
		mainMenu("Layouts");
		shown(app.layoutList);
		int row = 1;
		while (!app.layoutList.getString(row).startsWith("Equity Boreal Power=")) {
			row++;
		}
		select(app.layoutList, row);
		shown(chart);
		assertEquals(mode, chart.chartMode);
		assertEquals(height, ((int[]) chart.rowStates[0].elementAt(0))[SeriesRenderer.value]);
		assertEquals(1, chart.history[0].size());
		int[] back = (int[]) chart.history[0].elementAt(0);
		assertEquals("mark on its bar", mark[0], back[0]);
		assertEquals(mark[2], back[2]);
		assertEquals(mark[1], back[1]);
	}

	@Test
	public void job18StoreUpkeep() throws Exception {
		openTitle(1);
		// Opening two titles leaves at least two cache entries. Rows 0 and 1 of the store list are
		// the cancel and sort actions.
		openTitle(2);
		String before = app.storeNames[jchart.cacheStoreIndex];
		chart.keyPressed('6');
		shown(app.detailsForm);
		command(app.cmdStore, app.detailsForm);
		shown(app.storeList);
		assertEquals("*Canc.", app.storeList.getString(0));
		assertEquals("*" + jchart.optionLabel, app.storeList.getString(1));
		int entries = app.storeList.size() - 2;
		assertTrue(entries >= 2);
		// Selecting only entry row 2 and pressing OK deletes that entry.
		app.storeList.setSelectedIndex(2, true);
		command(app.cmdOk, app.storeList);
		shown(app.detailsForm);
		command(app.cmdStore, app.detailsForm);
		shown(app.storeList);
		assertEquals(entries - 1, app.storeList.size() - 2);

		final java.util.List<String> progress = new java.util.ArrayList<String>();
		// A StringItem subclass records each progress text that the rotation writes.
		app.statusItem = new StringItem(null, "") {
			public void setText(String text) {
				progress.add(text);
				super.setText(text);
			}
		};
		app.storeList.setSelectedIndex(1, true);
		command(app.cmdOk, app.storeList);
		// The rotation changes the name's last letter between 'a' and 'b', so "chta" becomes
		// "chtb". The wait ends when both the field and the saved "cache" setting hold the new
		// name.
		String after = before.substring(0, 3) + (before.charAt(3) == 'a' ? "b" : "a");
		waitFor("the store kept under its new name", () -> after.equals(app.storeNames[jchart.cacheStoreIndex])
				&& after.equals(new RmsStore().findValue(app.storeNames[1], "cache")));
		assertEquals("  " + jchart.statusText, app.statusItem.getText());
		assertTrue(progress.toString(), progress.contains("  " + (entries - 1) + " / " + (entries - 1)));
		assertEquals(entries - 1, new RmsStore().listEntries(after, false, false, null, 0).size());
		shown(app.detailsForm);
	}

	@Test
	public void job16SettingsAppliedAndKept() throws Exception {
		openTitle(1);
		// '8' opens the settings form. Option 3 is the memory cache; Save applies the values and
		// shows the menu.
		chart.keyPressed('8');
		shown(app.settingsForm);
		app.clientField.setString("other");
		app.optionGroup.setSelectedIndex(3, true);
		app.delayField.setString("2500");
		app.barField.setString("9");
		command(app.cmdSave, app.settingsForm);
		shown(app.menu);
		assertEquals("other", app.clientId);
		assertTrue(app.memoryCache);
		assertEquals(9, app.scrollbarHeight);

		// The fields are overwritten here, and readSettings must bring back the saved values.
		app.clientId = "x";
		app.memoryCache = false;
		app.cycleDelay = 1;
		app.readSettings();
		assertEquals("other", app.clientId);
		assertTrue(app.memoryCache);
		assertEquals(2500, app.cycleDelay);
		app.clientId = "tester";
		app.memoryCache = false;
	}

	@Test
	public void job17Details() throws Exception {
		openTitle(1);
		// '6' opens details. The checks assume every item of the form is a StringItem and that the
		// cache store still has its first name, as job18 runs later.
		chart.keyPressed('6');
		shown(app.detailsForm);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < app.detailsForm.size(); i++) {
			text.append(((StringItem) app.detailsForm.get(i)).getText());
		}
		assertTrue(text.toString(), text.indexOf(chart.infoLines[5]) >= 0);
		assertTrue(text.indexOf("Bytes: " + app.sessionBytes + " this session, " + app.totalBytes) >= 0);
		assertTrue(app.sessionBytes > 0 && app.totalBytes >= app.sessionBytes);
		assertTrue(text.indexOf("Memory: ") >= 0);
		assertTrue(text.toString(), text.toString().matches("(?s).*chta: \\d+ B, free \\d+ B.*"));
	}

	@Test
	public void job19StopAndMenuDuringADownload() throws Exception {
		openTitle(1);
		// With the cache deleted, '5' must download, and the server that accepts but never answers
		// keeps the download screen up. Its Menu command leaves the download running, and Stop
		// ends it; closing the socket lets the worker end.
		RmsStore.deleteStore(app.storeNames[jchart.cacheStoreIndex]);
		try (ServerSocket silent = new ServerSocket(0)) {
			app.host = "127.0.0.1:" + silent.getLocalPort();
			chart.keyPressed('5');
			Socket held = silent.accept();
			Thread worker = chart.data.t;
			waitFor("the download screen", () -> current() == chart.data);
			chart.data.commandAction(commandOf("menuCommand"), chart.data);
			shown(app.menu);
			chart.data.commandAction(commandOf("stopCommand"), chart.data);
			shown(app.menu);
			assertFalse(chart.data.running);
			held.close();
			waitFor("the stopped worker to end", () -> !worker.isAlive());
		} finally {
			app.host = "127.0.0.1:" + port;
		}
	}

	/** Shows the indicator header and moves to its entry. */
	private static void headerEntry(int entry) {
		chart.keyPressed('#');
		assertTrue(chart.headerHeight > 0);
		for (int i = 0; i < 12 && chart.menuIndex != entry; i++) {
			pressAction(Canvas.LEFT, 1);
		}
		assertEquals(entry, chart.menuIndex);
	}

	/** Answers a held request with the quote server's reply to it but its last byte; returns the reply. */
	private static byte[] relay(Socket held) throws Exception {
		java.io.DataInputStream in = new java.io.DataInputStream(held.getInputStream());
		int length = 0;
		for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		byte[] body = new byte[length];
		in.readFully(body);
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:" + port + "/cgi-bin/JCX/jchartMini.cgi").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
		java.io.InputStream r = c.getInputStream();
		for (int b = r.read(); b >= 0; b = r.read()) {
			reply.write(b);
		}
		held.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + reply.size() + "\r\n\r\n").getBytes());
		held.getOutputStream().write(reply.toByteArray(), 0, reply.size() - 1);
		return reply.toByteArray();
	}

	/**
	 * Reads a private Command field of the chart's download screen by reflection.
	 */
	private static Command commandOf(String name) throws Exception {
		Field f = DownloadCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Command) f.get(chart.data);
	}
}
