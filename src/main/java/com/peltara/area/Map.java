/*
 * An Android activity that lets the user draw closed paths on a Google map and keep them as
 * polygons marked safe (1) or dangerous (-1), stored per user as JSON in SharedPreferences. In pen
 * mode, map clicks drop path markers joined by polylines. Clicking one of those markers closes the
 * ring, and the marker listener then rejects rings that cross themselves or partly overlap a
 * polygon, inserts the ring in front of any polygon it fully contains, and redraws the nearest
 * container with its direct children cut out as holes. polygonVertices, polygons and polygonStates
 * are index-aligned, and each edit ends by serialising them through Past. onCreate rebuilds the
 * drawing from that JSON, and onResume starts a repeating timer that onPause cancels.
 */
package com.peltara.area;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class Map extends Activity {
	
	// 地図画面に関する変数
	GoogleMap googleMap;			// 地図オブジェクト
	SharedPreferences mainPrefs;						// メインのプリファレンス
	SharedPreferences pastPrefs;						// 保存してある地図のプリファレンス
	SharedPreferences.Editor prefsEditor;				// プリファレンス編集オブジェクト
	private LocationManager locationManager;			// 端末の位置をとるためのオブジェクト

	Gson gson = new Gson();								// JSON⇔JAVAオブジェクト

	/**
	 * The four mode flags are exclusive: each toolbar button sets its own flag to 1 and the rest
	 * to 0, and all are 0 until a button is pressed, so clicks do nothing until then.
	 */
	int penMode;										// 経路作成モードの状態
	int eraserMode;										// 経路削除モードの状態
	int safeFillMode;									// 安全モードの状態
	int fillOutMode;									// 危険モードの状態

	/**
	 * Set in onResume from the "color1" preference; a value other than "GRN" or "RED" leaves the
	 * previous sign in place.
	 */
	int colorSign = 1;									// エリアの色の状態（１：緑　－１：赤）
	
	/**
	 * polylines.get(i) joins pathMarkers i and i+1, so while a path is drawn this list is one
	 * shorter than pathMarkers; both eraser and ring-closing code index it on that basis.
	 */
	ArrayList<Polyline> polylines = new ArrayList<Polyline>();				// 経路線の配列
	/**
	 * Markers of the path being drawn, in click order; they are moved into polygonVertices when
	 * the ring is accepted, or removed from the map when it is rejected.
	 */
	ArrayList<Marker> pathMarkers = new ArrayList<Marker>();			// 経路端点マーカーの配列
	/**
	 * One marker list per polygon, ordered so that a polygon always comes before the polygons it
	 * fully contains; hole cutting and tap selection rely on this order.
	 */
	ArrayList<ArrayList<Marker>> polygonVertices = new ArrayList<ArrayList<Marker>>();	// 多角形端点マーカー配列の配列
	ArrayList<Polygon> polygons = new ArrayList<Polygon>();				// 多角形多角形の配列
	/**
	 * Same indices as polygonVertices and polygons; a new ring enters as -1 and the fill modes
	 * switch it to 1 or back.
	 */
	ArrayList<Integer> polygonStates = new ArrayList<Integer>();				// 多角形の状態の配列（１：安全　－１：危険）
	/**
	 * Layout is [polygon][vertex][0 = latitude, 1 = longitude]; it is rebuilt from the marker
	 * positions just before every save and read back in onCreate to recreate the markers.
	 */
	ArrayList<ArrayList<ArrayList<Double>>> savedCoords = new ArrayList<ArrayList<ArrayList<Double>>>();				// 多角形端点マーカーの座標の配列
	ArrayList<ArrayList<ArrayList<Double>>> backupCoords = new ArrayList<ArrayList<ArrayList<Double>>>();				// 多角形端点マーカーの座標のバックアップ配列
	/**
	 * Empty when nothing has been stored yet under sender+"js", which is the case that skips
	 * restoring.
	 */
	private String savedJson;							// 保存された地図状態のJSON

	/**
	 * Follows the camera through CameraChangeListener and is saved with the polygons, so a restart
	 * reopens at the last zoom.
	 */
	private float zoomLevel = 16.5f;					// ズームレベル
	private String moveMode = "walk";					// 移動手段
	private Past past; 									// 保存した地図の状態
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;	// 地図タイプ（現在は通常）
	private int visibleFlag = 1;

	// パーソナル情報
	String userName;				// ユーザー名
	String sender;					// ユーザーID
	String registrationId;			// GCM登録ID
	
	// 同期に使うための変数
	Timer refreshTimer = null;		// 繰り返し処理用のスレッド
	Handler handler = new Handler();
	
	// 広告表示に使う変数
	AdView adView;					// 広告ビュー
	LinearLayout adContainer;		// 広告容器

	// 最終の端末の位置（初期値は既定の位置）
	double latitude = 35.681382;
	/**
	 * Used as the camera target and marker position only when no position has been stored under
	 * sender+"lat".
	 */
	double longitude = 139.766084;

	// 各種UIの初期処理
	private void initMap(){
		// Expects googleMap, mainPrefs and sender to be set; onCreate calls it right after
		// obtaining the map.
		googleMap.setMapType(mapType);							// 初期の地図タイプを設定（現在は通常）
		googleMap.setMyLocationEnabled(false);

			// 最終端末位置が保存されていれば、その位置にカメラを向ける
			if(! mainPrefs.getString(sender+"lat", "").equals("")){
				// The position is stored as two strings under sender+"lat" and sender+"log", and
				// both are parsed only when the latitude string is non-empty.
				latitude = (Double.valueOf(mainPrefs.getString(sender+"lat","")));
				longitude = (Double.valueOf(mainPrefs.getString(sender+"log","")));
			}
			Log.d("senderlat",Double.toString(latitude));


		// The first camera view uses zoomLevel, which onCreate has already replaced with the saved
		// zoom when a saved state exists.
		CameraPosition pos = new CameraPosition.Builder()
								.target(new LatLng(latitude, longitude))	// 位置を中心に
								.zoom(zoomLevel)							// 初期のズーム度にセット
								.build();									// 設定終了
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));		// 設定を渡し、カメラを変える
		
		// 現在地マーカーを表示する
		MarkerOptions markerOpt = new MarkerOptions();	// マーカーオプションを設定
	    	markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.loc));			// 現在地画像を指定
	    	markerOpt.position(new LatLng(latitude, longitude));						// 位置を中心に
	    	markerOpt.anchor(0.5f, 0.5f);					// マーカーの中心座標を指定
		// 最終端末位置のタイトルをつける
			if(! mainPrefs.getString(sender+"lat", "").equals("")){
				// The title is built from stored integers without zero padding, so March 5 at 9:07
				// reads "3/5 9:7"; missing keys give 0.
				String month 	= Integer.toString(mainPrefs.getInt(sender+"month",0));
				String date 	= Integer.toString(mainPrefs.getInt(sender+"day",0));
				String hour 		= Integer.toString(mainPrefs.getInt(sender+"hour",0));
				String min		= Integer.toString(mainPrefs.getInt(sender+"minute",0));
				markerOpt.title(month+"/"+date+" "+hour+":"+min);

				Log.d("title",month+"/"+date+" "+hour+":"+min);
			}
			
	    	// Kept in a field so the marker listener can tell this marker apart and pass its
	    	// clicks through.
	    	currentMarker = googleMap.addMarker(markerOpt);			// マーカーを追加

	    	// 各UIのリスナーのロジックを設定
	    	googleMap.setOnMapClickListener(new MapClickListener());	// 地図クリック時のリスナー
	    	// Marker clicks carry ring closing and erasing, while map clicks carry drawing and
	    	// filling.
	    	googleMap.setOnMarkerClickListener(new MarkerClickListener());	// マーカークリック時のリスナー
	    	googleMap.setOnCameraChangeListener(new CameraChangeListener());
	}
	

	// 現在地に戻るボタン
	public void CameraMove(View v){
		// Recentres on the last stored position, not on a searched address, at the zoom the user
		// last chose.
		CameraPosition pos = new CameraPosition.Builder()
								.target(new LatLng(latitude, longitude))	// 位置を中心に
								.zoom(zoomLevel)							// 設定しているズームレベルのズーム度にセット
								.build();									// 設定終了
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));				// 設定を渡し、カメラを変える 
		
	}
	
	// 経路作成ボタン
	public void PenSet(View v){
		// Icon variant 2 marks the active tool and variant 1 the inactive ones, so each handler
		// resets all four buttons.
		penMode = 1;
		eraserMode = 0;
		safeFillMode = 0;
		fillOutMode = 0;
		((ImageButton)findViewById(R.id.pen_mode)).setImageResource(R.drawable.pen2);
		((ImageButton)findViewById(R.id.eraser_mode)).setImageResource(R.drawable.eraser1);
		((ImageButton)findViewById(R.id.safe_mode)).setImageResource(R.drawable.safe1);
		((ImageButton)findViewById(R.id.fillout_mode)).setImageResource(R.drawable.fill1);
	}
	
	// 経路削除ボタン
	public void EraserSet(View v){
		penMode = 0;
		eraserMode = 1;
		safeFillMode = 0;
		fillOutMode = 0;
		((ImageButton)findViewById(R.id.pen_mode)).setImageResource(R.drawable.pen1);
		((ImageButton)findViewById(R.id.eraser_mode)).setImageResource(R.drawable.eraser2);
		((ImageButton)findViewById(R.id.safe_mode)).setImageResource(R.drawable.safe1);
		((ImageButton)findViewById(R.id.fillout_mode)).setImageResource(R.drawable.fill1);
	}

	// 安全モードボタン
	public void FillSafe(View v){
		penMode = 0;
		eraserMode = 0;
		safeFillMode = 1;
		fillOutMode = 0;
		((ImageButton)findViewById(R.id.pen_mode)).setImageResource(R.drawable.pen1);
		((ImageButton)findViewById(R.id.eraser_mode)).setImageResource(R.drawable.eraser1);
		((ImageButton)findViewById(R.id.safe_mode)).setImageResource(R.drawable.safe2);
		((ImageButton)findViewById(R.id.fillout_mode)).setImageResource(R.drawable.fill1);
	}
	
	// 危険モードボタン
	public void FillOut(View v){
		penMode = 0;
		eraserMode = 0;
		safeFillMode = 0;
		fillOutMode = 1;
		((ImageButton)findViewById(R.id.pen_mode)).setImageResource(R.drawable.pen1);
		((ImageButton)findViewById(R.id.eraser_mode)).setImageResource(R.drawable.eraser1);
		((ImageButton)findViewById(R.id.safe_mode)).setImageResource(R.drawable.safe1);
		((ImageButton)findViewById(R.id.fillout_mode)).setImageResource(R.drawable.fill2);
	}
	
	// 経路を発信するボタン
	public void Launch(View v){
		Log.d("try to launch ","try to launch");
		// Both fields are reloaded from preferences each time, so changes made in other screens
		// are picked up before LaunchTask is started with this activity.
		registrationId = mainPrefs.getString("registration_id", "");
		userName = mainPrefs.getString("name","");

		// With no stored user ID nothing is started.
		if(!sender.equals("")){
			LaunchTask launchTask = new LaunchTask(this);
			launchTask.execute(null,null,null);
		}

	}
		
	// 終了ボタン
	public void Finish(View v){
		finish();
	}
	
	// 共有ボタン
	public void Share(View v){
		// Opens the same screen as the registration menu item.
		startActivity(new Intent(this, GcmActivity.class));
	}
	
	// マップをクリックした時のリスナー
	class MapClickListener implements GoogleMap.OnMapClickListener{
		
		// クリック時のメソッドをオーバーライド
		@Override
		public void onMapClick(LatLng pos) {
			// The click position is narrowed to float before the marker is placed, so the marker's
			// stored position is the rounded value.
			float lat = (float)pos.latitude;
			float lng = (float)pos.longitude;
			if(penMode == 1){
				// 経路の端点マーカーを設置する
	    		MarkerOptions options = new MarkerOptions();
	    		options.position(new LatLng(lat, lng));			// マーカー位置をクリックした位置に
	    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark0));		// マーカー画像を設置
	    		options.anchor(0.5f, 0.5f);					// マーカーの中心座標を指定
	    		Marker marker = googleMap.addMarker(options);		// マーカーを追加

	    		pathMarkers.add(marker);				// 追加したマーカーの配列に追加
	    		// A segment is drawn only once there are two markers, joining the previous one to
	    		// the new one, which keeps polylines one shorter than pathMarkers.
	    		if(pathMarkers.size() > 1){
	    			// 直前のマーカーとクリックした位置をつなぐ線を引く
	    			PolylineOptions polyOpt = new PolylineOptions();
	    			polyOpt.add(pathMarkers.get(pathMarkers.size()-2).getPosition());
	    			polyOpt.add(marker.getPosition());
	    			polyOpt.color(0xcc000000);
	    			polyOpt.width(10.0f);
	    			Polyline polyLine = googleMap.addPolyline(polyOpt);
	    			
	    			polylines.add(polyLine);							// 追加した線を、線の配列にも追加
	    		}
			}
			// In the fill modes every polygon containing the click is tested and the last index
			// wins; because containers come before their contents, that is the innermost polygon
			// hit.
			if(safeFillMode == 1){
				// どの多角形を塗るのか調べる
				int selected = -1;
				// Only the vertex lists are tested, so a click on a spot that is a hole of a
				// parent still selects the child drawn there.
				for(int i=0; i<polygonVertices.size(); i++){
					if(containsPoint(polygonVertices.get(i), pos)){
						selected = i;
					}
				}
				if(selected != -1){
					// The state and the fill colour change together so that the saved state
					// matches what is drawn.
					polygonStates.set(selected, new Integer(1));
					polygons.get(selected).setFillColor(0x44008000);
				}
			}
			if(fillOutMode == 1){
				// どの多角形を塗るのか調べる
				int selected = -1;
				for(int i=0; i<polygonVertices.size(); i++){
					if(containsPoint(polygonVertices.get(i), pos)){
						selected = i;
					}
				}
				if(selected != -1){
					polygonStates.set(selected, new Integer(-1));
					polygons.get(selected).setFillColor(0x44ff0000);
				}
			}
			
			// 現在の状態を保存する
			savedCoords.clear();
			// Runs after every map click in any mode and commits synchronously, so an edit is on
			// disk before the next click; the same block appears in the marker listener and
			// onPause.
			for(int i=0; i<polygonVertices.size(); i++){
				savedCoords.add(new ArrayList<ArrayList<Double>>());
				for(int j=0; j<polygonVertices.get(i).size(); j++){
					savedCoords.get(i).add(new ArrayList<Double>());
					savedCoords.get(i).get(j).add(0, polygonVertices.get(i).get(j).getPosition().latitude);
					savedCoords.get(i).get(j).add(1, polygonVertices.get(i).get(j).getPosition().longitude);
				}
			}
			
			// Past receives the current savedCoords and polygonStates lists together with the live
			// zoom.
			Past past = new Past(savedCoords, polygonStates, zoomLevel);
			prefsEditor = pastPrefs.edit();
			prefsEditor.putString(sender+"js",gson.toJson(past));
			prefsEditor.commit();
			
			
		}
	}
	
	/**
	 * Set in initMap; compared with every clicked marker before any mode logic runs.
	 */
	Marker currentMarker;
	
	// マップ上のマーカーをクリックしたときのリスナー
	class MarkerClickListener implements GoogleMap.OnMarkerClickListener{
		
		// クリック時のメソッドをオーバーライド
		@Override
		public boolean onMarkerClick(Marker marker) {
			// Handles both closing a drawn path into a polygon (pen mode) and deleting path points
			// or whole polygons (eraser mode); every branch that changes state returns true to
			// consume the click.
			Log.d("mark",marker.toString());
    		Log.d("genzai",currentMarker.toString());
		    		// A click on the current-position marker returns false so the map's default
		    		// marker handling runs.
		    		if(!marker.equals(currentMarker)){

		    			LatLng currentPos = marker.getPosition();
			    		// A ring needs at least three path markers; the clicked marker is matched
			    		// to a path marker by exact coordinates.
			    		if(penMode == 1 && pathMarkers.size() > 2){
			    			// クリックしたマーカーが経路端点マーカーのどれかと一致するか調べる
			    			// まずは経路端点マーカーを端から順に全調査
					    	for(int i=0; i<pathMarkers.size(); i++){
					    		// The first path marker at the clicked spot becomes the ring's
					    		// start and everything before it is dropped; for a path A-B-C-D-E
					    		// with C clicked, lines AB and BC and markers A and B go, leaving
					    		// C-D-E closed back to C.
					    		if(pathMarkers.get(i).getPosition().latitude == currentPos.latitude && pathMarkers.get(i).getPosition().longitude == currentPos.longitude){
					    			// i番目より前のマーカーと線を削除し、i番目のマーカーを始点とする
						    		for(int j=0; j<i; j++){
						    			polylines.get(0).remove();
						    			polylines.remove(0);
						    		}
						    		for(int j=0; j<i; j++){
						    			pathMarkers.get(0).remove();
						    			pathMarkers.remove(0);
						    		}

					    			// マーカーが3つ未満になるときは調査しない
					    			if(pathMarkers.size() < 3){
							    		// If fewer than three markers remain after trimming, the
							    		// whole path is discarded; j is never incremented because
							    		// index j shifts down with each removal.
							    		for(int j=0; j<polylines.size(); ){
							    			polylines.get(j).remove();
							    			polylines.remove(j);
							    		}
							    		for(int j=0; j<pathMarkers.size(); ){
							    			pathMarkers.get(j).remove();
							    			pathMarkers.remove(j);
							    		}
					    				return true;
					    			}
						    		
					    			// マーカーをひとつ確定し、別のすべてのマーカーをもうひとつ確定する
					    			for(int j=0; j<pathMarkers.size()-2; j++){
					    				// 隣の線分とは交差を調べない
					    				for(int k=j+2; k<pathMarkers.size(); k++){
					    					// マーカーの位置をstartとendとする
					    					LatLng start = pathMarkers.get(j).getPosition();
					    					// Each edge j→j+1 is compared with every edge k→k+1
					    					// that does not share a vertex with it, starting two
					    					// steps later; the last edge wraps to marker 0 to
					    					// close the ring.
					    					LatLng end = pathMarkers.get(j+1).getPosition();
					    					LatLng start2 = pathMarkers.get(k).getPosition();
					    					LatLng end2;

					    					// そのマーカーペアプラス1になるのがすでに最後のマーカーだったときの処理
					    					if(k == pathMarkers.size()-1){
					    						// Edge 0 and the closing edge share marker 0, yet
					    						// they are compared here; segmentsCross needs strict
					    						// sign changes, so a shared endpoint alone never
					    						// counts as a crossing.
					    						end2 = pathMarkers.get(0).getPosition();
						    					// Any crossing throws away the whole path, lines
						    					// first and then markers, and ends the click.
						    					if(segmentsCross(start, end, start2, end2)){
						    		    			// 線分が交差すれば経路を破棄し、クリック処理を終える
										    		while(polylines.size()>0){
										    			polylines.get(0).remove();
										    			polylines.remove(0);
										    		}
										    		while(pathMarkers.size()>0){
										    			pathMarkers.get(0).remove();
										    			pathMarkers.remove(0);
										    		}
									    			return true;

								    			}
					    					} else {
				    							end2 = pathMarkers.get(k+1).getPosition();
							    				if(segmentsCross(start, end, start2, end2)){
								    				// 線分が交差すれば経路を破棄し、クリック処理を終える
										    		while(polylines.size()>0){
										    			polylines.get(0).remove();
										    			polylines.remove(0);
										    		}
										    		while(pathMarkers.size()>0){
										    			pathMarkers.get(0).remove();
										    			pathMarkers.remove(0);
										    		}
									    			return true;
							    					
							    				}
					    					}
					    				}
					    			}
					    			
					    			// 既存の多角形と部分的に重なるのはだめ
					    			for(int j=0; j<polygonVertices.size(); j++){
					    				// まずは点を調査
						    			int inside = 0;
						    			// Counts how many vertices of the new ring fall inside
						    			// polygon j; some but not all means the ring straddles
						    			// that polygon's border.
						    			for(int k=0; k<pathMarkers.size(); k++){
						    				if(containsPoint(polygonVertices.get(j), pathMarkers.get(k).getPosition())){
						    					inside++;
						    				}
						    			}
						    			// All inside (a ring nested in j) or none inside is
						    			// allowed; only a mixed count rejects the path.
						    			if(inside > 0 && inside < pathMarkers.size()){
						    				// マーカーが多角形の外側にあると同時に内部にもある場合は経路を破棄する
								    		while(polylines.size()>0){
								    			polylines.get(0).remove();
								    			polylines.remove(0);
								    		}
								    		while(pathMarkers.size()>0){
								    			pathMarkers.get(0).remove();
								    			pathMarkers.remove(0);
								    		}
							    			return true;
						    			}
					    			}
					    			// 既存の多角形の端点も調査
					    			for(int j=0; j<polygonVertices.size(); j++){
						    			int inside = 0;
						    			// The reverse test counts polygon j's vertices inside the
						    			// new ring, catching a polygon that straddles the ring's
						    			// border.
						    			for(int k=0; k<polygonVertices.get(j).size(); k++){
						    				if(containsPoint(pathMarkers, polygonVertices.get(j).get(k).getPosition())){
						    					inside++;
						    				}
						    			}
						    			if(inside > 0 && inside < polygonVertices.get(j).size()){
						    				// 多角形の端点が経路の外側にあると同時に内部にもある場合は経路を破棄する
								    		while(polylines.size()>0){
								    			polylines.get(0).remove();
								    			polylines.remove(0);
								    		}
								    		while(pathMarkers.size()>0){
								    			pathMarkers.get(0).remove();
								    			pathMarkers.remove(0);
								    		}
							    			return true;
						    			}
					    			}
					    			
					    			
					    			// Defaults to appending after all polygons; it is lowered to
					    			// the first polygon whose vertices all lie inside the ring, so
					    			// the ring lands before the polygon it contains.
					    			int acceptable = polygonVertices.size();
					    			// 既存の多角形のすべての端点が新しい経路の中に収まっていたら、その多角形の位置に挿入する
					    			for(int j=0; j<polygonVertices.size(); j++){
					    				// The inner loop stops at the first vertex outside the
					    				// ring, and reaching the last vertex while still inside
					    				// proves the whole polygon is contained; for example, if
					    				// only polygon 1 of three is enclosed, acceptable becomes
					    				// 1 and that polygon shifts to index 2.
					    				for(int k=0; k<polygonVertices.get(j).size(); k++){
					    					if(containsPoint(pathMarkers, polygonVertices.get(j).get(k).getPosition())){
					    						if(k == polygonVertices.get(j).size()-1){
							    					acceptable = j;
							    					break;
					    						}
					    					} else {
					    						break;
					    					}
					    				}
					    				if(acceptable<polygonVertices.size()){
					    					break;
					    				}
										
					    			}
					    			
						    		// The path's Marker objects become the polygon's vertex
						    		// markers, staying on the map; the new list is a copy, so
						    		// clearing pathMarkers leaves it intact.
						    		polygonVertices.add(acceptable, new ArrayList<Marker>(pathMarkers));	// 経路の端点座標を、マーカーリストから座標の２次元配列に一括転送する
						    		pathMarkers.clear();
						    		
						    		// 以下の処理はいま引いている経路線をすべて削除するためのもの（面が確定すると線は不要になるので、）
						    		for(int j=0; j<polylines.size(); ){
						    			polylines.get(0).remove();
						    			polylines.remove(0);
						    		}

						    		// 新しくつくった面をもとにオプションを作成
						    		PolygonOptions polygonOpt = new PolygonOptions();
									// A new polygon is drawn in the danger colour to match the -1
									// state stored for it below.
									polygonOpt.addAll(toLatLngs(polygonVertices.get(acceptable)));
									polygonOpt.fillColor(0x44ff0000);
									polygonOpt.strokeColor(0xcc000000);
									polygonOpt.strokeWidth(10.0f);

						    		// Holds the children already cut as holes, so that
						    		// grandchildren lying wholly inside one of them are not cut
						    		// again; with ring R ⊃ P ⊃ Q, P becomes a hole and Q is
						    		// skipped.
						    		ArrayList<ArrayList<Marker>> drawn = new ArrayList<ArrayList<Marker>>();
						    		
						    		// 親の内側に描いてある子供がいたら穴として抜く
						    		if(acceptable+1 < polygonVertices.size()){
						    			// Only later indices can be contained polygons, because of
						    			// the ordering kept in polygonVertices.
						    			int greater = acceptable+1;
										while(greater<polygonVertices.size()){
											if(polygonRelation(polygonVertices.get(acceptable), polygonVertices.get(greater)) == 1 && !overlapsAny(drawn, polygonVertices.get(greater))){
												polygonOpt.addHole(toLatLngs(polygonVertices.get(greater)));
												drawn.add(polygonVertices.get(greater));
											}
											greater++;
										}
						    		}

						    		// 多角形を地図に追加する
						    		Polygon newPolygon = googleMap.addPolygon(polygonOpt);

						    		// 追加した多角形とその状態（危険）をリストに入れる
						    		polygons.add(acceptable, newPolygon);
						    		// Inserting at the same index as the vertices and the overlay
						    		// keeps the three lists aligned.
						    		polygonStates.add(acceptable, -1);
						    		
						    		// 親が存在していたらもう一度色を塗りなおす
						    		if(acceptable > 0){
						    			// 順番に真上から見ていって、被ったところで色を塗る
						    			int smaller = acceptable-1;
						    			// Walks back to the nearest earlier polygon that fully
						    			// contains the new one and rebuilds only that one, so its
						    			// holes now include the new ring; farther ancestors keep
						    			// their holes because the new ring lies inside an existing
						    			// hole of theirs.
						    			while(smaller>=0){
						    				if(polygonRelation(polygonVertices.get(smaller), polygonVertices.get(acceptable)) == 1){
							    				// 新しくつくる多角形を作成
							    	    		polygonOpt = new PolygonOptions();
												polygonOpt.addAll(toLatLngs(polygonVertices.get(smaller)));
												if(polygonStates.get(smaller).equals(-1)){
													polygonOpt.fillColor(0x44ff0000);
												} else {
													polygonOpt.fillColor(0x44008000);
												}
									    		polygonOpt.strokeColor(0xcc000000);
									    		polygonOpt.strokeWidth(10.0f);
												
									    		// 親のまわりに存在する子供を白紙にする
									    		drawn = new ArrayList<ArrayList<Marker>>();
									    		// The parent's fill colour comes from its stored
									    		// state, and its holes are recomputed from scratch
									    		// over every later polygon, with the same
									    		// direct-children-only rule.
									    		if(smaller+1 < polygonVertices.size()){
									    			int greater = smaller+1;
								    				while(greater<polygonVertices.size()){
									    				if(polygonRelation(polygonVertices.get(smaller), polygonVertices.get(greater)) == 1 && !overlapsAny(drawn, polygonVertices.get(greater))){
									    					polygonOpt.addHole(toLatLngs(polygonVertices.get(greater)));
									    					drawn.add(polygonVertices.get(greater));
									    				}
									    				greater++;
								    				}
									    		}
												
									    		// The old overlay is removed and the rebuilt one is
									    		// put at the same index, so the polygons list stays
									    		// aligned.
									    		polygons.get(smaller).remove();
									    		polygons.remove(smaller);
									    		
									    		// 新しくつくった多角形を追加
									    		Polygon replacePolygon = googleMap.addPolygon(polygonOpt);
									    		
									    		// 移動先に入れる
									    		polygons.add(smaller, replacePolygon);
									    		
									    		// 最初に被ったのを塗り替えたら他の命令をもスキップ
									    		break;
						    				}
						    				smaller--;
						    			}
						    		}
					    		}
				    		}
			    		}
			    		// Eraser clicks first look for a path marker; only when none matches do
			    		// they look for a polygon vertex.
			    		if(eraserMode == 1){
				    		// マーカーを端から順に全調査
					    	for(int i=0; i<pathMarkers.size(); i++){
					    		if(pathMarkers.get(i).getPosition().latitude == currentPos.latitude && pathMarkers.get(i).getPosition().longitude == currentPos.longitude){
				    				// 過去の線を削除する
									// 両端は特殊例
				    				if(i<pathMarkers.size()-1){
						    			// The line after the marker (index i) goes first, so that
						    			// index i-1 still points at the line before it; an end
						    			// marker has only one of the two.
						    			polylines.get(i).remove();
						    			polylines.remove(i);
				    				}
					    			if(i>0){
							    			polylines.get(i-1).remove();
							    			polylines.remove(i-1);
					    			}
					    			pathMarkers.remove(i);

				    				marker.remove();
	
				    				// 新しく線をつくる
							    	if(i>0 && i<pathMarkers.size()){
							    		// Only an interior marker gets a bridge; for A-B-C with B
							    		// erased, lines AB and BC are removed and a new line A-C
							    		// is inserted at index 0.
							    		PolylineOptions polyOpt = new PolylineOptions();
							    		polyOpt.add(pathMarkers.get(i-1).getPosition());
							    		polyOpt.add(pathMarkers.get(i).getPosition());
							    		polyOpt.color(0xcc000000);
							    		polyOpt.width(10.0f);
							    		Polyline polyLine = googleMap.addPolyline(polyOpt);
								    			
							    		polylines.add(i-1, polyLine);							// 追加した線を、線の配列にも追加
							    	}
						    		return true;
					    		}
					    	}
					    	// Erasing any vertex of a polygon deletes the whole polygon, and found
					    	// breaks both loops because the indices shift after removal.
					    	int found = 0;
					    	for(int i=0; i<polygonVertices.size(); i++){
					    		for(int j=0; j<polygonVertices.get(i).size();j++){
					    			if(polygonVertices.get(i).get(j).getPosition().latitude == currentPos.latitude && polygonVertices.get(i).get(j).getPosition().longitude == currentPos.longitude){
					    				// 元に戻す
					    				// 順番に真上から見ていって、被ったところで色を塗る
					    				if(i > 0){
									    	// The container is redrawn before the polygon is
									    	// removed; redrawPolygon leaves out index i from the
									    	// holes, so the container comes back filled where this
									    	// polygon was.
									    	redrawPolygon(i);
					    				}
					    				
					    				// 消すぽりごん
					    				while(polygonVertices.get(i).size() > 0){
					    					// Each vertex marker is taken off the map before the
					    					// list entries are dropped.
					    					polygonVertices.get(i).get(0).remove();
					    					polygonVertices.get(i).remove(0);
					    				}
					    				// Vertices, overlay and state are removed at the same
					    				// index to keep the lists aligned.
					    				polygonVertices.remove(i);
					    				polygons.get(i).remove();
					    				polygons.remove(i);
					    				polygonStates.remove(i);
						    			found = 1;
						    		}
						    		if(found == 1){
						    			break;
						    		}
					    		}
					    		if(found == 1){
					    			break;
					    		}
					    	}
			    		}
			    		// 現在の状態を保存する
						savedCoords.clear();
						// Saves after every marker click not on the current-position marker,
						// whether or not anything changed.
						for(int i=0; i<polygonVertices.size(); i++){
							savedCoords.add(new ArrayList<ArrayList<Double>>());
							for(int j=0; j<polygonVertices.get(i).size(); j++){
								savedCoords.get(i).add(new ArrayList<Double>());
								savedCoords.get(i).get(j).add(0, polygonVertices.get(i).get(j).getPosition().latitude);
								savedCoords.get(i).get(j).add(1, polygonVertices.get(i).get(j).getPosition().longitude);
							}
						}
						
						Past past = new Past(savedCoords, polygonStates, zoomLevel);
						prefsEditor = pastPrefs.edit();
						prefsEditor.putString(sender+"js",gson.toJson(past));
						prefsEditor.commit();
						

		    		} else {
		    			Log.d("genzai","genzai");
		    			// False lets the map handle the click on the current-position marker by
		    			// default.
		    			return false;
		    		}
		    		return true;
		}
	}
	class CameraChangeListener implements GoogleMap.OnCameraChangeListener{
		@Override
		public void onCameraChange(CameraPosition position) {
			// The value assigned here feeds zoomLevel, which CameraMove and each save reuse.
			zoomLevel = position.zoom;
			
		}
		
	}
	// 戻り値は 1：すべて内側、0：一部が内側、-1：内側にない
	public int polygonRelation(ArrayList<Marker> inside, ArrayList<Marker> outside){
		// Counts how many of the second list's vertices lie inside the first list's polygon: all
		// gives 1, some gives 0, none gives -1; with four vertices, counts of 4, 2 and 0 give 1, 0
		// and -1.
		int count = 0;
		for(int i=0; i<outside.size(); i++){
			if(containsPoint(inside, outside.get(i).getPosition())){
				count++;
			}
		}
		// An empty second list gives 0 == 0 and therefore 1.
		if(count == outside.size()){
			return 1;
		} else if (count > 0 && count < outside.size()){
			return 0;
		} else {
			return -1;
		}
	}
	public ArrayList<LatLng> toLatLngs(ArrayList<Marker> input){
		// Builds the point list that polygon options take, in the same order as the markers.
		ArrayList<LatLng> output = new ArrayList<LatLng>();
		for(int i=0; i<input.size(); i++){
			output.add(input.get(i).getPosition());
		}
		return output;
	}
	
	public void redrawPolygon(int index){
		PolygonOptions polygonOpt;
		// Searches back from index-1 for the nearest polygon that fully contains polygon index,
		// rebuilds it with fresh holes and stops after the first one found.
		for(int i=index-1; i>=0; i--){
			if(polygonRelation(polygonVertices.get(i), polygonVertices.get(index)) == 1){
				polygonOpt = new PolygonOptions();
				polygonOpt.addAll(toLatLngs(polygonVertices.get(i)));
				// States other than 1 or -1 leave the fill colour unset.
				if(polygonStates.get(i) == 1){
					polygonOpt.fillColor(0x44008000);
				}
				if(polygonStates.get(i) == -1){
					polygonOpt.fillColor(0x44ff0000);
				}
	    		polygonOpt.strokeColor(0xcc000000);
	    		polygonOpt.strokeWidth(10.0f);
				
	    		// 親のまわりに存在する子供を白紙にする
	    		if(i+1 < polygonVertices.size()){
	    			ArrayList<ArrayList<Marker>> deleted = new ArrayList<ArrayList<Marker>>();
	    			int greater = i+1;
    				while(greater<polygonVertices.size()){
	    				// index is skipped as a hole because the caller removes that polygon right
	    				// after this call.
	    				if(polygonRelation(polygonVertices.get(i), polygonVertices.get(greater)) == 1 && index != greater && !overlapsAny(deleted, polygonVertices.get(greater))){
	    					polygonOpt.addHole(toLatLngs(polygonVertices.get(greater)));
	    					deleted.add(polygonVertices.get(greater));
	    				}
	    				greater++;
    				}
	    		}
				
	    		// The rebuilt overlay replaces the old one at the same index.
	    		polygons.get(i).remove();
	    		polygons.remove(i);
	    		
	    		// 新しくつくった多角形を追加
	    		Polygon replacePolygon = googleMap.addPolygon(polygonOpt);
	    		
	    		// 移動先に入れる
	    		polygons.add(i, replacePolygon);
	    		
	    		// 最初に被ったのを塗り替えたら他の命令をもスキップ
	    		break;
			}
		}
	}
	
	public void searchAddress(String address){
		// 住所から緯度経度を取得
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try{
			// Asks the geocoder for at most one match for the typed text.
			List<Address> addressList = geocoder.getFromLocationName(address, 1);
			// 取得した住所の最初のものからfloat値の緯度経度を取得
			if(addressList != null && addressList.size() > 0){
				// With no match the camera stays where it is and no message is shown.
				Address addressResult = addressList.get(0);
				float lat = (float)addressResult.getLatitude();
				float lng = (float)addressResult.getLongitude();
				
				// 該当する住所の場所にカメラを向ける
				CameraPosition pos = new CameraPosition.Builder()
				.target(new LatLng(lat,lng))
				.zoom(16.5f)
				.build();
				// Searches always zoom to the fixed 16.5 rather than to zoomLevel.
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
				
			}
		} catch(IOException e){
			// Only an IOException shows the "address not found" message.
			Toast.makeText(getApplicationContext(), getString(R.string.can_not_find_address), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Built along with the activity and attached to the search view in onCreateOptionsMenu.
	 */
	private final SearchView.OnQueryTextListener queryListener = new MapSearchListener(this);
	
	// 線分の交差を調べるメソッド
	public boolean segmentsCross(LatLng start1, LatLng end1, LatLng start2, LatLng end2){
		// p and q give the side of segment 1's line on which each end of segment 2 lies, and r and
		// s do the same the other way round, with latitude as x and longitude as y; for
		// (0,0)-(2,2) against (0,2)-(2,0), p=-4, q=4, r=4, s=-4, so both products are negative and
		// the result is true.
		double p,q,r,s;
		p = (start1.latitude - end1.latitude)*(start2.longitude - start1.longitude) +
			(start1.longitude - end1.longitude)*(start1.latitude - start2.latitude);
		q = (start1.latitude - end1.latitude)*(end2.longitude - start1.longitude) +
			(start1.longitude - end1.longitude)*(start1.latitude - end2.latitude);
		r = (start2.latitude - end2.latitude)*(start1.longitude - start2.longitude) +
			(start2.longitude - end2.longitude)*(start2.latitude - start1.latitude);
		s = (start2.latitude - end2.latitude)*(end1.longitude - start2.longitude) +
			(start2.longitude - end2.longitude)*(start2.latitude - end1.latitude);
		// A zero product (touching at an endpoint, or collinear) does not count as a crossing.
		if(p*q < 0 && r*s < 0){
			return true;
		} else {
			return false;
		}
	}
	
	// 点が多角形の内側にあるかを交差数で判定する
	public boolean containsPoint(ArrayList<Marker> area, LatLng point){
		// Even-odd ray casting with latitude as x and longitude as y: a ray from the point toward
		// larger x is tested against each edge, and an odd number of crossings means inside.
		int nCross = 0;
		double px,py;
		px = point.latitude;
		py = point.longitude;
		// One extra slot repeats the first vertex so that edge i always runs from i to i+1,
		// including the closing edge.
		double[] x = new double[area.size()+1];
		double[] y = new double[area.size()+1];
		for(int i=0; i<area.size(); i++){
			x[i] = area.get(i).getPosition().latitude;
			y[i] = area.get(i).getPosition().longitude;
		}
		x[area.size()] = area.get(0).getPosition().latitude;
		y[area.size()] = area.get(0).getPosition().longitude;
		
		for(int i=0; i<area.size(); i++){
			// The half-open test (<= on one side, > on the other) counts a ray passing exactly
			// through a vertex once, and it excludes edges with equal y, so the division below
			// never divides by zero.
			if((y[i] <= py && y[i+1] > py) ||
					(y[i] > py && y[i+1] <= py)){
				// vt is how far along the edge the ray's y lies; for the square
				// (0,0),(0,2),(2,2),(2,0) and point (1,1), only edge (2,2)-(2,0) meets at x=2 > 1,
				// giving one crossing and therefore inside.
				double vt = (py - y[i]) / (y[i+1] - y[i]);
				if(px < x[i] + (vt * (x[i+1] - x[i]))){
					nCross++;
				}
			}
		}
		
		return (nCross % 2) == 1;
	}
	
	public boolean overlapsAny(ArrayList<ArrayList<Marker>> keeper, ArrayList<Marker> target){
		// True when target lies wholly inside any polygon in keeper; used to keep grandchildren
		// out of a parent's hole list.
		boolean overlaps = false;
		for(int i=0; i<keeper.size(); i++){
			if(polygonRelation(keeper.get(i), target) == 1){
				overlaps = true;
				break;
			}
		}
		return overlaps;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mainPrefs and sender must be loaded first, because every preference key below and in
		// initMap is prefixed with the user ID.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);

		// メインプリファレンスを取得
        mainPrefs = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
        
        // プリファレンスからユーザーＩＤを取得
		sender = mainPrefs.getString("sender", "");
		
		// 広告表示ここから
        // 広告作成
    	adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.BANNER);
		// Add the AdView to the view hierarchy. The view will have no size
		// until the ad is loaded.
		adContainer = (LinearLayout) findViewById(R.id.adContainer);
		// The ad view is created in code and placed in the layout's container before loading.
		adContainer.addView(adView);

		// 広告読み込み
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// 広告表示ここまで
                
        
		// 過去のマーカー履歴を読み込む
		pastPrefs = getSharedPreferences("preferenceTest",MODE_PRIVATE);
		// The saved drawing is stored under sender+"js" in the "preferenceTest" file, the same key
		// every save writes.
		savedJson = pastPrefs.getString(sender+"js", "");
		
		// ユーザーの記録を読み込む
		if(savedJson != ""){
			// Restores the states, coordinates and zoom before initMap, so the first camera view
			// uses the saved zoom.
			past = gson.fromJson(savedJson, Past.class);
			polygonStates = past.state;
			savedCoords = past.dou;
			zoomLevel = past.zoom;
		}

		// マップフラグメントをxmlから取り出す
		MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
		// initMap is called only after getMap has returned within the same try.
		try {
			// googleMapオブジェクトに格納して、さまざまなイベントリスナーを追加する
			googleMap = mapFragment.getMap();
			// 保持されたフラグメントの地図に残る前の画面の図形を消す
			googleMap.clear();
			
			// フラグメントの再生成時にｇｏｏｇｌｅＭａｐオブジェクトも再生成させないよう指定
			mapFragment.setRetainInstance(true);
			
			// ちょっとしたUI設定
			initMap();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.map_unavailable, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// 保存済みの地図状態をもとに図を再生させる
        if(savedJson != ""){
    		past = gson.fromJson(savedJson, Past.class);
    		polygonStates = past.state;
    		savedCoords = past.dou;
    		zoomLevel = past.zoom;
    		
    			// Each saved polygon is rebuilt in stored order, which preserves the rule that
    			// containers come before their contents.
    			for(int i=0; i<savedCoords.size(); i++){
    				polygonVertices.add(new ArrayList<Marker>());
    				for(int j=0; j< savedCoords.get(i).size(); j++){
						// 保存した座標をもとにマーカーオプションを設定
						MarkerOptions markerOpt = new MarkerOptions();
						// Index 0 is latitude and 1 is longitude, as written by the save blocks.
						markerOpt.position(new LatLng(savedCoords.get(i).get(j).get(0), savedCoords.get(i).get(j).get(1)));
						markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark0));
						markerOpt.anchor(0.5f, 0.5f);
    					polygonVertices.get(i).add(googleMap.addMarker(markerOpt));
    				}
    				
			    	// 新しくつくった面をもとにオプションを作成
			    	PolygonOptions polygonOpt = new PolygonOptions();
			    	polygonOpt.addAll(toLatLngs(polygonVertices.get(i)));
			    	// The fill colour follows the saved state: 1 gives the safe colour and -1 the
			    	// danger colour.
			    	if(polygonStates.get(i) == 1){
						polygonOpt.fillColor(0x44008000);
			    	}
			    	if(polygonStates.get(i) == -1){
						polygonOpt.fillColor(0x44ff0000);
			    	}
	    			polygonOpt.strokeColor(0xcc000000);
	    			polygonOpt.strokeWidth(10.0f);
    				polygons.add(googleMap.addPolygon(polygonOpt));
    				

		    		// 親があれば子供を穴として抜いて描きなおす
			    		if(i-1 >= 0){
			    			// As each polygon is restored, its nearest earlier container is
			    			// rebuilt with holes taken from the polygons restored so far; a parent
			    			// with several children is rebuilt once per child and ends with all of
			    			// them cut out.
			    			int smaller = i-1;
							while(smaller>=0){
								if(polygonRelation(polygonVertices.get(smaller), polygonVertices.get(i)) == 1){
					    			polygonOpt = new PolygonOptions();
					    			polygonOpt.addAll(toLatLngs(polygonVertices.get(smaller)));
		    		    			if(polygonStates.get(smaller) == -1){
		    		    				polygonOpt.fillColor(0x44ff0000);
		    		    			} else {
		    		    				polygonOpt.fillColor(0x44008000);
		    		    			}
		    		    			polygonOpt.strokeColor(0xcc000000);
		    		    			polygonOpt.strokeWidth(10.0f);
		    						
					    			// polygonVertices holds only indices up to i at this point, so
					    			// later polygons are added as holes when their own turn comes.
					    			if(smaller+1 < polygonVertices.size()){
					    				ArrayList<ArrayList<Marker>> drawn = new ArrayList<ArrayList<Marker>>();
										// 親の上に描いてある子供がいたら色を塗りなおす
										int greater = smaller+1;
										while(greater<polygonVertices.size()){
											if(polygonRelation(polygonVertices.get(smaller), polygonVertices.get(greater)) == 1 && !overlapsAny(drawn, polygonVertices.get(greater))){
												polygonOpt.addHole(toLatLngs(polygonVertices.get(greater)));
												drawn.add(polygonVertices.get(greater));
											}
											greater++;
										}
					    			}
					    			
					    			
				    				// The container's overlay is swapped at the same index,
				    				// keeping the polygons list aligned.
				    				polygons.get(smaller).remove();
				    				polygons.remove(smaller);
	    			
				    				// 新しくつくった多角形を追加
				    	    		Polygon replacePolygon = googleMap.addPolygon(polygonOpt);
	    			
				    	    		// 移動先に入れる
				    	    		polygons.add(smaller, replacePolygon);
	    			
	    	    		    		// 最初に被ったのを塗り替えたら他の命令をもスキップ
	    	    		    		break;
								}
								smaller--;
							}
			    		}
			    	}
		}

		// 設定のデフォルト値を読み込む
		PreferenceManager.setDefaultValues(this, R.xml.pref1, false);

		// 端末位置取得のためのオブジェクト
		locationManager = 
		(LocationManager) getSystemService(LOCATION_SERVICE);
		
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);

		// 位置検索オブジェクトの初期化
		final MenuItem searchItem = menu.findItem(R.id.search);
		// The search view is taken from the menu item's action view, which the menu resource
		// declares.
		final SearchView searchView = (SearchView)
				MenuItemCompat.getActionView(searchItem);
		
		searchView.setIconifiedByDefault(true);
		searchView.setSubmitButtonEnabled(false);
		searchView.setQueryHint(getString(R.string.action_search));
		// Typed queries go to MapSearchListener, created with this activity.
		searchView.setOnQueryTextListener(queryListener);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		// 設定ボタンが押されたとき
		switch(item.getItemId()){
		case R.id.settings_1:
			Intent intent = new Intent();
			// The settings screen is started by explicit package and class name instead of a class
			// reference.
			intent.setClassName("com.peltara.area", "com.peltara.area.Settings1Activity");
			startActivity(intent);
			break;
		case R.id.registration_id_button:
			startActivity(new Intent(this, GcmActivity.class));
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		// super.onPause is called after the ad call and before the drawing is saved.
		adView.pause();
		super.onPause();

		// 現在の状態を保存する
		savedCoords.clear();
		// Same save as after each click, so leaving the screen also stores the latest zoom.
		for(int i=0; i<polygonVertices.size(); i++){
			savedCoords.add(new ArrayList<ArrayList<Double>>());
			for(int j=0; j<polygonVertices.get(i).size(); j++){
				savedCoords.get(i).add(new ArrayList<Double>());
				savedCoords.get(i).get(j).add(0, polygonVertices.get(i).get(j).getPosition().latitude);
				savedCoords.get(i).get(j).add(1, polygonVertices.get(i).get(j).getPosition().longitude);
			}
		}
		
		Past past = new Past(savedCoords, polygonStates, zoomLevel);
		prefsEditor = pastPrefs.edit();
		prefsEditor.putString(sender+"js",gson.toJson(past));
		prefsEditor.commit();
		
		// タイマー処理を止める
		refreshTimer.cancel();
		// Cleared so that onResume always creates and schedules a new Timer.
		refreshTimer = null;
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		adView.resume();

	    // タイトルにユーザーIDがくるように
		((TextView)(findViewById(R.id.title))).setText(mainPrefs.getString("sender",""));

		
		// 設定を読み込み、変更があったら実際に適用する
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Settings are reread on every resume so that changes made in the settings screen take
		// effect on return.
		String col = preferences.getString("color1", "GRN");
		if(col.equals("GRN")){
			colorSign = 1;
		}

		if(col.equals("RED")){
			colorSign = -1;
		}
		// Defaults to "walk" when the preference has never been set.
		moveMode = preferences.getString("move1", "walk");
		
		// タイマースレッドを作成する
		Handler handler = new Handler();
		// This local Handler, not the field, is passed to the task, so the task posts through a
		// handler created on this thread during onResume.
		refreshTimer = new Timer(true);	// デーモンスレッドとして動かすtrueオプション
	    // The first run is after 1000 ms and then every 3000 ms, on a daemon thread that onPause
	    // stops.
	    refreshTimer.schedule(new MapRefreshTimerTask(this, handler), 1000, 3000);	// 動き出しを一秒後、その後三秒間隔で繰り返す

		
	}

	@Override
	public void onDestroy() {
		// 広告ビューを片付ける
		adView.destroy();
		super.onDestroy();
	}
}
