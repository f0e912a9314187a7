/**
 * Stand-in for the agent's UpgradeHelper type, the calls that its auto-upgrade makes on an
 * upgrade hook around installing each file.
 */
public interface UpgradeHelper {
    public void preInstallProcessing();

    public void filePreProcessing(String file);

    public void filePostProcessing(String file);

    public void postInstallProcessing();
}
