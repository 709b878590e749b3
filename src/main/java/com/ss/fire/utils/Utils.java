package com.ss.fire.utils;

public class Utils {
}
