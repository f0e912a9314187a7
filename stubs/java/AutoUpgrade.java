import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Stand-in for the agent's auto-upgrade, the host that loads an upgrade hook:
 * java AutoUpgrade HELPER_CLASS INSTALL_DIR PACKAGE_DIR
 * creates HELPER_CLASS with INSTALL_DIR (ending in a separator) and calls its hooks around copying
 * each file of PACKAGE_DIR over INSTALL_DIR.
 */
public class AutoUpgrade {

    public static void main(String[] args) throws Exception {
        UpgradeHelper helper = (UpgradeHelper) Class.forName(args[0]).getConstructor(String.class).newInstance(args[1]);
        helper.preInstallProcessing();
        install(helper, args[1], new File(args[2]), "");
        helper.postInstallProcessing();
    }

    private static void install(UpgradeHelper helper, String installDir, File dir, String prefix) throws Exception {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            String path = prefix + files[i].getName();
            if (files[i].isDirectory()) {
                install(helper, installDir, files[i], path + File.separator);
                continue;
            }
            helper.filePreProcessing(path);
            File target = new File(installDir + path);
            target.getParentFile().mkdirs();
            FileInputStream in = new FileInputStream(files[i]);
            FileOutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
            helper.filePostProcessing(path);
        }
    }
}
