/*
 * Posts the activity's name and GCM registration ID to register.php in the background, then shows
 * the name in textView_name on the UI thread. The server reply is read but discarded, and an
 * IOException is only logged, so the name is shown whether or not the request succeeded.
 */
package com.peltara.area;

import android.os.AsyncTask;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class RegisterUserTask extends AsyncTask<Void, Void, String> {
	 
	final GcmActivity activity;

	RegisterUserTask(GcmActivity outer) {

		activity = outer;

	}
 
	@Override
	protected String doInBackground(Void... params) {
 
		HttpClient client = new DefaultHttpClient();
 
		HttpPost post = new HttpPost(
 
		BackendPost.url(activity, "register.php"));
 
		// POSTデータ送信処理
 
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();// POSTデータを追加していく「リスト」を作成
		// Both values are read from the activity when doInBackground runs, not when the task is
		// created, so regId must already be set by then.
		postParams.add(new BasicNameValuePair("name",  activity.name));
		postParams.add(new BasicNameValuePair("id",  activity.regId));
		
		try {
 
			post.setEntity(new UrlEncodedFormEntity(postParams, "utf-8"));// POSTデータを設定
 
			HttpResponse httpResponse = client.execute(post);// POST送信
 
			org.apache.http.HttpEntity entity = httpResponse.getEntity();
 
			// 文字列へ変換
 
			EntityUtils.toString(entity);
 
		} catch (IOException e) {
 
			e.printStackTrace();
 
		}
      
		// onPostExecute ignores this empty result.
		return "";
 
	}



	@Override
	protected void onPostExecute(String s) {
 
		TextView textView = (TextView) activity.findViewById(R.id.textView_name);// テキストビュー取得
		// activity.name is read here at completion, so the name shown is the one held when the
		// task finishes.
		textView.setText(this.activity.name);// ニックネーム表示
 
	}
}
