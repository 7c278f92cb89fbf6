/*
 * Builds backend addresses from the default preference "server" and sends form-encoded POSTs
 * there, returning the response body as text. The tasks in this package call post from
 * doInBackground, because the call blocks on the network until the reply is read.
 */
package com.peltara.area;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * バックエンドへの送信。送り先は既定のプリファレンス "server" のアドレスにページ名を付けたもの。
 */
final class BackendPost {

	private BackendPost() {
	}

	// ページのURL
	static String url(Context context, String page) {
		// The page name is appended directly, so the stored server address has to end with a slash
		// for "send.php" to become a path under it.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("server", "https://backend.example/") + page;
	}

	// 名前と値を交互に並べたPOSTデータを送り、応答の文字列を返す（失敗したときは空文字）
	static String post(Context context, String page, String... namesAndValues) {
		HttpPost post = new HttpPost(url(context, page));
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// Pairs are read two at a time, so ("name","A","id","x") becomes name=A and id=x. The
		// array needs an even length, or namesAndValues[i + 1] runs past the end.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			postParams.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		try {
			// UTF-8 form encoding lets non-ASCII values such as Japanese names reach the server
			// intact.
			post.setEntity(new UrlEncodedFormEntity(postParams, "utf-8"));
			return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
		} catch (IOException e) {
			e.printStackTrace();
			// On an IOException the stack trace is printed and "" is returned instead of throwing.
			return "";
		}
	}
}
