package disposables;

public class RewardDisposable {
}
