package com.ralvetia.liveclubs.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Id of this installation, sent as "installation" / "i" with every request. It is a random UUID
 * written once to a private file in the app's files dir, so it stays the same until the app is
 * uninstalled or its data is cleared.
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";
	private static String id;

	/**
	 * Synchronized so that concurrent first calls write the file only once.
	 */
	public synchronized static String id(Context context) {
		if (id == null) {
			File file = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				RandomAccessFile in = new RandomAccessFile(file, "r");
				byte[] bytes = new byte[(int) in.length()];
				in.readFully(bytes);
				in.close();
				id = new String(bytes, "UTF-8");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return id;
	}
}
