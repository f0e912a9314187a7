/*
 * Runs UpdateSecurityFiles.main with an old and a new install home built in a JUnit temporary
 * folder, then checks the trees it leaves. The first case expects the whole old lib/security to be
 * copied into the new lib/security_backup, and files absent from the new lib/security to be added
 * from the old one. The second expects an old home without lib/security to leave the new home as
 * it was, apart from an empty backup folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateSecurityFilesTest {
    @TempDir
    File dir;

    @Test
    void backsUpOldSecurityAndAddsMissingFiles() throws Exception {
        File oldHome = new File(dir, "old");
        File newHome = new File(dir, "new");
        TestFiles.write(new File(oldHome, "lib/security/java.security"), "old java.security");
        TestFiles.write(new File(oldHome, "lib/security/policy/limited/local.policy"), "old policy");
        TestFiles.write(new File(newHome, "lib/security/java.security"), "new java.security");
        // This stale backup must be replaced by the old home's copy.
        TestFiles.write(new File(newHome, "lib/security_backup/java.security"), "stale backup");

        UpdateSecurityFiles.main(new String[] {oldHome.getPath(), newHome.getPath()});

        assertEquals("old java.security", TestFiles.read(new File(newHome, "lib/security_backup/java.security")));
        assertEquals("old policy", TestFiles.read(new File(newHome, "lib/security_backup/policy/limited/local.policy")));
        assertEquals("new java.security", TestFiles.read(new File(newHome, "lib/security/java.security")));
        // local.policy existed only in the old home, so it is added, while the new java.security
        // is kept.
        assertEquals("old policy", TestFiles.read(new File(newHome, "lib/security/policy/limited/local.policy")));
    }

    @Test
    void oldHomeWithoutSecurityCopiesNothing() throws Exception {
        File oldHome = new File(dir, "old");
        File newHome = new File(dir, "new");
        oldHome.mkdirs();
        TestFiles.write(new File(newHome, "lib/security/java.security"), "new java.security");

        UpdateSecurityFiles.main(new String[] {oldHome.getPath(), newHome.getPath()});

        // list() is null for a missing folder, so this also requires security_backup to exist,
        // with nothing in it.
        assertEquals(0, new File(newHome, "lib/security_backup").list().length);
        assertEquals(1, new File(newHome, "lib/security").list().length);
        assertFalse(new File(oldHome, "lib/security").exists());
    }
}
