/*
 * Maps the device brand reported by Build.BRAND to one of seven fixed lowercase keys, returning
 * "others" for a null or unlisted brand.
 */
package com.bs.smarttouch;

import android.os.Build;

import java.util.Locale;

/**
 * 品牌工具类
 */
public class BrandUtils {

    public static String getBrandKey() {
        if (Build.BRAND == null) {
            return "others";
        }
        // Lowercasing with Locale.ROOT makes the match case-insensitive and independent of the
        // device language, so "HUAWEI" and "Huawei" both give "huawei".
        switch (Build.BRAND.toLowerCase(Locale.ROOT)) {
            case "huawei":
                return "huawei";
            case "honor":
                return "honor";
            case "xiaomi":
                return "xiaomi";
            case "oppo":
                return "oppo";
            case "vivo":
                return "vivo";
            case "samsung":
                return "samsung";
            case "smartisan":
                return "smartisan";
            default:
                return "others";
        }
    }
}
