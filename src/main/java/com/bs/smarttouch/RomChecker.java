/*
 * Tells MIUI and Huawei phones apart by comparing the BrandUtils brand key; Honor counts as
 * Huawei.
 */
package com.bs.smarttouch;

/**
 * 系统（ROM）判断，依据 BrandUtils 给出的品牌
 */
public class RomChecker {

    public static boolean isMiui() {
        return "xiaomi".equals(BrandUtils.getBrandKey());
    }

    public static boolean isHuawei() {
        String brand = BrandUtils.getBrandKey();
        return "huawei".equals(brand) || "honor".equals(brand);
    }
}
