/*
 * Keeps the last response text of each account in a file named after the account id in the app's
 * cache directory; writeCache and readCache share the path from cacheFilePath.
 */
package com.zalnodor.balance.core.content.accounts;

import android.content.Context;

import com.zalnodor.balance.labels.FileUtils;

import java.io.File;

public final class FileCache {
	public static void writeCache(Context context, int accountId,
			String responseBody) {
		// Null text or text under 100 characters is not written, so the previous cache stays;
		// write errors are only printed.
		if (responseBody != null && responseBody.length() >= 100) {
			String path = cacheFilePath(context, accountId);
			try {
				FileUtils.writeText(new File(path), responseBody);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The cached text; empty when the file is missing or can't be read.
	 */
	public static String readCache(Context context, int accountId) {
		String path = cacheFilePath(context, accountId);
		String ret;
		try {
			ret = FileUtils.readText(new File(path));
		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		}
		return ret;
	}

	private static String cacheFilePath(Context context, int accountId) {
		return context.getCacheDir() + "/" + accountId + ".txt";
	}

}
