package ad.utils;

public class ConsentManager {
}
