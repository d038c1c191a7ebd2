/*
 * Reads, writes and deletes cookies whose values are URL-encoded UTF-8, all with path "/".
 * addCookie normalizes a value by decoding and then re-encoding it, and getCookie decodes it
 * again, so text written by one reads back as plain text through the other. removeCookie uses the
 * same path so that the browser replaces the stored cookie. The ServletRequest and ServletResponse
 * overloads cast to the HTTP types and delegate.
 */
package com.altalix.framework.core.util;

import com.altalix.framework.core.context.HaitContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用于使用Cookie的工具类
 */
public class CookieUtil {
	
	/**
	 * 获取cookie值
	 * @param key cookie的key
	 * @param request
	 */
	public static String getCookie(String key,HttpServletRequest request){
		String cookieVal = null;
	
		// 取得cookie
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return cookieVal;
		}
	
		for (int i = 0; i < cookies.length; i++) {
			Cookie cookie = cookies[i];
			// Names match ignoring case and the first match wins; null is returned when there are
			// no cookies or none match.
			if (cookie.getName().equalsIgnoreCase(key)) {
				try {
					cookieVal = URLDecoder.decode(cookie.getValue(),"utf-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					HaitContext.getLogger().info("COOKIE","Cookie值的编码转换出错，请检查!");
					e.printStackTrace();
					cookieVal = cookie.getValue();
				}
				break;
			}
		}
		
		return cookieVal;
	}
	
	/**
	 * 获取cookie值
	 * @param key cookie的key
	 * @param request
	 */
	public static String getCookie(String key,ServletRequest request){
		// The cast makes overload resolution pick the HttpServletRequest version, so this method
		// does not call itself.
		return getCookie(key,(HttpServletRequest)request);
	}
	
	/**
	 * 添加cookie值
	 * @param key cookie的key
	 * @param val cookie的Value
	 * @param expiry cookie的过期时间,单位s
	 * @param response
	 */
	public static void addCookie(String key,String val,int expiry,HttpServletResponse response){
		
		// 为了保证格式的一致，先解码，再按uft-8编码
		String reVal = "";
		val = val == null ? "" : val;
		try {
			// Decoding first makes "a b" and "a%20b" both end up as "a+b", so already-encoded
			// input is not encoded twice.
			reVal = URLDecoder.decode(val, "UTF-8");
			reVal = URLEncoder.encode(reVal,"utf-8");
		} catch (Exception e) {
			HaitContext.getLogger().info("COOKIE","Cookie值的编码转换出错，请检查!");
			e.printStackTrace();
			// 无法解码的值（如单独的%）按原值编码
			reVal = URLEncoder.encode(val, StandardCharsets.UTF_8);
		}
		
		Cookie cookie = new Cookie(key,reVal);
		cookie.setMaxAge(expiry);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
	
	/**
	 * 添加cookie值
	 * @param key cookie的key
	 * @param val cookie的Value
	 * @param expiry cookie的过期时间
	 * @param response
	 */
	public static void addCookie(String key,String val,int expiry,ServletResponse response){
		addCookie(key,val,expiry,(HttpServletResponse)response);
	}
	
	/**
	 * 移除某个键值的cookie
	 * @param key cookie的key
	 * @param response
	 */
	public static void removeCookie(String key,HttpServletResponse response){
		Cookie cookie = new Cookie(key, null);
		// Max age 0 tells the browser to delete the cookie; the path must match the "/" used by
		// addCookie for the delete to apply.
		cookie.setMaxAge(0);
		cookie.setPath("/");
		
		response.addCookie(cookie);
	}
	
	/**
	 * 移除某个键值的cookie
	 * @param key cookie的key
	 * @param response
	 */
	public static void removeCookie(String key,ServletResponse response){
		removeCookie(key,(HttpServletResponse)response);
	}
}
