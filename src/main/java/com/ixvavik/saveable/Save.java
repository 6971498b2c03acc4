/*
 * Game state is kept as a flat map from string keys to string values and written with Java object
 * serialization into the app's private files. A Saveable tree writes itself in through addToSave
 * and reads itself back through restoreFromSave. Each node gets a dotted scope prefix, starting at
 * "root.", which it extends with extendScope for its children. Every value is stored as its
 * toString text and parsed back by the typed getters. A save can be restored straight from a file,
 * or first loaded into the static ready slot and applied later.
 */
package com.ixvavik.saveable;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class Save implements Serializable {
	public static final String STATE_FILE = "save.bin";
	public static final String NEW_GAME_FILE = "new.bin";
	/**
	 * Java serialization compares this value with the one stored in each file, so changing it
	 * makes existing saves fail to read, and readSaveFile then returns null.
	 */
	private static final long serialVersionUID = -5477202919252266424L;
	private static final String SAVE_SCOPE_SEPARATOR = ".";
	/**
	 * Keys are the scope and key joined with no separator; e.g. scope "root.player." and key
	 * "gold" give "root.player.gold". A later put with the same pair replaces the earlier value.
	 */
	private final HashMap<String, String> mData;
	private final int mVersionCode;

	/**
	 * Holds the save between loadReadySave and restoreReadySave. It is null when nothing is loaded
	 * or when the load failed.
	 */
	private static Save sSave = null;
	/**
	 * Shared by every call to extendScope and reset each time, which is why it is used only under
	 * its own lock.
	 */
	private static final StringBuilder sBuilder = new StringBuilder();

	public Save() {
		mVersionCode = 2;
		mData = new HashMap<String, String>();
	}
	
	public static boolean hasReadySave() {
		return sSave != null;
	}
	
	public static void clearReadySave() {
		sSave = null;
	}
	
	public static void restoreReadySave(Saveable root) {
		// sSave is passed as it is, so call this only when hasReadySave is true.
		restoreSave(sSave, root);
	}
	
	public static void loadReadySave(Context context, String fileLocation) {
		sSave = readSaveFile(context, fileLocation);
	}
	
	/**
	 * Use in order to extend a scope onto save
	 * @param scope
	 * @param subScope
	 * @return String
	 */
	public static String extendScope(String scope, String subScope) {
		synchronized (sBuilder) {
			sBuilder.setLength(0);
			// e.g. scope "root." and sub-scope "map" give "root.map.". The result ends in the
			// separator, so put and get can append key names to it directly.
			return sBuilder.append(scope).append(subScope).append(SAVE_SCOPE_SEPARATOR).toString();
		}
	}
	
	/**
	 * Version of the save format.
	 * @return int
	 */
	public int getVersionCode() {
		return 2;
	}
	
	public void put(String scope, String key, String value) {
		mData.put(scope + key, value);
	}
	
	public void put(String scope, String key, boolean value) {
		mData.put(scope + key, Boolean.toString(value));
	}
	
	public void put(String scope, String key, int value) {
		mData.put(scope + key, Integer.toString(value));
	}
	
	public void put(String scope, String key, long value) {
		mData.put(scope + key, Long.toString(value));
	}
	
	public void put(String scope, String key, float value) {
		mData.put(scope + key, Float.toString(value));
	}
	
	public void put(String scope, String key, double value) {
		mData.put(scope + key, Double.toString(value));
	}

	public void put(String scope, String key, int[] value) {
		mData.put(scope + key, arrayToString(value));
	}

	public void put(String scope, String key, boolean[] value) {
		mData.put(scope + key, arrayToString(value));
	}

	public String get(String scope, String key) {
		return mData.get(scope + key);
	}
	
	public boolean getBoolean(String scope, String key) {
		// A missing key gives null, which parseBoolean turns into false; the numeric getters below
		// throw instead.
		return Boolean.parseBoolean(mData.get(scope + key));
	}
	
	public int getInt(String scope, String key) {
		return Integer.parseInt(mData.get(scope + key));
	}
	
	public long getLong(String scope, String key) {
		return Long.parseLong(mData.get(scope + key));
	}
	
	public float getFloat(String scope, String key) {
		return Float.parseFloat(mData.get(scope + key));
	}
	
	public double getDouble(String scope, String key) {
		return Double.parseDouble(mData.get(scope + key));
	}
	
	/**
	 * Arrays are stored as "1,2,3,". split drops the trailing empty piece, giving {1, 2, 3}. An
	 * empty array is stored as "", which split would turn into one empty piece.
	 */
	private String[] getArrayPieces(String scope, String key) {
		String value = get(scope, key);
		// If nothing was stored under the key, get returns null and isEmpty throws.
		return value.isEmpty() ? new String[0] : value.split(",");
	}
	
	public int[] getIntArray(String scope, String key) {
		String[] pieces = getArrayPieces(scope, key);
		int[] values = new int[pieces.length];
		for (int index = 0; index < pieces.length; index++) {
			values[index] = Integer.parseInt(pieces[index]);
		}
		return values;
	}
	
	/**
	 * Each element is followed by a comma, e.g. {4, 7} becomes "4,7," and {} becomes "".
	 */
	private String arrayToString(int[] array) {
		StringBuilder string = new StringBuilder();
		for (int i : array) {
			string.append(i).append(",");
		}
		return string.toString();
	}
	
	public boolean[] getBooleanArray(String scope, String key) {
		String[] pieces = getArrayPieces(scope, key);
		boolean[] values = new boolean[pieces.length];
		for (int index = 0; index < pieces.length; index++) {
			// parseBoolean gives true only for "true", ignoring case, so any other piece reads as
			// false.
			values[index] = Boolean.parseBoolean(pieces[index]);
		}
		return values;
	}
	
	private String arrayToString(boolean[] array) {
		StringBuilder string = new StringBuilder();
		for (boolean b : array) {
			string.append(b).append(",");
		}
		return string.toString();
	}
	
	public static void restoreSave(Save save, Saveable root) {
		// Restoring starts from the same "root." prefix that createSave writes with, so the keys
		// line up.
		root.restoreFromSave(save, "root" + SAVE_SCOPE_SEPARATOR);
	}
	
	public static void restoreSave(Context context, Saveable root, String fileLocation) {
		Save save = readSaveFile(context, fileLocation);
		if (save != null) {
			restoreSave(save, root);
		}
	}
	
	/**
	 * Any failure, including a missing file or a class mismatch, is printed and turned into a null
	 * return.
	 */
	public static Save readSaveFile(Context context, String fileLocation) {
		Save save = null;
		try {
			save = Save.fromFile(context, fileLocation);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return save;
	}
	
	public static void createSave(Context context, Saveable root, String fileLocation) {
		Save save = new Save();
		// The whole tree is written into the fresh map before the file is touched.
		root.addToSave(save, "root" + SAVE_SCOPE_SEPARATOR);
		try {
			toFile(context, save, fileLocation);
		} catch (IOException e) {
			// A write failure is printed, not rethrown. Because toFile renames only after a
			// complete write, the previous file is left as it was.
			e.printStackTrace();
		}
	}
	
	public static void deleteSaveFile(Context context, String fileLocation) {
		context.deleteFile(fileLocation);
	}
	
	public static boolean isSaveFile(Context context, String fileLocation) {
		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place openFileOutput and openFileInput use.
		return context.getFileStreamPath(fileLocation).exists();
	}
	
	private static Save fromFile(Context context, String fileLocation) throws IOException,
			FileNotFoundException, ClassNotFoundException {
		FileInputStream fis = context.openFileInput(fileLocation);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			return (Save) ois.readObject();
		} finally {
			// Runs even when readObject throws, so the file is closed on every path.
			fis.close();
		}
	}

	private static synchronized void toFile(Context context, Save save, String fileLocation) throws IOException {
		// Written to a temporary file that then replaces the old one, so a failed write leaves the
		// old save in place; one writer at a time, as autosaves share the temporary file.
		// MODE_PRIVATE keeps it private to the app.
		String tempLocation = fileLocation + ".tmp";
		FileOutputStream fos = context.openFileOutput(tempLocation, Context.MODE_PRIVATE);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(save);
		} finally {
			fos.close();
		}
		// renameTo reports failure by returning false rather than throwing, so its result is
		// turned into an IOException here.
		if (!context.getFileStreamPath(tempLocation).renameTo(context.getFileStreamPath(fileLocation))) {
			throw new IOException("could not replace " + fileLocation);
		}
	}

}
