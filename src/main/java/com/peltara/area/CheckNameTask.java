/*
 * Sends the activity's name to kakunin.php in the background, then acts on the reply on the UI
 * thread. Three reply strings each show their own toast and finish the activity. Any other reply
 * sets the activity's registering flag and calls initGcm, which starts the next setup step.
 */
package com.peltara.area;

import android.os.AsyncTask;
import android.widget.Toast;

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

class CheckNameTask extends AsyncTask<Void, Void, String> {
 
	final GcmActivity activity;
 
	CheckNameTask(GcmActivity outer) {
 
		activity = outer;
 
	}
 
	// 名前の確認処理（重いのでバックグラウンドで）
	@Override
	protected String doInBackground(Void... params) {
 
		// A new client is made on each run, and the whole reply body is read as one string.
		HttpClient client = new DefaultHttpClient();
 
		HttpPost post = new HttpPost(
 
		BackendPost.url(activity, "kakunin.php"));
 
		// POSTデータ送信処理
 
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();// POSTデータを追加していく「リスト」を作成
 
		postParams.add(new BasicNameValuePair("name", activity.name));// POSTデータを「リスト」に追加
 
		// If the request throws, "error" is returned and onPostExecute closes the screen.
		String status ="";
 
		try {
 
			// The form is encoded as UTF-8, so a name with non-ASCII characters reaches the server
			// as typed.
			post.setEntity(new UrlEncodedFormEntity(postParams, "utf-8"));// POSTデータを設定
 
			HttpResponse httpResponse = client.execute(post);// POST送信
 
			org.apache.http.HttpEntity entity = httpResponse.getEntity();
 
 			status = EntityUtils.toString(entity);
 
		} catch (IOException e) {
 
			e.printStackTrace();
			status = "error";
 
		}
 
		return status;
 
	}
 
	/**
	 * Runs on the UI thread with the string doInBackground returned. The matching uses equals, so
	 * it is exact and case-sensitive: a reply such as "already" followed by a newline falls
	 * through to the registration branch.
	 */
	@Override
	protected void onPostExecute(String status) {
 
		// "already", "blank" and "error" each end the activity; any other reply continues to
		// registration.
		if(status.equals("already")){
			Toast.makeText(activity.getApplicationContext(),
					activity.getString(R.string.already_registered),
					Toast.LENGTH_LONG).show();
		activity.finish();
		}
		else if(status.equals("blank")) {
			Toast.makeText(activity.getApplicationContext(),
    				activity.getString(R.string.blank),Toast.LENGTH_LONG).show();
			activity.finish();
		}
		else if(status.equals("error")) {
			Toast.makeText(activity.getApplicationContext(),
    				activity.getString(R.string.dberror),Toast.LENGTH_LONG).show();
			activity.finish();
		}
		else{
 
		
		// The flag is set before initGcm is called in the same step.
		activity.registering = true;
		// 確認し終了。次の処理（初期化）に進む。
		activity.initGcm();
		}
 
	}
}
