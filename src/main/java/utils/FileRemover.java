package utils;

public class FileRemover {
}
