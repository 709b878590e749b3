package com.ss.lib_ads.platform;

public class PlatformConfig {
}
