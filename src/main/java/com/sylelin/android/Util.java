/*
 * Static helpers for lenient number parsing, turning URLs into file names, fetching HTTP bodies,
 * reading and writing whole files, and building a query string that names the app and device.
 */
package com.sylelin.android;

import android.app.Activity;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Util {

	//不是数字时返回0
	public static int getInt(String s) {
		return getInt(s, 0);
	}

	//不是数字时返回def
	public static int getInt(String s, int def) {
		try {
			// Spaces are trimmed, so " 12 " gives 12; a null string throws inside the try and also
			// yields def.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	//把URL变成可以做文件名的字符串
	public static String convertString(String url) {
		return url.replaceAll("[^\\w.-]", "_");
	}

	//返回GET(post为true时POST)得到的数据，失败返回null
	public static byte[] getHttpData(String url, boolean post) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(post ? "POST" : "GET");
			// For a status of 400 or above, getInputStream throws, so the method returns null for
			// a 404.
			InputStream in = conn.getInputStream();
			byte[] data = inputStreamToBytes(in);
			in.close();
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				// Runs on both success and failure, so the connection is released even when null
				// is returned.
				conn.disconnect();
			}
		}
	}

	public static void delFile(String path) {
		new File(path).delete();
	}

	public static void writeFileData(String path, byte[] data) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}

	public static byte[] readFileData(String path) throws IOException {
		FileInputStream fis = new FileInputStream(path);
		try {
			return inputStreamToBytes(fis);
		} finally {
			fis.close();
		}
	}

	public static byte[] inputStreamToBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads 8 KB at a time until read returns -1; the caller closes the stream.
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	//告诉服务器是哪个应用、哪种设备在请求
	public static String getApkmoreInfo(Activity act) throws IOException {
		// The package and model are URL-encoded because they may hold spaces or symbols; the SDK
		// level is a number and needs no encoding.
		return "package=" + URLEncoder.encode(act.getPackageName(), "UTF-8")
				+ "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
				+ "&sdk=" + Build.VERSION.SDK_INT;
	}
}
