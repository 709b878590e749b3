package video;

public class VideoPlayerView {
}
