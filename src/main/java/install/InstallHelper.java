package install;

public class InstallHelper {
}
