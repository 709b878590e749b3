package config;

public class PreferenceStore {
}
