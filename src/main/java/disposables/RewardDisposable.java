package disposables;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/** The subscriptions of one ad or download, disposed together. */
public class RewardDisposable {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public boolean add(Disposable disposable) {
        return disposables.add(disposable);
    }

    public void dispose() {
        disposables.dispose();
    }

    public boolean isDisposed() {
        return disposables.isDisposed();
    }
}
