/*
 * Copies the contents of an old JVM's lib/security directory, given as the first argument, into a
 * lib/security_backup directory under the new JVM home, given as the second argument, and then
 * into the new JVM's own lib/security. The backup pass overwrites top-level files that already
 * exist there. The second pass, and any subdirectory in either pass, only fills in files missing
 * at the target. Failures are printed and the loop moves on, so one unreadable file does not stop
 * the rest.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This class gets the string value 'OLD_JVM_HOME_DIR' and 'NEW_JVM_HOME_DIR'
 */

class UpdateSecurityFiles {
	/**
	 * Put between directory and entry names; the roots built in startUpdate already end in a
	 * forward slash, so joined paths can mix both separators.
	 */
	public static final String fileSeparator = System.getProperty("file.separator");

	public static void main(String a[]) {
		UpdateSecurityFiles c = new UpdateSecurityFiles();
		c.startUpdate(a);
	}

	public void startUpdate(String a[]) {
		// Both arguments are required; with fewer than two, indexing throws
		// ArrayIndexOutOfBoundsException before anything is created or copied.
		String OLD_JVM_HOME_DIR = a[0];
		String NEW_JVM_HOME_DIR = a[1];
		String oldSecurityDir = OLD_JVM_HOME_DIR + "/lib/security/";
		String newSecurityDir = NEW_JVM_HOME_DIR + "/lib/security/";

		// creating the directory on the new JVM if it doesn't exists
		try {
			File f = new File(NEW_JVM_HOME_DIR + "/lib/security_backup/");
			if (!f.exists()) {
				f.mkdirs();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// creating the directory on the new JVM if it doesn't exists
		createDirIfNeeded(NEW_JVM_HOME_DIR + "/lib/security_backup/");

		// In the backup pass, top-level files replace any file of the same name already in
		// security_backup.
		copyFilesOverwriting(oldSecurityDir, NEW_JVM_HOME_DIR + "/lib/security_backup/");
		copyFiles(oldSecurityDir, newSecurityDir);

	}

	public boolean copyFilesOverwriting(String srcDir, String tgtDir) {
		try {
			File dirFileObj = new File(srcDir);
			File listOfFiles[] = dirFileObj.listFiles();

			// listFiles returns null when srcDir is missing or not a directory; that case and an
			// empty directory both count as success with nothing copied.
			if ((listOfFiles == null) || (listOfFiles.length <= 0)) {
				return true;
			}

			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isDirectory()) {
					createDirIfNeeded(tgtDir + fileSeparator + listOfFiles[i].getName());
					// Subdirectories go through copyFiles, so below the top level, existing backup
					// files are kept rather than overwritten.
					copyFiles(srcDir + fileSeparator + listOfFiles[i].getName(), tgtDir + fileSeparator + listOfFiles[i].getName());
				} else {
					try {
						File outputFile = new File(tgtDir + fileSeparator + listOfFiles[i].getName());

						System.out.println(tgtDir + fileSeparator + listOfFiles[i].getName());

						if (!outputFile.exists()) {
							outputFile.createNewFile();
						}

						// FileOutputStream truncates an existing file, and that truncation is what
						// makes this pass overwrite.
						BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
						BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(srcDir + fileSeparator + listOfFiles[i].getName()));

						byte cache[] = new byte[1024];

						int count = 0;

						// Copies in 1024-byte chunks; read returns the number of bytes it filled,
						// so only that many are written, and -1 ends the loop.
						while ((count = inputStream.read(cache, 0, cache.length)) != -1) {
							outputStream.write(cache, 0, count);
						}

						outputStream.flush();
						outputStream.close();
						inputStream.close();


					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean copyFiles(String srcDir, String tgtDir) {
		try {
			File dirFileObj = new File(srcDir);
			File listOfFiles[] = dirFileObj.listFiles();

			if ((listOfFiles == null) || (listOfFiles.length <= 0)) {
				return true;
			}
			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isDirectory()) {
					createDirIfNeeded(tgtDir + fileSeparator + listOfFiles[i].getName());
					copyFiles(srcDir + fileSeparator + listOfFiles[i].getName(), tgtDir + fileSeparator + listOfFiles[i].getName());
				} else {
					File outputFile = new File(tgtDir + fileSeparator + listOfFiles[i].getName());
					System.out.println(tgtDir + fileSeparator + listOfFiles[i].getName());
					// A file is copied only when it is absent at the target; an existing file of
					// the same name is left as is, although its path was still printed.
					if (!outputFile.exists()) {
						try {
							outputFile.createNewFile();
							BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
							BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(srcDir + fileSeparator + listOfFiles[i].getName()));
							byte cache[] = new byte[1024];

							int count = 0;

							while ((count = inputStream.read(cache, 0, cache.length)) != -1) {
								outputStream.write(cache, 0, count);
							}

							outputStream.flush();
							outputStream.close();
							inputStream.close();
						} catch (Exception e) {
							System.out.println("Error " + e.getMessage());
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			System.out.println("Error " + e.getMessage());
		}
		return false;
	}

	public boolean createDirIfNeeded(String tgtDir) {
		File f = new File(tgtDir);
		if (!f.exists()) {
			return f.mkdirs();
		} else {
			return true;
		}
	}
}
