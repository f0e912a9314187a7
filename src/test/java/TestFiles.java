/*
 * Each write creates the parent folders, replaces the whole file and returns the file, so one call
 * can both make and name a fixture; text goes through UTF-8 both ways.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Reads and writes whole files for the tests, making parent folders as needed. */
class TestFiles {
    static File write(File file, byte[] bytes) throws Exception {
        // getParentFile is null for a bare name, so every file passed in must have a parent path.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    static File write(File file, String text) throws Exception {
        return write(file, text.getBytes("UTF-8"));
    }

    static byte[] bytes(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }

    static String read(File file) throws Exception {
        return new String(bytes(file), "UTF-8");
    }
}
