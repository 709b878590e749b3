package net.error;

public class ApiException {
}
