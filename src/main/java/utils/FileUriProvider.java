package utils;

public class FileUriProvider {
}
