package ad.click;

public class AdClickHandler {
}
