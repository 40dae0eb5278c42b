/*
 * Reads and writes RMS record stores whose records are strings written with writeUTF, the first
 * being the key that lookups scan for. Each operation opens the named store into the shared
 * recordStore field and closes it again, and openStore closes any store still open first.
 * startRotation moves a store's listed records into its twin store on a separate thread, then
 * points app.storeNames at the twin and deletes the old store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class RmsStore implements Runnable {

	/**
	 * Open only between openStore and closeStore; null otherwise.
	 */
	RecordStore recordStore = null;
	Thread t;
	
	jchart app;
	String storeName;
	int keepCount;
	boolean filtered;
	boolean descending;
	/**
	 * Index into app.storeNames of the store being rotated.
	 */
	int slot;

	private void startWorker() {
		if (t == null) {
			t = new Thread(this);
			t.start();
		}
	}

	private void stopWorker() {
		if (t != null) {
			try {
				t = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The loop body runs once: stopWorker clears t, so the thread ends after rotateRecords and
	 * app.rotationDone.
	 */
	public final void run() {
		Thread worker = Thread.currentThread();
		worker.setPriority(Thread.MAX_PRIORITY);
		while (t == worker) {
			rotateRecords();
			app.rotationDone();
			stopWorker();
		}
	}

	// Lists record store names.
	public static String[] listStores() {
		return RecordStore.listRecordStores();
	}
	
	/**
	 * Returns the size with a leading space, or "" if the store cannot be read.
	 */
	final String getSizeText(String storeName) {
		String sizeInfo = "";
		try {
			openStore(storeName);
			sizeInfo = " " + recordStore.getSize();
			closeStore();
		} catch (Exception e) {
			System.out.println("in " + e);
		}

		return sizeInfo;
	}

	final String getAvailableText(String storeName) {
		String availableInfo = "";
		try {
			openStore(storeName);
			availableInfo = " " + recordStore.getSizeAvailable();
			closeStore();
		} catch (Exception e) {
			System.out.println("in " + e);
		}

		return availableInfo;
	}

	/**
	 * value1 is the lookup key; the record written holds value2 to value4, and a missing key (-1)
	 * adds a new record.
	 */
	final void saveEntry(String storeName, String value1, String value2,
			String value3, String value4) {
		writeRecord(storeName, findRecordId(storeName, value1), value2, value3,
				value4);
	}

	/** Finds the record id of a key in the indicated store. */
	final int findRecordId(String storeName, String targetKey) {
		int result = -1;
		try {
			openStore(storeName);

			int id;
			byte[] buf;
			DataInputStream dis = null;
			ByteArrayInputStream bais = null;
			String key;
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					true);

			while (re.hasNextElement()) {
				id = re.nextRecordId();
				buf = recordStore.getRecord(id);
				bais = new ByteArrayInputStream(buf);
				dis = new DataInputStream(bais);
				key = dis.readUTF();
				if (key.equals(targetKey)) {
					result = id;
					break;
				}
			}

			dis.reset();
			re.destroy();
		} catch (Exception e) {
            System.out.println("rs");
		}
		closeStore();
		return result;
	}

	/**
	 * Returns the second string of the first record whose key matches, or null.
	 */
	final String findValue(String storeName, String targetKey) {
		String result = null;
		try {
			openStore(storeName);

			int id;
			byte[] buf;
			String key;
			DataInputStream dis = null;
			ByteArrayInputStream bais = null;
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					true);

			while (re.hasNextElement()) {
				id = re.nextRecordId();
				buf = recordStore.getRecord(id);
				bais = new ByteArrayInputStream(buf);
				dis = new DataInputStream(bais);
				key = dis.readUTF();
				if (key.equals(targetKey)) {
					result = dis.readUTF();
					break;
				}
			}

			dis.reset();
			re.destroy();
		} catch (Exception e) {
		}
		closeStore();

		return result;
	}

	/**
	 * Creates the store when it does not exist; on failure returns false with recordStore null.
	 */
	final boolean openStore(String storeName) {
		try {
			if (recordStore != null) {
				closeStore();
			}
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException e) {
			return false;
		}

		return true;
	}

	final void closeStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			recordStore = null;
		}
	}

	/**
	 * Needs the store already open; errors are printed and ignored.
	 */
	final void deleteRecord(int recordId) {
		try {
			recordStore.deleteRecord(recordId);
		} catch (RecordStoreException e) {
			System.out.println(e);
		}
	}

	/**
	 * Errors, such as a missing store, are ignored.
	 */
	static void deleteStore(String storeName) {
		if (RecordStore.listRecordStores() != null) {
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A recordId below 1 adds a new record; otherwise the record with that id is overwritten.
	 * Errors are printed and the store is still closed.
	 */
	final void writeRecord(String storeName, int recordId, String value1,
			String value2, String value3) {
		int size;
		byte[] buffer;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			openStore(storeName);
			dos.writeUTF(value1);
			dos.writeUTF(value2);
			dos.writeUTF(value3);
			dos.flush();

			buffer = baos.toByteArray();
			size = buffer.length;

			if (recordId < 1) {
				recordStore.addRecord(buffer, 0, size);
			} else {
				recordStore.setRecord(recordId, buffer, 0, size);
			}
			baos.reset();
		} catch (Exception e) {
			System.out.println("ad " + e);
		}
		closeStore();
	}

	final String[] readRecord(String storeName, int recordId) {
		String[] keyValues;
		openStore(storeName);
		keyValues = readRecordFields(recordId);
		closeStore();
		return keyValues;
	}

	/**
	 * The stream wraps data before getRecord fills it; it reads the same array, so it sees the
	 * record. Fields stay null when the record is missing, empty or short.
	 */
	private String[] readRecordFields(int recordId) {
		String[] result = new String[3];
		byte[] data = null;
		DataInputStream dis = null;
		int recordSize = 0;

		if (recordStore != null) {
			try {
				recordSize = recordStore.getRecordSize(recordId);
				if (recordSize > 0) {
					data = new byte[recordSize];
					dis = new DataInputStream(new ByteArrayInputStream(data));
					recordStore.getRecord(recordId, data, 0);

					result[0] = dis.readUTF();
					result[1] = dis.readUTF();
					result[2] = dis.readUTF();
					dis.reset();
				}
			} catch (Exception e) {
				System.out.println(recordSize + " rd " + e);
			}
		}
		return result;
	}

	/** Lists stored records as strings, either key with id or key=value. */
	final Vector listEntries(String storeName, boolean order,
			boolean pairFormat, String header, int maxEntries) {
		Vector options = new Vector();
		if (header != null) {
			options.addElement("*" + header);
		}
		if (order) {
			options.addElement("*Canc.");
			options.addElement("*" + jchart.optionLabel);
		}

		int id;
		int count = 0;
		openStore(storeName);
		try {
			if (recordStore.getNumRecords() > 0) {
				DataInputStream dis = null;
				ByteArrayInputStream bais = null;
				RecordEnumeration re = recordStore.enumerateRecords(null, null,
						true);
				if (re.numRecords() > 0) {
					while (re.hasNextElement()) {
						try {
							id = re.nextRecordId();
							bais = new ByteArrayInputStream(recordStore
									.getRecord(id));
							dis = new DataInputStream(bais);
							if (!pairFormat) {
								options.addElement(dis.readUTF() + "  |"
										+ Integer.toString(id));
							} else {
								options.addElement(dis.readUTF() + "="
										+ dis.readUTF());
							}
							count++;
							if (count >= maxEntries) {
								if (maxEntries > 0) {
									break;
								}
							}
						} catch (Exception e) {
							System.out.println(" lb " + e);
						}
					}
				}
				dis.reset();
				re.destroy();
			}
		} catch (Exception e) {
			System.out.println("lb " + e);
		}
		closeStore();

		return options;
	}

	public final void startRotation(jchart app, int slot, boolean filtered,
			boolean descending, int keepCount) {
		this.app = app;
		this.slot = slot;
		storeName = app.storeNames[this.slot];
		this.keepCount = keepCount;
		this.filtered = filtered;
		this.descending = descending;
		startWorker();
	}

	// Moves the listed records into the alternate store (name ending in a/b)
	// and makes that store the current one.
	private void rotateRecords() {
		app.statusItem.setText("  " + jchart.statusText);
		String[] items;
		// With order true and no header, items[0] and items[1] are the two menu rows, which the
		// copy loop skips by stopping at index 2.
		Vector entries = listEntries(storeName, true, false, null, -1);
		items = ChartUtil.vectorToArray(entries);

		if (filtered) {
			items = ChartUtil.sortStrings(items, descending, keepCount);
		}
		entries = null;

		String target = null;
		byte[] record;
		int recordId = -1;

		// count is the total shown in the status, items.length minus keepCount; max is the last
		// index.
		int count = items.length - 1;
		int max = count;
		count = count - keepCount + 1;
		// The target name keeps the first three characters and turns a fourth 'a' into 'b'; any
		// other fourth character gives 'a'.
		String base = storeName.substring(0, 3);
		if (storeName.charAt(3) == 'a') {
			target = base + "b";
		} else {
			target = base + "a";
		}
		// Deleting the target first makes it start empty.
		deleteStore(target);

		// Copies from the last listed entry down; each step reopens the stores in turn, adds the
		// bytes to the target under a new id and deletes the source record. A failing record is
		// printed and skipped.
		for (int start = max; start > 1; start--) {
			try {
				openStore(storeName);
				recordId = ChartUtil.parseSecondField(items[start]);
				record = recordStore.getRecord(recordId);
				closeStore();
				openStore(target);
				recordStore.addRecord(record, 0, record.length);
				closeStore();
				openStore(storeName);
				deleteRecord(recordId);
				closeStore();
				app.statusItem.setText("  " + Integer.toString(max - start + 1) + " / "
						+ Integer.toString(count));
			} catch (Exception e) {
				System.out.println("sr " + e);
			}
		}
		app.statusItem.setText("  " + jchart.statusText);

		// Records left in the old store are lost when it is deleted.
		app.storeNames[slot] = target;
		deleteStore(storeName);
	}

	/**
	 * The key is id and is also stored as the first field, so later lookups find it.
	 */
	final void addEntryToStore(String id, String label, String region,
			String storeName) {
		saveEntry(storeName, id, id, label, region);
	}

	final void addEntryDefault(String id, String title, String storeName) {
		saveEntry(storeName, id, id, title, " ");
	}

	/**
	 * Each selected row must be a "key  |id" row from listEntries; its id is parsed and the record
	 * deleted. An exception ends the loop.
	 */
	final void deleteSelected(String storeName, List items) {
		if (openStore(storeName)) {
			try {
				for (int i = 0; i < items.size(); i++) {
					if (items.isSelected(i)) {
						int id = ChartUtil.parseSecondField(items.getString(i));
						deleteRecord(id);
					}
				}
			} catch (Exception ex) {
				System.out.println(ex);
			}
		}
		closeStore();
	}
}
