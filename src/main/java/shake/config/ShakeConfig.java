package shake.config;

public class ShakeConfig {

    public final static class Option {
        public String label;
        public boolean enabled;
    }
}
