/*
 * Shows a progress screen while a worker thread loads chart columns for a ChartCanvas, first from
 * a cache (app memory vectors or the RMS store) and then by HTTP POST to a server script, and
 * hands them on through finish. startDownload and startCached set the request fields, show this
 * canvas and replace the worker. run wakes every sleepTime and works on one pass in each tick
 * cycle. downloadPage reads the reply byte by byte, splitting a header before '~' from
 * '|'-terminated columns that are merged into data and written back to the cache. The UI thread
 * stops a fetch by closing hcon and clearing t and running, which the worker checks between bytes
 * and between passes.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class DownloadCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Sleep between worker passes while running; setRunning copies it into sleepTime.
	 */
	long baseDelay = 1000L;
	/**
	 * Ticks run 1 to maxTicks, then 0, then 1 again, so with a 1000 ms sleep a work pass comes
	 * about every 61 seconds plus the time the work takes.
	 */
	int maxTicks = 60;
	ChartCanvas screen;
	jchart app;
	/**
	 * Kept in a field so cancel, on the UI thread, can close the connection the worker is reading.
	 */
	HttpConnection hcon = null;
	boolean running = true;
	boolean cancelled = false;
	/**
	 * True until finish completes a first load; it picks the cache load, the progress display and
	 * the switch to the chart, and keeps setStatus quiet.
	 */
	boolean initial = true;
	boolean ready = true;
	boolean skipCache;
	/**
	 * Set by startCached: the worker fetches one page, passes its raw text to the app and stops,
	 * instead of building chart columns.
	 */
	boolean offline;
	/**
	 * Makes the next work pass fetch even when app.autoUpdate is off; cleared after that pass.
	 */
	boolean retry;
	/**
	 * Set by loadCachedData; paint uses it to pick the bar colour and label.
	 */
	boolean hasCache;
	int serial;
	int tick;
	int pageIndex = 0;
	long sleepTime = baseDelay;
	long contentLength;
	long progress;
	/**
	 * The current worker; a thread loops only while t is that thread, so setting t to null or to a
	 * new thread retires it at its next check.
	 */
	Thread t;
	String chartId;
	String itemName;
	String groupName;
	String tag;
	String hash;
	/**
	 * Header text read before '~' in a reply or taken from a cached index; it is sent back in the
	 * next query.
	 */
	String resultText = "";
	String host;
	String prefix = "0";
	String pageSource;
	String pageName;
	String title;
	private Command stopCommand = new Command("Stop", Command.EXIT, 1);
	private Command menuCommand = new Command("Menu", Command.BACK, 2);
	/**
	 * Reused by every downloadPage call and cleared at its start; it gathers the header, one
	 * column's text, or the whole offline page.
	 */
	StringBuffer textBuffer;
	RmsStore store;
	/**
	 * Chart values as data[row][column]; replaced by loadCachedData or merged with each reply.
	 */
	int[][] data;

	public DownloadCanvas(jchart app) {
		store = new RmsStore();
		textBuffer = new StringBuffer();
		title = "Download";
		addCommand(stopCommand);
		addCommand(menuCommand);
		setCommandListener(this);
		if (app != null) {
			this.app = app;
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == stopCommand) {
			cancel();
		}
		if (c == menuCommand) {
			app.showMenu();
		}
	}

	final void startDownload(ChartCanvas sc, String host, String serial,
			String itemName, String chartId, String groupName, String prefix,
			String tag, String resultId, String hash, String url,
			boolean skipCache) {
		// When true, the first pass goes straight to the server and loadCachedData is skipped.
		this.skipCache = skipCache;
		screen = sc;
		resultText = "";
		initial = true;
		offline = false;
		this.host = host;
		this.itemName = itemName;
		this.chartId = chartId;
		this.groupName = groupName;
		this.prefix = prefix;
		this.tag = tag;
		this.hash = hash;
		// Throws NumberFormatException to the caller if serial is not numeric.
		this.serial = Integer.parseInt(serial);
		offline = false;
		title = groupName + " " + itemName;

		app.display.setCurrent(this);
		setProgress(0, 10);
		// stopWorker clears t, so any previous worker leaves its loop, and downloadPage, which
		// checks t too, without keeping its reply; the new thread is started after running is
		// reset.
		stopWorker();
		setRunning(true);
		app.trace("C");
		startWorker();
	}

	/**
	 * A stop also sets cancelled, which ends the byte loop in downloadPage. It sets sleepTime to
	 * 0, so the stopped worker leaves its loop without another sleep.
	 */
	private void setRunning(boolean go) {
		tick = 0;
		running = go;
		cancelled = !running;
		if (running) {
			sleepTime = baseDelay;
		} else {
			sleepTime = 0;
		}
	}

	/**
	 * Starts a worker in offline mode that fetches pageName with pageSource as the query and
	 * passes the text and pageIndex to app.showResult.
	 */
	final void startCached(String title, String host, String pageName,
			String pageSource, int pageIndex) {
		offline = true;
		cancelled = false;
		this.title = title;
		this.host = host;
		this.pageName = pageName;
		this.pageSource = pageSource;
		this.pageIndex = pageIndex;
		app.display.setCurrent(this);
		setProgress(0, 10);
		stopWorker();
		setRunning(true);
		startWorker();
	}

	/**
	 * Returns true and shows the chart when the key groupName/itemName is cached. The index string
	 * holds the result text in field 2 and the column count in field 3; the value text is columns
	 * each ended by '|', each char passed through formatTwoDigits before CSV parsing.
	 */
	private boolean loadCachedData() {
		setProgress(0, 10);
		int recordId = -1;
		String key = groupName + "/" + itemName;
		if (app.memoryCache) {
			recordId = ChartUtil.indexOfKey(app.memoryData[0], key, '|');
		} else {
			recordId = store.findRecordId(app.storeNames[jchart.cacheStoreIndex], key);
		}
		if (recordId > -1) {
			hasCache = true;
			String[] indexData = null;
			String[] valueData = null;
			String valueText;
			if (app.memoryCache) {
				indexData = ChartUtil.splitString((String) app.memoryData[0]
						.elementAt(recordId), '|');
				valueText = (String) app.memoryData[1].elementAt(recordId);
			} else {
				valueData = store.readRecord(app.storeNames[jchart.cacheStoreIndex], recordId);
				indexData = ChartUtil.splitString(valueData[1], '|');
				valueText = valueData[2];
			}
			resultText = indexData[2];
			int n = Integer.parseInt(indexData[3]);
			// Seven rows and one column per counted column; each cached column fills up to seven
			// rows.
			int[][] out = new int[7][n];
			StringBuffer b = new StringBuffer();
			int col = 0;
			char ch;
			int p = 0;
			int[] rowData = null;
			for (int i = 0; i < valueText.length(); i++) {
				ch = valueText.charAt(i);
				if (ch == '|') {
					// Progress and a garbage collection come about every tenth of the columns;
					// with n 50 the step is 5, and with n under 10 the step is 0, so each column
					// updates it.
					if (col > p) {
						setProgress(col, n);
						p += (n / 10);
						System.gc();
					}
					rowData = ChartUtil.parseCsvInts(b);
					for (int k = 0; k < rowData.length; k++) {
						out[k][col] = rowData[k];
					}
					col++;
					b.delete(0, b.length());
				} else {
					b.append(ChartUtil.formatTwoDigits(ch));
				}
			}
			setProgress(col, n);
			data = out;
			// finish switches to the chart and clears initial, so the caller skips the download on
			// this pass.
			finish();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return true;
		}
		// A miss makes paint show a byte count, and run goes on to downloadPage.
		hasCache = false;
		return false;
	}

	// Merges cached and retrieved data.
	private void appendToStore(String range, String name, StringBuffer b) {
		try {
			int id = store.findRecordId(app.storeNames[jchart.cacheStoreIndex], range);

			// An existing record keeps its text up to the '|' before the final column, then b is
			// appended. Example: "1,2|3,4|" has length 8, the scan starts at index 3, finds '|'
			// there and keeps "1,2|".
			if (id > 0) {
				String mergedData[] = store.readRecord(app.storeNames[jchart.cacheStoreIndex], id);
				StringBuffer temp = new StringBuffer();
				temp.append(mergedData[2]);
				int j = 0;
				for (j = temp.length() - 5; j > 1; j--) {
					if (temp.charAt(j) == '|') {
						break;
					}
				}
				temp.delete(j + 1, temp.length());
				temp.append(b);
				b = temp;
			}
			// Fields are range as key, name as the index string and the text, the layout
			// loadCachedData reads back; an id of -1 makes writeRecord add a new record. Any
			// exception drops the write.
			store.writeRecord(app.storeNames[jchart.cacheStoreIndex], id, range, name, b + "");
		} catch (Exception e) {
		}
	}

	/**
	 * Called by the Stop command: closing hcon makes a blocked read in the worker fail, and
	 * setting cancelled and clearing running and t ends its byte loop and its pass loop.
	 */
	private void cancel() {
		app.cycling = false;
		try {
			if (hcon != null) {
				hcon.close();
			}
		} catch (IOException e) {
			setStatus(3);
		}
		setRunning(false);
		stopWorker();
		app.showMenu();
	}

	/**
	 * Codes go to screen.colorIndex2 only for updates after the first load of an online chart: 0
	 * when an update starts, 1 for a reply of 10 bytes or less, 2 for a longer one, 3 on errors,
	 * which also shows the error text.
	 */
	private void setStatus(int code) {
		if (!offline) {
			if (!initial) {
				screen.colorIndex2 = (short) code;
				if (code == 3) {
					screen.setStatus(jchart.errorText + jchart.errorDetail);
					screen.repaint();
				}
			}
		}
	}

	/**
	 * A thread is made only when t is null; after stopWorker a new one starts here while the old
	 * one ends at its next check.
	 */
	public final void startWorker() {
		setRunning(true);
		if (t == null) {
			t = new Thread(this);
			t.start();
		}
	}

	/**
	 * Does not interrupt or join: the old thread finishes its current sleep, or its current byte
	 * read, before it sees t changed.
	 */
	public final void stopWorker() {
		setRunning(false);
		if (t != null) {
			try {
				t = null;
			} catch (Exception e) {
				System.out.println("stp");
			}
		}
	}

	public final void run() {
		Thread worker = Thread.currentThread();
		app.trace("D");
		while (t == worker) {
			if (running) {
				// tick counts every pass and wraps after maxTicks; work runs when it turns 1.
				// setRunning and the initial-load branch put it back to 0, so the next pass works.
				if (tick < maxTicks) {
					tick++;
				} else {
					tick = 0;
				}
				if (tick == 1) {
					app.trace("E");
					if (!offline) {
						StringBuffer pageString = new StringBuffer();
						// Five flags, in order: this canvas shown, chart shown, initial,
						// autoUpdate and retry; for example |10100| means this canvas shown, the
						// chart hidden and a first load without autoUpdate or retry.
						if (isShown()) {
							pageString.append("1");
						} else {
							pageString.append("0");
						}
						if (screen.isShown()) {
							pageString.append("1");
						} else {
							pageString.append("0");
						}
						if (initial) {
							pageString.append("1");
						} else {
							pageString.append("0");
						}
						if (app.autoUpdate) {
							pageString.append("1");
						} else {
							pageString.append("0");
						}
						if (retry) {
							pageString.append("1");
						} else {
							pageString.append("0");
						}

						app.trace("|" + pageString.toString() + "|");

						if (initial || app.autoUpdate || retry) {
							app.trace("E2");
							ready = false;
							boolean cache = false;
							if (initial) {
								// A first load runs at top priority and later updates at the
								// lowest.
								worker.setPriority(Thread.MAX_PRIORITY);
								if (!skipCache) {
									cache = loadCachedData();
								}
								// Set before the fetch: if the download fails, finish never runs,
								// initial stays true, and the next pass, one sleep later, tries
								// the first load again.
								tick = 0;
							} else {
								worker.setPriority(Thread.MIN_PRIORITY);
								setStatus(0);
							}
							app.trace("F");
							if (!cache) {
								// The query joins prefix, group, chart id, serial, resultText,
								// tag, hash and the app's client id.
								String s = prefix + "/" + groupName + "/"
										+ chartId + "-XT-" + serial + "-"
										+ resultText + "-" + tag + "-" + hash
										+ "-" + app.clientId;
								downloadPage("jchartMini.cgi", s);
							}
							ready = true;
							retry = false;
							// While the app cycles charts, waits cycleDelay on this thread and
							// then calls nextCycle(-1).
							if (app.cycling) {
								sleepFor(app.cycleDelay);
								app.nextCycle(-1);
							}
						}
					} else {
						// Offline: one fetch, the text goes to the app, and the worker stops. A
						// restart (the chart shown again) goes on with the chart's updates.
						ready = false;
						String text = downloadPage(pageName, pageSource);
						
						// showResult gets null when the fetch failed or was cancelled.
						app.showResult(text, pageIndex);
						offline = false;
						stopWorker();
						ready = true;
					}
				}
			}
			sleepFor(sleepTime);
		}
	}

	/**
	 * An interrupt just ends the sleep early.
	 */
	private static void sleepFor(long mlSeconds) {
		try {
			Thread.sleep(mlSeconds);
		} catch (java.lang.InterruptedException ie) {
		}
	}

	/**
	 * paint draws value over total as the bar length.
	 */
	private void setProgress(long value, long total) {
		progress = value;
		contentLength = total;
		repaint();
	}

	// Posts a query to the server script and parses the reply; returns the
	// raw text in offline mode.
	private String downloadPage(String source, String query) {
		setProgress(0, 10);
		Vector values = new Vector();
		String command;
		DataInputStream dis = null;
		OutputStream os = null;
		StringBuffer temp = null;
		int ch;
		String textData = null;
		int lines = 0;
		app.trace("G");

		try {
			temp = new StringBuffer();
			boolean insert = false;
			boolean decode = true;
			int threshold;
			textBuffer.delete(0, textBuffer.length());
			try {
				command = "set=" + query;
				// getBytes uses the platform default encoding; Content-Length is the byte count,
				// not the char count.
				byte postData[] = command.getBytes();
				int postLength = postData.length;
				try {
					app.trace("H");
					hcon = (HttpConnection) Connector.open("http://" + host
							+ "/cgi-bin/JCX/" + source);
					hcon.setRequestMethod("POST");
					hcon.setRequestProperty("Content-Length", Integer
							.toString(postLength));
					os = hcon.openOutputStream();
					os.write(postData);
					app.sessionBytes += postLength;
					app.totalBytes += postLength;
					if (os != null) {
						os.close();
					}

					app.updateTraffic();

				} catch (IOException ioe) {
					setStatus(3);
					app.trace("Xb");
				}
				app.trace("F");
				// Any status other than 200 skips reading, so the method returns null.
				if (hcon != null && hcon.getResponseCode() == 200) {
					dis = new DataInputStream(hcon.openInputStream());
					// HttpConnection gives -1 here when the server sends no length.
					contentLength = hcon.getLength();
					int p = 0;
                    
					if (!offline) {
						if (!initial) {
							if (contentLength > 10) {
								setStatus(2);
							} else {
								setStatus(1);
							}
						}
					}
					try {
						app.trace("G");

						// Reads until end of stream, a cancel, or the worker is replaced; p counts
						// bytes from 1.
						for (p = 1, threshold = 0; !cancelled && t == Thread.currentThread(); p++) {
							try {
								app.sessionBytes++;
								app.totalBytes++;
								ch = dis.readUnsignedByte();
								if (p > threshold) {
									if (offline || initial) {
										setProgress(p, contentLength);
									}
									
									// Progress steps by a tenth of the length: with length 1000 it
									// updates at bytes 1, 101, 201 and so on; with length -1 the
									// step is 0, so every byte updates it.
									threshold += (int) contentLength / 10;
									System.gc();
								}

								// Braces switch decoding off and on.
								if (ch == '{') {
									decode = false;
									continue;
								}
								if (ch == '}') {
									decode = true;
									continue;
								}

								// Before '~' the bytes form the header; in offline mode '~' is not
								// special, so the whole page stays in textBuffer and lines stays
								// 0.
								if (!insert) {
									if (!offline) {
										if (ch == '~') {
											insert = true;
											resultText = textBuffer.toString();
											textBuffer.delete(0, textBuffer
													.length());
											continue;
										}
									}
									if (decode) {
										textBuffer
												.append(ChartUtil
														.formatTwoDigits(ch));
									} else {
										textBuffer.append((char) ch);
									}
									continue;
								}

								// Reply bytes after '~' are kept raw in temp for the cache,
								// including each '|'.
								if (!offline) {
									temp.append((char) ch);
								}

								// Each '|' closes one column, whose text becomes an int array in
								// values.
								if (ch == '|') {
									lines++;
									values.addElement(ChartUtil
											.parseCsvInts(textBuffer));
									textBuffer.delete(0, textBuffer.length());
								} else {
									if (decode) {
										textBuffer
												.append(ChartUtil
														.formatTwoDigits(ch));

									} else {
										textBuffer.append((char) ch);
									}

								}
							} catch (EOFException eofe) {
								app.trace("Eof");
								break;
							}
						}
						app.trace("I");
						app.updateTraffic();

						if (hcon != null) {
							hcon.close();
						}
						dis.close();
						// A cancelled or replaced worker keeps nothing from this reply.
						if (!cancelled && t == Thread.currentThread()) {
							if (offline && running) {
								try {
									textData = textBuffer.toString();

								} catch (Exception e) {
								}
							}
							app.trace("L");

							if (lines > 0) {

								try {
                                    
									// mergeColumns combines the new columns in values with data,
									// and is told whether this is a first load.
									data = ChartUtil
											.mergeColumns(
													initial,
													values,
													data);

									// Index string of key, chart id, resultText and column count;
									// loadCachedData reads fields 2 and 3 back.
									String di = groupName + "/" + itemName
											+ "|" + chartId + "|" + resultText
											+ "|"
											+ Integer.toString(data[0].length);

									String range = groupName + "/" + itemName;
									if (app.memoryCache) {
										app.storeInMemory(range, di, temp);
									} else {
										appendToStore(range, di, temp);
									}
									finish();
								} catch (Exception e) {
									setStatus(3);
									app.trace("Xg");
								}
							} else {
								// A reply with no columns whose text is "0," asks the user to log
								// in again.
								if (textBuffer.toString()
                                        .equals("0,")) {
									app.showMessage(" Re-login");
								}

							}
						}
					} catch (Exception e) {
						setStatus(3);
						app.trace("Xd");
					}
				}
			} catch (IOException ioe) {
				setStatus(3);
				app.trace("Xf");
			}
		} finally {
			// Closes the streams again after any outcome; errors here are ignored.
			try {
				if (dis != null) {
					dis.close();
				}
				if (hcon != null) {
					hcon.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException ioe) {
			}
			System.gc();
		}
		app.trace("\n");
		return textData;
	}

	/**
	 * Draws the download progress screen.
	 */
	protected final void paint(Graphics g) {
		// Keeps the bar division below from dividing by zero before any length is known.
		if (contentLength < 1) {
			contentLength = 1;
		}
		try {
			int width = getWidth();
			int height = getHeight();
			Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

			// Row height is a sixth of the screen, kept between 17 and 30 pixels.
			int h2 = height / 6;
			if (h2 < 17) {
				h2 = 17;
			} else if (h2 > 30) {
				h2 = 30;
			}

			// Sets button dimensions.
			int ht = h2 * 2;
			int scrollBottom = height - ht;
			int x2 = width - 1;
			int offset = ht / 2;
			int topHeight = height - ht - 10;
			int progressTop = scrollBottom + offset - 5;
			int barWidth = width - 10;
			int strLen = 0;
			int center = width / 2;
			int vertInset = (h2 - f.getHeight()) / 2;

			// Draws the border.
			Graphics gr = ChartUtil.drawButton(null, null,
					ChartUtil.drawButton(null, null,
							ChartUtil.drawButton(null, null,
									ChartUtil.drawButton(null, null, g, 101,
											true, false, false, 0, 0, x2,
											topHeight, -1, -1,
											"..Please wait..", 0, 1, f,
											0xcacaff, 0x000000, -1),
									101, true, false, false, 0,
									scrollBottom - 10, x2, offset - 1, -1, -1,
									title, 0, 1, f, 0xcacaff, 0x000000, -1),
							101, true, false, false, 0,
							scrollBottom + offset - 10, x2, offset + 10, -1,
							-1, null, 0, 1, f, 0xcacaff, 0x000000, -1),
					101, false, false, false, 5, progressTop, barWidth,
					h2 - 1, -1, -1, null, 0, 1, f, 0xffffff, 0x000000, -1);

			// Sets length of progress bar.

			String progressText = "Byte : ";
			// A cache hit changes the bar colour and the label to "% : ".
			if (hasCache) {
				progressText = "% : ";
				gr.setColor(0xb700);
			} else {
				gr.setColor(0xd2);
			}

			// The length is capped at maxLen, barWidth - 3, so the bar stays inside its frame.
			int maxLen = barWidth - 5 + 2;
			if (progress > 0) {
				// Example: barWidth 230, contentLength 1000 and progress 250 give 56750 / 1000 = 56
				// pixels.
				strLen = (int) ((barWidth - 3) * progress / contentLength);
				if (strLen > maxLen) {
					strLen = maxLen;
				}
				gr.fillRect(7, progressTop + 2, strLen, h2 - 4);
			}
			// The text is centred, so it turns light grey once the bar reaches the middle of the
			// screen.
			if (strLen < center) {
				gr.setColor(0, 0, 0);
			} else {
				gr.setColor(200, 200, 200);
			}

			gr.drawString(progressText + Long.toString(progress), center,
					progressTop + h2 - vertInset - 1,
					Graphics.BOTTOM | Graphics.HCENTER);
		} catch (Exception ex) {
		}
	}

	// All actions for a completed download.
	private void finish() {
		// Writes the new data to the series container magnitudes array.
		screen.rowStates = SeriesRenderer.refreshSeries(screen.rowStates,
				data);
		if (screen.overlayOn) {
			screen.needsRebuild = true;
		}
		screen.recalculate();

		// Only a first load sets the app title and switches the display to the chart; clearing
		// initial makes later fetches updates.
		if (initial) {
			app.setTitleText(ChartUtil.wrapWithSpaces(groupName, itemName));

			app.display.setCurrent(screen);
		}
		initial = false;
	}
}
