package device;

public class DeviceIdManager {
}
