package app.autoplay;

public class PrivacyTipsDialog {
}
