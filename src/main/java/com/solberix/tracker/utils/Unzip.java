package com.solberix.tracker.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file, folders included, into a folder on the device.
 */
public class Unzip {

	/**
	 * Entries keep their paths below location, which is created when missing. Returns false when
	 * the zip cannot be read or a file cannot be written; files written before that stay.
	 */
	public static boolean unzip(String zipFile, String location) {
		boolean success = false;
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			// The result of mkdirs is not checked; a folder that cannot be made shows up later as
			// a write failure.
			new File(location).mkdirs();
			// Canonical paths resolve ".." and symbolic links, so the check below compares real
			// locations.
			String basePath = new File(location).getCanonicalPath();

			while ((ze = zis.getNextEntry()) != null) {
				File entryFile = new File(location, ze.getName());
				String entryPath = entryFile.getCanonicalPath();
				// The separator is appended so that a sibling folder sharing the prefix, such as
				// "out2" next to "out", does not pass.
				if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
					throw new IOException("Entry outside target folder: " + ze.getName());
				}

				if (ze.isDirectory()) {
					entryFile.mkdirs();
				} else {
					// Parents are made here because a zip may list a file without a separate entry
					// for its folder.
					entryFile.getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(entryFile);
					try {
						// read returns -1 at the end of the current entry, not of the whole zip.
						while ((count = zis.read(buffer)) != -1) {
							fout.write(buffer, 0, count);
						}
					} finally {
						fout.close();
					}
				}
				zis.closeEntry();
			}
			// Set only after every entry is written; any IOException leaves the result false.
			success = true;
		} catch (IOException e) {
			Log.e("Unzip", "unzip", e);
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}
}
