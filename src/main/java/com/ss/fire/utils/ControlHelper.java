package com.ss.fire.utils;

public class ControlHelper {
}
