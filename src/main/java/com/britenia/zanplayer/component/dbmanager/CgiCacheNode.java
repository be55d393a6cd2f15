/*
 * Plain record for one cached CGI response keyed by an MD5 string, plus a helper that hashes a
 * string to a lowercase hex MD5 or returns null for null or empty input.
 */
package com.britenia.zanplayer.component.dbmanager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Cgi缓存节点
public class CgiCacheNode {
    public String md5;          // md5值
    public String url;          // url地址
    public String json;         // 返回JSON
    public long   createTime;   // 创建时间

    private static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 always yields three hex digits, so substring(1) keeps a zero-padded
            // pair, e.g. 0x0a becomes "0a".
            ret.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
        }
        return ret.toString().toLowerCase();
    }

    // 计算MD5
    public static String computeMd5(String strUrl) {
        if (strUrl == null || strUrl.length() <= 0) {
            return null;
        }
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on that charset.
            msgDigest.update(strUrl.getBytes());
            byte[] digest = msgDigest.digest();
            return toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
