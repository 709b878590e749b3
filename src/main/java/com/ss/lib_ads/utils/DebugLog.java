package com.ss.lib_ads.utils;

public class DebugLog {
}
