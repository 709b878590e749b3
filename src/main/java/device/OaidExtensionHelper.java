package device;

public class OaidExtensionHelper {
}
