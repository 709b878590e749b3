package callback;

public class AdCallbackHolder {
}
