package encoding;

import android.util.Base64;

/** The text form of encrypted request bodies: Base64 without line breaks. */
public class BinaryEncoding {
    private static final BinaryEncoding INSTANCE = new BinaryEncoding();

    public static BinaryEncoding getInstance() {
        return INSTANCE;
    }

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
