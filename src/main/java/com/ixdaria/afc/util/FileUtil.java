/*
 * Static file helpers: a null-tolerant existence check, directory creation that can report a full
 * disk, a recursive delete that counts removals, and thin wrappers over File and Files calls.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.io.DiskFullException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
	public static boolean exists(File f) {
		return f != null && f.exists();
	}

	public static boolean mkdirs(File fDir, boolean bParents, boolean bCheckSpace) throws DiskFullException {
		if (fDir.isDirectory())
			return true;

		boolean bMade = bParents ? fDir.mkdirs() : fDir.mkdir();

		// Usable space can only be read from a path that exists, so this walks up to the nearest
		// existing ancestor; zero or less there turns the failed create into DiskFullException.
		if (!bMade && !fDir.isDirectory() && bCheckSpace) {
			File fExisting = fDir.getAbsoluteFile();

			while (fExisting != null && !fExisting.exists())
				fExisting = fExisting.getParentFile();

			if (fExisting != null && fExisting.getUsableSpace() <= 0)
				throw new DiskFullException("No space left to create " + fDir.getPath());
		}

		return bMade || fDir.isDirectory();
	}

	/**
	 * Deletes children first, since a directory only deletes once empty; a directory holding two
	 * files returns 3, and a missing path returns 0.
	 */
	public static long deleteTree(File f) {
		long lDeleted = 0;

		File[] afChild = f.listFiles();

		if (afChild != null) {
			for (File fChild : afChild)
				lDeleted += deleteTree(fChild);
		}

		if (f.delete())
			lDeleted++;

		return lDeleted;
	}

	public static boolean setLastModified(File f, long lTime) {
		return f.setLastModified(lTime);
	}

	public static void copy(File fSrc, File fDest) throws IOException {
		Files.copy(fSrc.toPath(), fDest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean createFile(File f) throws IOException {
		return f.createNewFile();
	}
}
