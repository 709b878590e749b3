package app.report;

public class SdkContext {
}
