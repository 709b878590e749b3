package events;

public class RetryDownloadEvent {
}
