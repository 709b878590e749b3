package app.report;

public class DeviceParams {
}
