/*
 * Reads the signed-in user's id, enterprise id and login token from the local cache, passing an
 * empty string as the default for each key.
 */
package com.britenia.sunday.helper;

/**
 * 获取用户信息帮助类
 */
public class UserInfoProvider {

    /**
     * 获取用户Id
     */
    public static String userId() {
        return CacheHelper.getCacheString("UserId", "");
    }


    /**
     * 获取用户企业Id
     */
    public static String enterpriseId() {
        return CacheHelper.getCacheString("EnterpriseId", "");
    }


    /**
     * 获取用户登录凭证TOKEN
     */
    public static String token() {
        return CacheHelper.getCacheString("token", "");
    }
}
