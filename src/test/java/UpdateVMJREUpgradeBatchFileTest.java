/*
 * Runs UpdateVMJREUpgradeBatchFile.main on an install folder in a JUnit temporary folder and
 * checks the RunAgent.bat it leaves. Lines with -Xrs lose the two -XX flags and other lines stay,
 * and a changed file comes back with LF endings and no blank lines. A file with nothing to change
 * keeps its exact bytes, and a missing file raises no error.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateVMJREUpgradeBatchFileTest {
    @TempDir
    File dir;

    // INSTALL_DIR + "\lib\RunAgent.bat" is a Windows path; here it names one file.
    private File runAgent() {
        return new File(dir.getPath() + File.separator + "inst\\lib\\RunAgent.bat");
    }

    private void run() {
        UpdateVMJREUpgradeBatchFile.main(new String[] {dir.getPath() + File.separator + "inst"});
    }

    @Test
    void dropsFlagsOnlyFromLinesWithXrs() throws Exception {
        TestFiles.write(runAgent(), "@echo off\r\n\r\n"
                + "java -Xrs -XX:+UseAdaptiveGCBoundary -XX:+UseCMSInitiatingOccupancyOnly -cp a Main\r\n"
                + "java -XX:+UseAdaptiveGCBoundary -XX:+UseCMSInitiatingOccupancyOnly Other\r\n");

        run();

        // Each dropped flag leaves one space in its place, so with the three original separators
        // five spaces follow -Xrs.
        assertEquals("@echo off\n"
                + "java -Xrs     -cp a Main\n"
                + "java -XX:+UseAdaptiveGCBoundary -XX:+UseCMSInitiatingOccupancyOnly Other\n",
                TestFiles.read(runAgent()));
    }

    @Test
    void fileWithNothingToChangeStaysByteForByte() throws Exception {
        // -Xrs and a flag both appear, but never on one line, so the CRLF endings and the blank
        // line must survive.
        byte[] text = "@echo off\r\n\r\njava -Xrs -cp a Main\r\njava -XX:+UseAdaptiveGCBoundary Other\r\n".getBytes("UTF-8");
        TestFiles.write(runAgent(), text);

        run();

        assertArrayEquals(text, TestFiles.bytes(runAgent()));
    }

    @Test
    void missingRunAgentIsNoError() {
        run();

        // The run must not create RunAgent.bat.
        assertFalse(runAgent().exists());
    }
}
