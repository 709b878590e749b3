package dialog;

public class ReminderDialog {
}
