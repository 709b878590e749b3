/*
 * Encrypts strings or raw bytes with AES in CBC mode with PKCS5 padding and turns the ciphertext
 * into text with BinaryEncoding, and reverses that for strings. The key is the password's bytes in
 * the platform default charset. The other two helpers write an okhttp RequestBody into an okio
 * Buffer and read it back, either as bytes parsed into an AdRequestBuilder or as UTF-8 text.
 */
package app.crypto;

import com.tapsdk.tapad.model.entities.AdRequestMessage;

import encoding.BinaryEncoding;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.RequestBody;
import okio.Buffer;

public class AesUtils {


    // The IV is taken from the first 16 bytes of the key.
    public static String encryptString(String string, String password) throws Exception {
        // Cipher.init rejects the key unless the password yields 16, 24 or 32 bytes, which selects
        // AES-128, AES-192 or AES-256.
        SecretKeySpec secretKey = new SecretKeySpec(password.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        byte[] ivSpecBytes = Arrays.copyOfRange(password.getBytes(), 0, 16);
        IvParameterSpec ivspec = new IvParameterSpec(ivSpecBytes);

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
        // The plaintext is also converted with the default charset, so turning the bytes from
        // decryptToBytes back into text needs that same charset.
        byte[] encbytes = cipher.doFinal(string.getBytes());
        return BinaryEncoding.getInstance().encode(encbytes);
    }

    /**
     * Inverse of encryptString and encryptBytes: the text is decoded back to ciphertext with the
     * same BinaryEncoding, and a wrong password usually fails the padding check with
     * BadPaddingException.
     */
    public static byte[] decryptToBytes(String string, String password) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(password.getBytes(), "AES");

        byte[] ivSpecBytes = Arrays.copyOfRange(password.getBytes(), 0, 16);
        IvParameterSpec ivspec = new IvParameterSpec(ivSpecBytes);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);

        return cipher.doFinal(BinaryEncoding.getInstance().decode(string));
    }

    public static String encryptBytes(byte[] bytes, String password) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        SecretKeySpec secretKey = new SecretKeySpec(password.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        byte[] ivSpecBytes = Arrays.copyOfRange(password.getBytes(), 0, 16);
        IvParameterSpec ivspec = new IvParameterSpec(ivSpecBytes);

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
        byte[] encbytes = cipher.doFinal(bytes);
        return BinaryEncoding.getInstance().encode(encbytes);
    }

    /**
     * The whole body is serialized into memory before parsing, so a large body is held in full.
     */
    public static AdRequestMessage.AdRequestBuilder parseRequestBody(RequestBody requestBody) throws IOException {
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);

        return AdRequestMessage.AdRequestBuilder.parseFrom(buffer.readByteArray());
    }

    public static String requestBodyToString(RequestBody requestBody) throws IOException {
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);

        return buffer.readUtf8();
    }


}
