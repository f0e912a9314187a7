/*
 * Drives the ega_win2012_x64_725_1I hook end to end through AutoUpgrade.main, which builds the
 * hook with an install path and copies each package file over the install between the hook's
 * calls. One path merges the old eg_agent.jar into the packaged one through the backup
 * eg_agent.jar.old and logs to agent/logs/autoupgrade.log. The other compares the VM lines of JRE
 * and JRE_new, then either starts bin/JreUpgrade.bat or deletes JRE_new and the script; both
 * outcomes delete the hook's own class file. The java and script fixtures are shell scripts, so
 * these tests need a POSIX shell.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the hook through AutoUpgrade, the agent's stand-in, on install folders made here. */
class ega_win2012_x64_725_1ITest {
    @TempDir
    File dir;

    private File install(String name) {
        File install = new File(dir, name);
        // agent/logs is where the tests read autoupgrade.log, and lib is where eg_agent.jar lives.
        new File(install, "agent/logs").mkdirs();
        new File(install, "lib").mkdirs();
        return install;
    }

    private File packageDir() {
        File pkg = new File(dir, "package");
        pkg.mkdirs();
        return pkg;
    }

    private void upgrade(File install, File pkg) throws Exception {
        // The trailing separator is needed because AutoUpgrade builds each target as installDir
        // plus the relative path, with nothing between.
        AutoUpgrade.main(new String[] {"ega_win2012_x64_725_1I", install.getPath() + File.separator, pkg.getPath()});
    }

    /** Writes a jar of name and text pairs. */
    private static File jar(File file, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream out = new JarOutputStream(bytes);
        // entries must hold an even count, each name at i and its text at i + 1.
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new JarEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return TestFiles.write(file, bytes.toByteArray());
    }

    private static Map<String, String> entries(File file) throws Exception {
        // A TreeMap sorts by name, so comparisons ignore entry order in the jar.
        Map<String, String> entries = new TreeMap<String, String>();
        JarInputStream in = new JarInputStream(new FileInputStream(file));
        JarEntry entry;
        while ((entry = in.getNextJarEntry()) != null) {
            // On a JarInputStream, readAllBytes reads only the current entry's data.
            entries.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
        }
        in.close();
        return entries;
    }

    /** A java that prints the version line and the given VM line to stderr, as `java -version` does. */
    private static void java(File jreHome, String vmLine) throws Exception {
        File java = TestFiles.write(new File(jreHome, "bin/java"),
                "#!/bin/sh\necho 'openjdk version \"17.0.2\"' >&2\necho '" + vmLine + "' >&2\n");
        java.setExecutable(true);
    }

    private static File jreUpgradeScript(File install) throws Exception {
        File script = TestFiles.write(new File(install, "bin/JreUpgrade.bat"),
                "#!/bin/sh\necho \"$1\" > \"$1/switch.tmp\" && mv \"$1/switch.tmp\" \"$1/switched.txt\"\n");
        script.setExecutable(true);
        return script;
    }

    @Test
    void mergesOldJarIntoNewKeepingOldExClass() throws Exception {
        File install = install("install");
        File pkg = packageDir();
        jar(new File(install, "lib/eg_agent.jar"), "A.class", "old A", "B.class", "old B", "X_ex.class", "old X");
        jar(new File(pkg, "lib/eg_agent.jar"), "A.class", "new A", "D.class", "new D", "X_ex.class", "new X");

        upgrade(install, pkg);

        // A.class takes the new copy, B.class survives from the old jar, D.class comes from the
        // package, and X_ex.class keeps the old copy though both jars have it.
        Map<String, String> expected = new TreeMap<String, String>();
        expected.put("A.class", "new A");
        expected.put("B.class", "old B");
        expected.put("D.class", "new D");
        expected.put("X_ex.class", "old X");
        assertEquals(expected, entries(new File(install, "lib/eg_agent.jar")));
        // Neither the backup nor the temporary merge jar may remain.
        assertFalse(new File(install, "lib/eg_agent.jar.old").exists());
        assertFalse(new File(install, "lib/eg_agent_tmp.jar").exists());
        String log = TestFiles.read(new File(install, "agent/logs/autoupgrade.log"));
        // The logged path joins the install path, lib and the jar name with File.separator, as
        // AutoUpgrade builds them.
        assertTrue(log.contains("Has been renamed to " + install.getPath() + File.separator + "lib" + File.separator + "eg_agent.jar.old"));
        assertTrue(log.contains("Newly created eg_agent_tmp.jar has been renamed to eg_agent.jar"));
    }

    @Test
    void withoutBackupLogsErrorAndKeepsInstalledJar() throws Exception {
        File install = install("install");
        File pkg = packageDir();
        // No jar is installed beforehand, so there is no eg_agent.jar.old and the merge is
        // expected to be skipped.
        File newJar = jar(new File(pkg, "lib/eg_agent.jar"), "A.class", "new A");

        upgrade(install, pkg);

        assertArrayEquals(TestFiles.bytes(newJar), TestFiles.bytes(new File(install, "lib/eg_agent.jar")));
        String log = TestFiles.read(new File(install, "agent/logs/autoupgrade.log"));
        // The log text must match exactly, including the two spaces after the method name.
        assertTrue(log.contains("ERROR ega_win2012_x64_725_1I:addICTestsToAgentJar()  eg_agent.jar.old does not exist"));
    }

    @Test
    void sameBitnessRunsJreUpgradeWithInstallDir() throws Exception {
        // A space in the install folder must reach each command as part of one argument.
        File install = install("my install");
        // Both VM lines contain 64-Bit, which this test treats as the same bitness.
        java(new File(install, "JRE"), "OpenJDK 64-Bit Server VM");
        java(new File(install, "JRE_new"), "OpenJDK 64-Bit Server VM");
        jreUpgradeScript(install);
        // A file named after the hook class in the install root; the hook is expected to delete
        // it.
        File helperClass = TestFiles.write(new File(install, "ega_win2012_x64_725_1I.class"), "class");

        upgrade(install, packageDir());

        // The hook starts the script without waiting for it.
        File switched = new File(install, "switched.txt");
        // Polls up to 100 times at 100 ms, about ten seconds, because the script runs in its own
        // process.
        for (int i = 0; i < 100 && !switched.exists(); i++) {
            Thread.sleep(100);
        }
        // echo adds the newline, and the whole path with its space must arrive as one argument.
        assertEquals(install.getPath() + "\n", TestFiles.read(switched));
        assertTrue(new File(install, "JRE_new/bin/java").exists());
        assertFalse(helperClass.exists());
    }

    @Test
    void jreNewWithoutJavaOrOfOtherBitnessIsRemoved() throws Exception {
        // null means a JRE_new without bin/java; the second line lacks 64-Bit, so it differs in
        // bitness from JRE.
        String[] newVmLines = {null, "OpenJDK Server VM"};
        for (int i = 0; i < newVmLines.length; i++) {
            // Each case gets its own install folder so the two runs share no files.
            File install = install("my install" + i);
            java(new File(install, "JRE"), "OpenJDK 64-Bit Server VM");
            if (newVmLines[i] == null) {
                // JRE_new exists but has no java to run.
                new File(install, "JRE_new/lib").mkdirs();
            } else {
                java(new File(install, "JRE_new"), newVmLines[i]);
            }
            File script = jreUpgradeScript(install);
            File helperClass = TestFiles.write(new File(install, "ega_win2012_x64_725_1I.class"), "class");

            upgrade(install, packageDir());

            // In both cases JRE_new, the script and the class file must all be gone.
            assertFalse(new File(install, "JRE_new").exists());
            assertFalse(script.exists());
            assertFalse(helperClass.exists());
        }
    }
}
