/*
 * Holds two global debug settings: an on/off switch, off by default, and a tag string.
 */
package com.example.timeselecter;

/**
 * 应用程序调试配置类
 */
public class AppConfig {

    public static boolean DEBUG_ENABLE = false;// 是否启用调试
    public static String DEBUG_TAG = "devuser";// 调试标签
}
