package install;

public class InstallController {
}
