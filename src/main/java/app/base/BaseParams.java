package app.base;

public class BaseParams {
}
