/*
 * Starts, once per test run, a quote server run from stubs/ChartServer.java on a free loopback
 * port, working on a temporary copy of stubs/quotes.csv. It then starts MicroEmulator's Headless
 * with a memory record store and the jchart MIDlet, and points the app at that server as client
 * "tester". Tests reach the app and its chart through static fields and drive them by calling
 * commandAction and the key and pointer handlers directly. waitFor polls a condition every 10 ms
 * for up to 20 seconds; shown and settled build on it. appendBar edits the server's data file so a
 * later request sees a new bar, and render paints the chart off screen so pixels can be counted.
 */
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the quote server stand-in on a loopback port with a copy of its data file, and the app
 * under MicroEmulator's Headless, once for all tests.
 */
class Harness {
	static jchart app;
	static ChartCanvas chart;
	static Path data;
	static int port;

	/**
	 * A condition polled by waitFor. It may throw, and the exception then ends the wait.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	static synchronized jchart app() throws Exception {
		// Synchronized, and the null check returns the first app, so the server and the MIDlet
		// start only once.
		if (app != null) {
			return app;
		}
		data = Files.createTempFile("quotes", ".csv");
		// The server works on a copy, so appendBar never changes the file under stubs.
		Files.copy(Paths.get("stubs/quotes.csv"), data, StandardCopyOption.REPLACE_EXISTING);
		port = freePort();
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ChartServer.java", Integer.toString(port), data.toString())
				.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
		// The shutdown hook ends the server process when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// The server is ready once a socket connects to its port.
		waitFor("the quote server", () -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "jchart"});
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof jchart);
		app = (jchart) MIDletBridge.getCurrentMIDlet();
		waitFor("the main menu", () -> app.menu != null && app.display.getCurrent() == app.menu);
		chart = app.chart;
		// Host and client are set after startup, which overrides any stored settings read by
		// startApp.
		app.host = "127.0.0.1:" + port;
		app.clientId = "tester";
		return app;
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system choose an unused port; the socket is closed on return.
		// Tests also use such a port as a host where nothing listens.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (check.ok()) {
				return;
			}
			Thread.sleep(10);
		}
		// The failure message names the screen on display, which helps to see where the app got
		// stuck.
		fail("timed out waiting for " + what + ", showing " + current());
	}

	/** Waits until d is shown and the events queued with it (the last screen's hideNotify) are served. */
	static void shown(final Displayable d) throws Exception {
		waitFor("the screen " + d.getTitle(), () -> current() == d);
		final AtomicBoolean served = new AtomicBoolean();
		// callSerially runs after the events already queued, so once the flag is set the earlier
		// events have been served.
		app.display.callSerially(() -> served.set(true));
		waitFor("the events of the screen " + d.getTitle(), served::get);
	}

	static Displayable current() {
		return app.display.getCurrent();
	}

	static void command(Command c, Displayable d) {
		app.commandAction(c, d);
	}

	static void select(javax.microedition.lcdui.List list, int row) {
		list.setSelectedIndex(row, true);
		app.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
	}

	static void mainMenu(String item) throws Exception {
		app.showMenu();
		shown(app.menu);
		for (int i = 0; i < app.menu.size(); i++) {
			if (app.menu.getString(i).equals(item)) {
				select(app.menu, i);
				return;
			}
		}
		fail("no menu item " + item);
	}

	static void titles() throws Exception {
		app();
		// Fewer than 4 rows means the list is not the header plus three titles, so it is cut back
		// to the header and openList fetches the titles again.
		if (app.titleLists[0].size() < 4) {
			app.titleLists[0].setSize(1);
		}
		mainMenu("Titles");
		waitFor("the titles", () -> current() == app.titleList && app.titleList.size() == 4);
	}

	/** Opens title row i (1 Alpha Mills, 2 Boreal Power, 3 Cobalt Index) and waits until it is idle. */
	static void openTitle(int row) throws Exception {
		titles();
		select(app.titleList, row);
		settled();
	}

	/** The chart shown with data, its first load and the update after it done. */
	static void settled() throws Exception {
		waitFor("the chart", () -> current() == chart && chart.data.data != null && !chart.data.initial
				&& chart.data.ready && chart.data.tick > 1);
	}

	static int columns() {
		return chart.data.data[0].length;
	}

	/** Adds a bar one day after the series' last one to the server's data; returns its date. */
	static int appendBar(String chartId) throws Exception {
		List<String> lines = new ArrayList<String>(Files.readAllLines(data, StandardCharsets.ISO_8859_1));
		int at = -1;
		boolean in = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// A line containing '|' starts a title section, and field 2 of that line is its chart
			// id. Lines that follow and do not start with '#' are bars, so at ends up on the last
			// bar of the wanted section.
			if (line.indexOf('|') >= 0) {
				in = line.split("\\|")[2].equals(chartId);
			} else if (in && !line.startsWith("#")) {
				at = i;
			}
		}
		String[] last = lines.get(at).split(",");
		// The new date is the last date plus one, taken as a plain integer.
		int date = Integer.parseInt(last[0]) + 1;
		// Columns after the date: 1730, then the last line's field 5 as is, plus 200, minus 100
		// and plus 50, then 500000. If field 5 is 1000, the line reads
		// date,1730,1000,1200,900,1050,500000.
		lines.add(at + 1, date + ",1730," + last[5] + "," + (Integer.parseInt(last[5]) + 200) + ","
				+ (Integer.parseInt(last[5]) - 100) + "," + (Integer.parseInt(last[5]) + 50) + ",500000");
		Files.write(data, lines, StandardCharsets.ISO_8859_1);
		return date;
	}

	static int key(int gameAction) {
		return chart.getKeyCode(gameAction);
	}

	/** Presses and releases a key on the chart. */
	static void press(int keyCode) {
		chart.keyPressed(keyCode);
		chart.keyReleased(keyCode);
	}

	static void pressAction(int gameAction, int times) {
		for (int i = 0; i < times; i++) {
			press(key(gameAction));
		}
	}

	static void fire() {
		press(key(Canvas.FIRE));
	}

	/** The chart as painted now, as RGB values. */
	static int[] render() {
		Image img = Image.createImage(chart.getWidth(), chart.getHeight());
		chart.paint(img.getGraphics());
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			// Masks off the alpha byte, so pixels compare equal to 0xRRGGBB colours.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	static int count(int[] rgb, int color) {
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] == color) {
				n++;
			}
		}
		return n;
	}
}
