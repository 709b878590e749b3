package core;

public class AppContext {
}
