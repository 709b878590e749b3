package encoding;

public class BinaryEncoding {
}
