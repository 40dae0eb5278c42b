/*
 * Runs the MIDlet that owns the chart canvas, keeps its settings in a record store and moves the
 * display among the main menu, the titles list, the tool and layout lists, and the settings and
 * details forms. startApp builds everything on its first call: it reads the settings, creates the
 * chart, seeds the indicator rows from SeriesRenderer presets and shows the menu. commandAction is
 * the listener of every screen this class creates and dispatches on the Displayable and the
 * Command it receives. The static word tables are shared, and the other classes draw and write
 * status text from them. Settings are written back on destroy and on Save, and rotationDone writes
 * them again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the chart, holds the settings and the screens around it (menu, titles,
 * tools, layouts, settings, details) and the words and tables the other classes draw with.
 */
public class jchart extends MIDlet implements CommandListener {

	/**
	 * Index into storeNames of the chart cache store. The name at this index is saved and read
	 * under the key "cache", so a store renamed by a rotation keeps its new name after a restart.
	 */
	static int cacheStoreIndex = 0;
	static final String titlesPage = "jchartList.cgi";
	static final String titlesHeader = "* Reload titles";

	/**
	 * Both tables come from ChartUtil.buildPalette. colorSelected reads colorGrid by picker row
	 * and column to get the drawing colour.
	 */
	static final int[][] codeTable = ChartUtil.buildPalette();
	static final int[][] colorGrid = ChartUtil.buildPalette();
	static final String[][] fontOptions = {{"System", "Prop.", "Mono"}, {"Plain", "Bold", "Italic"},
			{"Small", "Medium", "Large"}, {"0", "1", "2"}};
	static final String[] indicatorNames = {"Vol", "Avg", "Osc", "Stoch", "SAR"};
	/**
	 * Entries of the indicator header menu, in the order the chart's menuIndex steps through them.
	 * The chart shows the current entry as its status text; JobsTest expects entry 1 after one
	 * step right from entry 0.
	 */
	static final String[] menuLabels = {"Indicator", "On/off", "Length", "Period", "Smoothing", "Trend vote",
			"Panel height", "Preset", "Colour 1", "Colour 2", "Colour 3", "Hide header"};
	/**
	 * Index 0 is empty, so a month number from 1 to 12 indexes the table directly; monthLetters
	 * has a leading space for the same reason.
	 */
	static final String[] monthNames = {"", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
			"Oct", "Nov", "Dec"};
	static final String monthLetters = " JFMAMJJASOND";
	/**
	 * Below the last two entries, the position of a name is the tool type that toolChosen stores
	 * in the chart. Colour and Font, the last two, open pickers instead.
	 */
	static final String[] toolNames = {"Line", "Extended line", "Rectangle", "Filled rectangle", "Ellipse",
			"Filled ellipse", "Text", "Arrow", "Retracement", "Fan", "Arcs", "Time zones", "Intervals", "Grid",
			"Colour", "Font"};
	/**
	 * showMenu puts "Chart" in front of these names once data is loaded, so menu positions shift
	 * by one. For that reason commandAction matches the selected text and not its index.
	 */
	static final String[] mainItems = {"Titles", "Tools", "Layouts", "Details", "Settings", "Exit"};
	/**
	 * The order must match options(), setOptions and the saved "flags" string, which are all read
	 * by position.
	 */
	static final String[] optionNames = {"Auto update", "Cycle", "Background load", "Memory cache",
			"Draw by pointer"};

	static final String offsetLabel = "Offset ";
	static final String zoomLabel = "Zoom ";
	static final String symbolLabel = "Title ";
	static final String showLabel = "Show ";
	static final String valuesLabel = "values ";
	static final String sideLabel = "at side ";
	static final String cursorLabel = "Cursor ";
	static final String lockLabel = "draw lock ";
	static final String autoLabel = "Auto ";
	static final String scrollLabel = "scroll ";
	static final String chartLabel = "Chart ";
	static final String typeLabel = "type ";
	static final String trendLabel = "Trend ";
	static final String menuLabel = "Header dat";
	static final String visibleLabel = "visible ";
	static final String refreshLabel = "Refresh ";
	static final String requestedLabel = "requested";
	static final String errorText = " Connection error";
	static final String errorDetail = " (* retries)";
	static final String statusText = "Ready";
	static final String optionLabel = "Sort";

	Display display;
	ChartCanvas chart;
	RmsStore store = new RmsStore();
	/**
	 * Store 0 is the chart cache (see cacheStoreIndex), store 1 holds the settings and store 2
	 * holds the layouts.
	 */
	String[] storeNames = {"chta", "jset", "jlay"};
	/**
	 * Two parallel vectors: keys in memoryData[0] and cached text in memoryData[1] at the same
	 * index.
	 */
	Vector[] memoryData = {new Vector(), new Vector()};
	/**
	 * Row 0 of the titles vector is always the reload header, so real titles start at row 1.
	 */
	Vector[] titleLists = {new Vector()};

	String host = "localhost:8080";
	String clientId = "";
	boolean autoUpdate = true;
	boolean cycling;
	boolean backgroundLoad;
	boolean memoryCache;
	boolean drawEnabled;
	/**
	 * Set only in setOptions, to autoUpdate or cycling. Changing either field directly leaves this
	 * value stale.
	 */
	boolean loading;
	int cycleDelay = 10000;
	int dateDetail = 1;
	int scrollbarHeight = 6;

	long sessionBytes;
	long totalBytes;
	int canvasHeight;
	int defaultColor = 0x0000FF;
	int idleTime;
	int symbolIndex;
	/**
	 * colorSlot and colorKind are read by colorSelected. Kind 'O' edits the selected indicator row
	 * at upColor plus colorSlot; any other kind sets the line colour.
	 */
	short colorSlot;
	char colorKind;
	boolean fullScreen;
	/**
	 * Entry 0 is the colour of the title bar; JobsTest counts pixels of this colour in a render.
	 */
	int[] infoColors = {0xE8E8FF, 0x008000, 0xC00000, 0x000080, 0x000000, 0x404040, 0x800080, 0x404040,
			0x000000, 0x000000, 0x404040, 0x008000, 0xC00000, 0x404040};

	Command cmdMenu = new Command("Menu", Command.SCREEN, 1);
	Command cmdBack = new Command("Back", Command.BACK, 1);
	Command cmdDone = new Command("Done", Command.OK, 1);
	Command cmdCancel = new Command("Cancel", Command.CANCEL, 1);
	Command cmdScreen = new Command("Screen", Command.SCREEN, 2);
	/**
	 * A placeholder that addChartCommand skips, so a command group can leave a slot empty.
	 */
	Command cmdEmpty = new Command(" ", Command.SCREEN, 9);
	Command cmdSave = new Command("Save", Command.OK, 1);
	Command cmdStore = new Command("Store", Command.SCREEN, 1);
	Command cmdOk = new Command("OK", Command.OK, 1);
	/**
	 * Every command that setCommands may have put on the chart. All of them are removed before a
	 * new group is added, so no command appears twice.
	 */
	Command[] chartCommands = {cmdMenu, cmdBack, cmdDone, cmdCancel, cmdScreen};

	List menu;
	List titleList;
	List toolList;
	List layoutList;
	List storeList;
	TextBox labelBox;
	Form settingsForm;
	Form detailsForm;
	/**
	 * The text has two leading spaces; JobsTest compares against that exact string once a store
	 * rotation ends.
	 */
	StringItem statusItem = new StringItem(null, "  " + statusText);
	StringItem trafficItem = new StringItem(null, "");
	Alert message;
	TextField hostField;
	TextField clientField;
	TextField delayField;
	TextField detailField;
	TextField barField;
	ChoiceGroup optionGroup;

	protected void startApp() {
		// startApp runs again when the app resumes after a pause. Once the chart exists, only the
		// current screen is set again and nothing is rebuilt.
		if (chart != null) {
			display.setCurrent(display.getCurrent());
			return;
		}
		display = Display.getDisplay(this);
		readSettings();
		chart = new ChartCanvas(this, 0);
		// background, foreground, grid, month, day, year, separator, line, ticks, bar up, bar
		// down, bar flat, candle down, candle up, candle edge, trend down, flat, up
		chart.loadData(ChartUtil.encodeShorts(new short[]{7, 0, 5, 59, 3, 11, 4, 60, 58, 42, 11, 3, 12, 43,
				0, 12, 28, 43}));
		// Each preset row is copied, so editing an indicator row leaves SeriesRenderer.presets
		// unchanged. The Preset entry of the header menu depends on that, because it restores a
		// row from the untouched preset.
		for (int i = 0; i < SeriesRenderer.presets.length; i++) {
			int[] row = new int[SeriesRenderer.presets[i].length];
			System.arraycopy(SeriesRenderer.presets[i], 0, row, 0, row.length);
			chart.rowStates[0].addElement(row);
		}
		chart.setCommandListener(this);
		// Puts Screen and Menu on the chart. The Done and Cancel pair is added only while a
		// drawing is locked.
		setDrawLock(false);
		menu = new List("jchart", List.IMPLICIT);
		menu.setCommandListener(this);
		// With only this header row present, openList knows no titles have been fetched yet.
		titleLists[0].addElement(titlesHeader);
		detailsForm = new Form("Details");
		detailsForm.addCommand(cmdStore);
		detailsForm.addCommand(cmdBack);
		detailsForm.setCommandListener(this);
		showMenu();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		saveSettings();
	}

	/**
	 * Returns the stored value for key from the settings store, or the given default when the key
	 * is absent.
	 */
	private String setting(String key, String value) {
		String stored = store.findValue(storeNames[1], key);
		if (stored == null) {
			return value;
		}
		return stored;
	}

	final void readSettings() {
		host = setting("host", host);
		clientId = setting("client", clientId);
		// The default string has one character for each option, in optionNames order.
		setOptions(ChartUtil.stringToBools(setting("flags", "10000")));
		// A stored value that is not a number makes parseInt throw NumberFormatException here. The
		// default is the field's current value turned into text.
		cycleDelay = Integer.parseInt(setting("delay", Integer.toString(cycleDelay)));
		dateDetail = Integer.parseInt(setting("detail", Integer.toString(dateDetail)));
		scrollbarHeight = Integer.parseInt(setting("bar", Integer.toString(scrollbarHeight)));
		storeNames[cacheStoreIndex] = setting("cache", storeNames[cacheStoreIndex]);
		totalBytes = Long.parseLong(setting("total", "0"));
	}

	/** The options in the order of optionNames. */
	private boolean[] options() {
		return new boolean[]{autoUpdate, cycling, backgroundLoad, memoryCache, drawEnabled};
	}

	private void setOptions(boolean[] flags) {
		autoUpdate = flags[0];
		cycling = flags[1];
		backgroundLoad = flags[2];
		memoryCache = flags[3];
		drawEnabled = flags[4];
		loading = autoUpdate || cycling;
	}

	/**
	 * Writes the same keys that readSettings reads, each one through addEntryDefault into the
	 * settings store.
	 */
	private void saveSettings() {
		String[][] values = {{"host", host}, {"client", clientId},
				{"flags", ChartUtil.joinValues(null, options(), "")}, {"delay", Integer.toString(cycleDelay)}, {"detail", Integer.toString(dateDetail)},
				{"bar", Integer.toString(scrollbarHeight)}, {"cache", storeNames[cacheStoreIndex]},
				{"total", Long.toString(totalBytes)}};
		for (int i = 0; i < values.length; i++) {
			store.addEntryDefault(values[i][0], values[i][1], storeNames[1]);
		}
	}

	final void showMenu() {
		// Drops any pending alert, so an alert queued during a titles fetch does not show up later
		// over another screen.
		message = null;
		menu.deleteAll();
		if (chart.data.data != null) {
			menu.append("Chart", null);
		}
		for (int i = 0; i < mainItems.length; i++) {
			menu.append(mainItems[i], null);
		}
		display.setCurrent(menu);
	}

	/**
	 * Falls back to the menu when no chart data is loaded, because an empty chart has nothing to
	 * show.
	 */
	private void showChart() {
		if (chart.data.data != null) {
			display.setCurrent(chart);
		} else {
			showMenu();
		}
	}

	/**
	 * Every list built here gets Back and this listener, so commandAction can tell it apart by
	 * identity. The rows must be Strings.
	 */
	private List newList(String title, int type, Vector rows) {
		List list = new List(title, type);
		for (int i = 0; i < rows.size(); i++) {
			list.append((String) rows.elementAt(i), null);
		}
		list.addCommand(cmdBack);
		list.setCommandListener(this);
		return list;
	}

	final void openList() {
		// Fewer than 2 rows means only the header is present, so the titles are fetched through
		// the chart's download screen; otherwise the cached list is shown again with no request.
		if (titleLists[0].size() < 2) {
			chart.data.startCached("Titles", host, titlesPage, clientId, 0);
		} else {
			showResult("", 0);
		}
	}

	/**
	 * Shows the titles of page pageIndex; a text longer than one character replaces them, but for
	 * the re-login reply "0,".
	 */
	final void showResult(String text, int pageIndex) {
		// A null text marks a failed fetch. The error goes through showMessage, and the old list
		// is still shown afterwards. A text of one character or less, or "0,", leaves the titles
		// as they were, which keeps 4 rows after a re-login in JobsTest.
		if (text == null) {
			showMessage(errorText);
		} else if (text.length() > 1 && !text.equals("0,")) {
			titleLists[pageIndex] = ChartUtil.buildVector(text, titlesHeader, null);
		}
		titleList = newList("Titles", List.IMPLICIT, titleLists[pageIndex]);
		// setCurrent with an alert and a next screen shows the alert first; after its 2 second
		// timeout the titles list appears.
		if (message != null) {
			display.setCurrent(message, titleList);
		} else {
			display.setCurrent(titleList);
		}
		message = null;
	}

	/** A title line is ITEM|GROUP|CHARTID|SERIAL|PREFIX|TAG|HASH. */
	final void loadSymbol(int i) {
		// Indices wrap past both ends and skip header row 0. With three titles, last is 3: i = 0
		// becomes 3 and i = 4 becomes 1.
		int last = titleLists[0].size() - 1;
		if (i < 1) {
			i = last;
		} else if (i > last) {
			i = 1;
		}
		symbolIndex = i;
		String[] t = ChartUtil.splitString((String) titleLists[0].elementAt(i), '|');
		// The fields are passed to loadChart as host, SERIAL, ITEM, CHARTID, GROUP, PREFIX, TAG,
		// null, HASH, null, false.
		chart.loadChart(host, t[3], t[0], t[2], t[1], t[4], t[5], null, t[6], null, false);
	}

	final void nextCycle(int step) {
		// The step is subtracted, so step 1 moves to the previous row and -1 to the next. From row
		// 1, step 1 gives 0, which loadSymbol wraps to the last row.
		loadSymbol(symbolIndex - step);
	}

	/** Merges as DownloadCanvas.appendToStore does: the new columns replace the cached last one. */
	final void storeInMemory(String range, String di, StringBuffer text) {
		// A key not found gives a new entry stored under di.
		int i = ChartUtil.indexOfKey(memoryData[0], range, '|');
		if (i < 0) {
			memoryData[0].addElement(di);
			memoryData[1].addElement(text.toString());
		} else {
			String cached = (String) memoryData[1].elementAt(i);
			// The search for '|' starts five characters before the end, then everything after that
			// bar is cut off and text is appended. For the cached text "x|y|last" (length 8) the
			// search starts at index 3 and finds the '|' there, so "x|y|" is kept and text follows
			// it. The key is replaced by di.
			int end = cached.lastIndexOf('|', cached.length() - 5);
			memoryData[0].setElementAt(di, i);
			memoryData[1].setElementAt(cached.substring(0, end + 1) + text, i);
		}
	}

	final void updateTraffic() {
		trafficItem.setText("Bytes: " + sessionBytes + " this session, " + totalBytes + " in all\n");
	}

	/**
	 * All chart commands are removed first, then a and b are added. A cmdEmpty argument adds
	 * nothing.
	 */
	final void setCommands(Command a, Command b) {
		for (int i = 0; i < chartCommands.length; i++) {
			chart.removeCommand(chartCommands[i]);
		}
		addChartCommand(a);
		addChartCommand(b);
	}

	final void setCommandGroup(Command s, Command a, Command b) {
		setCommands(a, b);
		// s is added after a and b.
		addChartCommand(s);
	}

	private void addChartCommand(Command c) {
		if (c != cmdEmpty) {
			chart.addCommand(c);
		}
	}

	/**
	 * While a drawing is locked, Done and Cancel are shown; commandAction turns them into the FIRE
	 * key and the '3' key. Unlocked, only Menu is shown beside Screen.
	 */
	final void setDrawLock(boolean lock) {
		if (lock) {
			setCommandGroup(cmdScreen, cmdDone, cmdCancel);
		} else {
			setCommandGroup(cmdScreen, cmdEmpty, cmdMenu);
		}
	}

	/** Leaves full screen when it is on, else shows the menu. */
	final void handleExtraKey() {
		if (fullScreen) {
			// Goes through commandAction, so full screen is toggled in one place only.
			commandAction(cmdScreen, chart);
		} else {
			showMenu();
		}
	}

	final void showColorDialog(char kind, int index) {
		// The kind is kept for colorSelected. The index is handed to showPalette; toolChosen
		// passes -1 with kind 'L'.
		colorKind = kind;
		chart.showPalette(true, index);
	}

	final void colorSelected(int row, int col) {
		if (colorKind == 'O') {
			int[] entry = (int[]) chart.rowStates[0].elementAt(chart.selectedRowIndex);
			// Stores a palette index instead of a colour, at 8 columns per row: row 1, column 3
			// gives 11.
			entry[SeriesRenderer.upColor + colorSlot] = row * 8 + col;
		} else {
			chart.lineColor = colorGrid[row][col];
		}
		// Clearing renderValid makes the chart redraw with the new colour before the picker
		// closes.
		chart.renderValid = false;
		chart.showPicker(false);
	}

	final void openSettings() {
		// A new form is built on each call, with its fields filled from the current values. The
		// field sizes cap the host at 64 characters, the client id at 32, the delay at 8 digits,
		// the date detail at 1 and the bar height at 2.
		settingsForm = new Form("Settings");
		hostField = new TextField("Host", host, 64, TextField.ANY);
		clientField = new TextField("Client id", clientId, 32, TextField.ANY);
		optionGroup = new ChoiceGroup("Options", ChoiceGroup.MULTIPLE, optionNames, null);
		optionGroup.setSelectedFlags(options());
		delayField = new TextField("Cycle delay (ms)", Integer.toString(cycleDelay), 8, TextField.NUMERIC);
		detailField = new TextField("Date detail (0-3)", Integer.toString(dateDetail), 1, TextField.NUMERIC);
		barField = new TextField("Scrollbar height", Integer.toString(scrollbarHeight), 2, TextField.NUMERIC);
		settingsForm.append(hostField);
		settingsForm.append(clientField);
		settingsForm.append(optionGroup);
		settingsForm.append(delayField);
		settingsForm.append(detailField);
		settingsForm.append(barField);
		settingsForm.addCommand(cmdSave);
		settingsForm.addCommand(cmdBack);
		settingsForm.setCommandListener(this);
		display.setCurrent(settingsForm);
	}

	private void applySettings() {
		host = hostField.getString();
		clientId = clientField.getString();
		boolean[] flags = new boolean[optionNames.length];
		// The flags array must be as long as the choice group has options, and the group has one
		// for each optionNames entry.
		optionGroup.getSelectedFlags(flags);
		setOptions(flags);
		cycleDelay = number(delayField, cycleDelay);
		dateDetail = number(detailField, dateDetail);
		scrollbarHeight = number(barField, scrollbarHeight);
		// The chart's label interval takes the new date detail right away, before the settings are
		// saved.
		chart.labelInterval = dateDetail;
		saveSettings();
	}

	/** An empty field keeps the old value. */
	private static int number(TextField field, int value) {
		try {
			// An empty or non-numeric string throws NumberFormatException, which returns the old
			// value.
			return Integer.parseInt(field.getString());
		} catch (NumberFormatException e) {
			return value;
		}
	}

	final void openDetails() {
		// Rebuilt on each call: info lines that are null are skipped. The shared traffic item is
		// appended, then updated with the current byte counts.
		detailsForm.deleteAll();
		for (int i = 0; i < chart.infoLines.length; i++) {
			if (chart.infoLines[i] != null) {
				detailsForm.append(chart.infoLines[i] + "\n");
			}
		}
		detailsForm.append(trafficItem);
		updateTraffic();
		detailsForm.append("Memory: " + memoryUsed() + " kB\n");
		// One line for each store, giving its size and free space as returned by RmsStore.
		for (int i = 0; i < storeNames.length; i++) {
			detailsForm.append(storeNames[i] + ":" + store.getSizeText(storeNames[i]) + " B, free"
					+ store.getAvailableText(storeNames[i]) + " B\n");
		}
		detailsForm.append(statusItem);
		display.setCurrent(detailsForm);
	}

	private void storeChosen() {
		// Rows 0 and 1 of the MULTIPLE list are actions, not entries. Row 1 starts a rotation of
		// the cache store and takes precedence over any other selection; row 0 cancels. With
		// neither selected, the checked entries are deleted.
		if (storeList.isSelected(1)) {
			openDetails();
			new RmsStore().startRotation(this, cacheStoreIndex, true, false, 2);
			return;
		}
		if (!storeList.isSelected(0)) {
			store.deleteSelected(storeNames[cacheStoreIndex], storeList);
		}
		openDetails();
	}

	final void rotationDone() {
		// Saving here stores the cache store's current name under "cache", so a rotated name is
		// kept.
		saveSettings();
		openDetails();
	}

	private void layoutChosen(int i) {
		try {
			// Row 0 is "Save": the current chart's layout is stored under its group and item name.
			// Any other row is split on ':' and decoded; fields 2 to 4 hold the marks, then the
			// series are rebuilt before recalculating. Any exception only shows the error text.
			if (i == 0) {
				store.addEntryDefault(chart.groupName + " " + chart.itemName,
						PathCodec.encodeRecord(chart, true, true, true, true), storeNames[2]);
			} else {
				String[] e = ChartUtil.splitString(layoutList.getString(i), ':');
				PathCodec.decodeEntry(chart, e);
				PathCodec.loadMarks(chart, e[2], e[3], e[4]);
				chart.rebuildSeries();
				chart.recalculate();
			}
			showChart();
		} catch (Exception e) {
			showMessage(errorText);
		}
	}

	private void toolChosen(int i) {
		// Positions below the last two are tool types. The text tool first asks for its label and
		// returns early, so the label box stays shown until OK is pressed.
		if (i < toolNames.length - 2) {
			chart.toolType = i;
			if (i == ChartCanvas.TYPE_TEXT) {
				labelBox = new TextBox("Label", chart.historyLabel, 32, TextField.ANY);
				labelBox.addCommand(cmdOk);
				labelBox.setCommandListener(this);
				display.setCurrent(labelBox);
				return;
			}
		} else if (i == toolNames.length - 2) {
			showColorDialog('L', -1);
		} else {
			chart.showPicker(true);
		}
		showChart();
	}

	public void commandAction(Command c, Displayable d) {
		boolean select = c == List.SELECT_COMMAND;
		// Checks run in order. Chart commands come first, then menu selections. Back on the store
		// list returns to details, while Back anywhere else returns to the menu. The remaining
		// screens are told apart by the displayable.
		if (d == chart) {
			if (c == cmdMenu) {
				showMenu();
			} else if (c == cmdBack) {
				chart.showPicker(false);
			} else if (c == cmdDone) {
				// Done and Cancel feed the chart's key handler with FIRE and '3', so a locked
				// drawing ends the same way from soft keys and from keypad keys.
				chart.keyPressed(chart.getKeyCode(Canvas.FIRE));
			} else if (c == cmdCancel) {
				chart.keyPressed('3');
			} else if (c == cmdScreen) {
				fullScreen = !fullScreen;
				chart.setFullScreenMode(fullScreen);
			}
		} else if (d == menu && select) {
			String item = menu.getString(menu.getSelectedIndex());
			if (item.equals("Chart")) {
				showChart();
			} else if (item.equals("Titles")) {
				openList();
			} else if (item.equals("Tools")) {
				toolList = newList("Tools", List.IMPLICIT, toVector(toolNames));
				display.setCurrent(toolList);
			} else if (item.equals("Layouts")) {
				layoutList = newList("Layouts", List.IMPLICIT, store.listEntries(storeNames[2], false, true, "Save", 0));
				display.setCurrent(layoutList);
			} else if (item.equals("Details")) {
				openDetails();
			} else if (item.equals("Settings")) {
				openSettings();
			} else {
				// Exit saves the settings through destroyApp before the MIDlet ends.
				destroyApp(true);
				notifyDestroyed();
			}
		} else if (c == cmdBack && d == storeList) {
			openDetails();
		} else if (c == cmdBack) {
			showMenu();
		} else if (d == titleList) {
			int i = titleList.getSelectedIndex();
			// Row 0 is the reload header, so selecting it fetches the titles again.
			if (i == 0) {
				chart.data.startCached("Titles", host, titlesPage, clientId, 0);
			} else {
				loadSymbol(i);
			}
		} else if (d == toolList) {
			toolChosen(toolList.getSelectedIndex());
		} else if (d == labelBox) {
			chart.historyLabel = labelBox.getString();
			showChart();
		} else if (d == layoutList) {
			layoutChosen(layoutList.getSelectedIndex());
		} else if (c == cmdSave) {
			applySettings();
			showMenu();
		} else if (c == cmdStore) {
			storeList = newList("Store", List.MULTIPLE,
					store.listEntries(storeNames[cacheStoreIndex], true, false, null, 0));
			storeList.addCommand(cmdOk);
			display.setCurrent(storeList);
		} else if (d == storeList) {
			storeChosen();
		}
	}

	private static Vector toVector(String[] items) {
		Vector v = new Vector();
		for (int i = 0; i < items.length; i++) {
			v.addElement(items[i]);
		}
		return v;
	}

	final void setTitleText(String s) {
		chart.setTitle(s);
	}

	/**
	 * During a titles fetch the alert waits for showResult, which shows it before the list; over
	 * the chart the text goes to its status line, so the chart stays shown.
	 */
	final void showMessage(String s) {
		Alert alert = new Alert(null, s, null, AlertType.INFO);
		alert.setTimeout(2000);
		// If neither condition holds, the alert replaces the current screen, and after the 2
		// second timeout the display returns to the screen shown before it.
		if (chart.data.offline && chart.data.running) {
			message = alert;
		} else if (display.getCurrent() == chart) {
			chart.setStatus(s);
		} else {
			display.setCurrent(alert);
		}
	}

	final void trace(String s) {
		// trace and setPhase both print to standard output only.
		System.out.print(s);
	}

	final void setPhase(String s) {
		System.out.print(s);
	}

	/** Shape 5 is an arrow pointing right; the other shapes run from the bottom left corner. */
	static Image createIcon(int shape, int size, int thickness, int bg, int fg, boolean fill) {
		int direction = size - 1;
		if (shape == 5) {
			// The arrow passes 2 as the direction argument; every other shape passes size minus 1.
			direction = 2;
		}
		return ChartUtil.createIconImage(shape, size, size, 0, size - 1, direction, 0, bg, fg, fg, -1,
				thickness, fill, false, null, null);
	}

	static long memoryUsed() {
		Runtime r = Runtime.getRuntime();
		// Heap in use, divided by 1000: 2,500,000 bytes in use gives 2500.
		return (r.totalMemory() - r.freeMemory()) / 1000L;
	}
}
