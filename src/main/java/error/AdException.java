package error;

public class AdException {
}
