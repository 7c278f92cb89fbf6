/*
 * Posts the name, the current registration ID and oldRegId (sent as pid) to reregister.php in the
 * background, then shows the name in textView_name on the UI thread. As in RegisterUserTask, the
 * reply is read and discarded, and an IOException is only logged. The displayed name therefore
 * updates after both success and failure.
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

class ReregisterUserTask extends AsyncTask<Void, Void, String> {
	 
	final GcmActivity activity;
 
	ReregisterUserTask(GcmActivity outer) {

		activity = outer;
 
	}
 
	@Override
	protected String doInBackground(Void... params) {
 
		HttpClient client = new DefaultHttpClient();
 
		HttpPost post = new HttpPost(
 
		BackendPost.url(activity, "reregister.php"));
 
		// POSTデータ送信処理
 
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();// POSTデータを追加していく「リスト」を作成
 
		postParams.add(new BasicNameValuePair("name",  activity.name));
		postParams.add(new BasicNameValuePair("id",  activity.regId));
		// pid is the one field this request adds over the name and id that register.php receives;
		// all three values are read from the activity when the task runs.
		postParams.add(new BasicNameValuePair("pid",  activity.oldRegId));
 
		try {
 
			post.setEntity(new UrlEncodedFormEntity(postParams, "utf-8"));// POSTデータを設定
 
			HttpResponse httpResponse = client.execute(post);// POST送信
 
			org.apache.http.HttpEntity entity = httpResponse.getEntity();
 
			// 文字列へ変換
 
			EntityUtils.toString(entity);
 
		} catch (IOException e) {
 
			e.printStackTrace();
 
		}
      
		return "";
 
	}
 
	@Override
	protected void onPostExecute(String s) {
 
		TextView textView = (TextView) activity.findViewById(R.id.textView_name);// テキストビュー取得
		// The name is read from the activity on completion, so the name shown is the one held when
		// the task finishes.
		textView.setText(this.activity.name);// ニックネーム表示
 
	}
}
