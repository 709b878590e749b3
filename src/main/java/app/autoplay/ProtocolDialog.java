package app.autoplay;

public class ProtocolDialog {
}
