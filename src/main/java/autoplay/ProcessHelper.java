package autoplay;

public class ProcessHelper {
}
