/*
 * Lets the user draw polygonal zones on a Google map, mark each one safe (green) or out (red), and
 * raises a notification when a location fix moves from one kind of area into the other. Map taps
 * and marker taps are routed by four mode flags that the toolbar buttons set. They build a pending
 * path of markers and polylines, and tapping one of the path's own markers closes it into a zone
 * if the loop neither crosses itself nor partly overlaps an existing zone. Zones, their polygons
 * and their states live in three index-aligned lists, ordered so that a container comes before the
 * zones inside it, which lets outer polygons be drawn with inner zones as holes. onPause writes
 * zone coordinates, states and zoom as JSON to preferences and starts TrackerService, onCreate
 * redraws everything from that JSON, and onResume reloads the settings and stops the service.
 */
package com.peltara.area;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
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

/**
 * 
 *MainActivity
 *（地図上の領域の編集と、GPS関係の処理を行います。）
 *
 */

public class MainActivity extends Activity implements LocationListener {
	/**
	 * Assigned only in onPause, where it commits the serialized zone state.
	 */
	SharedPreferences.Editor prefsEditor;
	/**
	 * Preference file "preferenceTest"; key "js" holds the JSON of a Past built from zoneCoords,
	 * zoneStates and zoom.
	 */
	SharedPreferences appPrefs;
	
	//広告表示
	AdView adView;
	private static final String AD_UNIT_ID="ca-app-pub-0000000000000000/0000000000";
	LinearLayout adContainer;
	
	//自位置付近にある領域情報を保持
	private ArrayList<Marker> currentZone;
	
	// 設定された住所
	String address;
	
	// 保存された領域データ
	Gson gson = new Gson();
	/**
	 * Raw JSON read in onCreate. savedState is the Past parsed from it, and its state, dou and
	 * zoom fields replace zoneStates, zoneCoords and zoom.
	 */
	private String savedJson; 
	private Past savedState;
	
	// ローカルでも色を塗るためのサインを用意
	int colorSign = 1;
	
	// 緑か赤のどちらの地域内にあるかを判別するための変数
	private int insideState = 1;
	
    // 後から追加する地域ポリゴンを保持する配列たち
	ArrayList<Polyline> pathPolylines = new ArrayList<Polyline>();
    /**
     * Pending path being drawn in pen mode. While the path has markers, polyline i joins marker i
     * and marker i+1, so pathPolylines holds one entry fewer than pathMarkers; the eraser and the
     * loop-closing code index on that rule.
     */
    ArrayList<Marker> pathMarkers = new ArrayList<Marker>();
    /**
     * Each zone is its list of vertex markers. A zone is inserted before any zone whose vertices
     * all lie inside it, so containers precede the zones they contain.
     */
    ArrayList<ArrayList<Marker>> zones = new ArrayList<ArrayList<Marker>>();
    /**
     * Same index as zones; adding or removing a zone must touch zones, zonePolygons and zoneStates
     * together.
     */
    ArrayList<Polygon> zonePolygons = new ArrayList<Polygon>();
    /**
     * 1 for a safe (green) zone and -1 for an out (red) zone. New zones start at -1.
     */
    ArrayList<Integer> zoneStates = new ArrayList<Integer>();
    //保存のためにcoordinatesを定義
    ArrayList<ArrayList<ArrayList<Double>>> zoneCoords = new ArrayList<ArrayList<ArrayList<Double>>>();
    ArrayList<ArrayList<ArrayList<Double>>> savedZoneCoords = new ArrayList<ArrayList<ArrayList<Double>>>();
	
	// 地図データ
	private GoogleMap map;
	/**
	 * Replaced by a new marker on every accepted location fix.
	 */
	private Marker currentMarker;
	/**
	 * Kept current by CameraZoomListener, saved in onPause, and reused by CameraMove and initMap.
	 */
	private float zoom = 16.5f;
	
	// 今のところ「walk」に設定されている
	String moveMode = "walk";
	
	// 機能ボタンの画像の状態を示す変数
	int eraseMode;
	/**
	 * Together with eraseMode, exactly one of these flags is 1 after a toolbar handler runs. All
	 * four start at 0, so taps change nothing until a tool is picked.
	 */
	int penMode;
	int fillSafeMode;
	int fillOutMode;
	
	// 通知にバイブレーションを設定するかしないかの区別
	private int vibrateOn = 1;
	
	/**
	 * GCM Class
	 *  
	 */
	private SharedPreferences receiverPrefs;
	/**
	 * These four fields are filled by sendLocation just before SendLocationTask is started with
	 * this activity.
	 */
	String receiver;
	String userName;
	String registrationId;
	double latitude;
	double longitude;
	/**
	 * -1 until onResume finds a non-empty stored receiver, then 1. No shown code sets it back.
	 */
	private int hasReceiver=-1;
	
	/**
	 * Service Class
	 *  
	 */
	// TrackerService
	TrackerService trackerService;
	/**
	 * Built in onCreate and used by onPause to start and bind the tracker service.
	 */
	Intent trackerIntent;
	// ServiceConnection
	private ServiceConnection trackerConnection=new MainServiceConnection(this);
	
	// 位置情報の処理
	private LocationManager locationManager;
    /**
     * Last fix that passed isBetterLocation; CameraMove returns the camera to it.
     */
    Location lastLocation;
    /**
     * Accepts a fix on provider and accuracy alone. GPS needs accuracy under 50 m in either mode,
     * while network needs under 10 m in walk mode and under 20 m otherwise. For example, a network
     * fix of 15 m is rejected while walking but accepted in any other mode. Fixes from any other
     * provider name are always rejected.
     */
    protected boolean isBetterLocation(Location newLocation, Location currentLocation) {
    	if(moveMode.equals("walk")){
    		Log.d("walk",Float.valueOf(newLocation.getAccuracy()).toString());
    		return (newLocation.getAccuracy()<50 && newLocation.getProvider().equals("gps"))
    				||(newLocation.getAccuracy()<10 && newLocation.getProvider().equals("network"));
    	}else{
    		return (newLocation.getAccuracy()<50 && newLocation.getProvider().equals("gps"))
    				||(newLocation.getAccuracy()<20 && newLocation.getProvider().equals("network"));
    	}
    }
	
    /**
     * Must run after map is non-null. It centres the camera on the last known GPS or passive
     * position, places the current-position marker there, and installs the tap, marker and camera
     * listeners.
     */
    private void initMap() {
    	map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    	
    	map.setMyLocationEnabled(false);
    	double srcX;
    	double srcY;
    	LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
    	// GPS機能から位置情報を取得
    	Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	// GPS機能から取得できない場合はパッシブプロバイダを使う
    	if (location == null) {
    		location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    	}
    	if (location != null) {
    		srcX=location.getLatitude();
    		srcY=location.getLongitude();
    		
    	} else {
    		//東京駅に設定
    		srcX=35.681382;
    		srcY=139.766084;
    	}
    	// zoom may already hold the value restored from saved JSON, because onCreate parses it
    	// before calling initMap.
    	CameraPosition cp = new CameraPosition.Builder()
    		.target(new LatLng(srcX,srcY))
    		.zoom(zoom)
            .build();
    	map.moveCamera(CameraUpdateFactory.newCameraPosition(cp) );
            
    	MarkerOptions options = new MarkerOptions();
    	options.icon( BitmapDescriptorFactory.fromResource(R.drawable.currentmarker) );
    	options.position( new LatLng(srcX,srcY) );
    	options.anchor(0.5f,0.5f);
    	currentMarker = map.addMarker(options);
    	
    	map.setOnMapClickListener(new MapClickListener());
    	map.setOnMarkerClickListener(new MarkerClickListener());
    	
    	map.setOnCameraChangeListener(new CameraZoomListener());
    }
    
    /**
     * Copies every camera zoom change into the zoom field, so the saved state and later camera
     * moves keep the user's zoom.
     */
    class CameraZoomListener implements GoogleMap.OnCameraChangeListener{

		@Override
		public void onCameraChange(CameraPosition position) {
			MainActivity.this.zoom=position.zoom;
			
		}
    	
    }
    
    /**
     * Handles taps on empty map area: pen mode extends the pending path, and the two fill modes
     * set the state of the zone under the tap.
     */
    class MapClickListener implements GoogleMap.OnMapClickListener{

		@Override
		public void onMapClick(LatLng position) {
			
			// The pen marker is placed at these float-rounded coordinates, while the fill modes
			// test the unrounded tap position.
			float lat = (float) position.latitude;
			float lng = (float) position.longitude;
			int j;
				
			if(penMode==1) {

				MarkerOptions options = new MarkerOptions();
		    	options.position( new LatLng(lat, lng));
		    	options.icon( BitmapDescriptorFactory.fromResource(R.drawable.pinmarker) );
		    	options.anchor(0.5f,0.5f);
				Marker marker = map.addMarker(options);
				pathMarkers.add(marker);
				
				// From the second marker on, a segment is drawn from the previous marker to the
				// new one and appended, which keeps polyline i between markers i and i+1.
				if(pathMarkers.size()>1){
			        PolylineOptions polylineOptions = new PolylineOptions();
			        polylineOptions.add(pathMarkers.get(pathMarkers.size()-2).getPosition());
			        polylineOptions.add(marker.getPosition());
			        polylineOptions.color(0xCC000000);
			        polylineOptions.width(10.0f);
			        
			        Polyline polyline = map.addPolyline(polylineOptions);
			        
			        pathPolylines.add(polyline);
				}
				
			}
			
			if(fillSafeMode==1) {
				// The loop keeps the last zone that contains the tap. Because contained zones come
				// after their containers, that is the innermost one. For example, a tap inside
				// zone B, which sits inside zone A, matches both, and j ends at B's index.
				j=-1;
				for(int i=0;i<zones.size();i++){
					if(pointInZone(zones.get(i),position)){
						j=i;
					}
				}
				if(j!=-1){
				// State 1 marks the zone safe, and its polygon gets the same green value used for
				// safe zones elsewhere.
				zoneStates.set(j, new Integer(1));
				zonePolygons.get(j).setFillColor(0x44008000);
				}
				
			}
			
			if(fillOutMode==1) {
				j=-1;
				for(int i=0;i<zones.size();i++){
					if(pointInZone(zones.get(i),position)){
						j=i;
					}
				}
				if(j!=-1){
				// State -1 marks the zone out, and its polygon gets the red value used for new and
				// out zones.
				zoneStates.set(j, new Integer(-1));
				zonePolygons.get(j).setFillColor(0x44FF0000);
				}
				
			}
			
		}
    	
    }
    
    /**
     * Always returns true, which consumes the marker click. In pen mode a tap on a path marker
     * closes the loop. In eraser mode a tap on a path marker removes that point, and a tap on a
     * zone vertex deletes the whole zone.
     */
    class MarkerClickListener implements GoogleMap.OnMarkerClickListener{

		@Override
		public boolean onMarkerClick(Marker marker) {
			
			
			int i, j, k, l;
			LatLng position = marker.getPosition();
			
			
			// ペンモードでの動き
			if(penMode==1){
				// Closing needs more than two path markers; otherwise the pen tap ends at the
				// eraser check, which is off.
				if(pathMarkers.size()>2){
					
					// この中にペンモード実行時の処理
					for(i=0;i<pathMarkers.size();i++){
						// A marker is recognised by exact coordinate equality with a path marker.
						// If two path markers share coordinates, the first one wins.
						if(pathMarkers.get(i).getPosition().latitude==position.latitude && pathMarkers.get(i).getPosition().longitude==position.longitude){
							
							// クリックした点より前の点を消去し、その点を始点とするループを新しい地域とする。
							
							for(j=0;j<i;j++){
								pathPolylines.get(0).remove();
								pathPolylines.remove(0);
							}
							for(j=0;j<i;j++){
								pathMarkers.get(0).remove();
								pathMarkers.remove(0);
							}
							
							
							// If fewer than three points remain, the whole path is discarded
							// instead of forming a zone.
							if(pathMarkers.size()<3){
								for(j=0;j<pathPolylines.size();){
									pathPolylines.get(0).remove();
									pathPolylines.remove(0);
								}
								for(j=0;j<pathMarkers.size();){
									pathMarkers.get(0).remove();
									pathMarkers.remove(0);
								}
								
								return true;
							}
							
							
							
							// 辺同士が交差している場合は、描いた点と線をすべて消去
							for(j=0;j<pathMarkers.size()-2;j++){
								for(k=j+2;k<pathMarkers.size();k++){
									
									if(k==pathMarkers.size()-1){
										if(segmentsIntersect(pathMarkers.get(j).getPosition(), pathMarkers.get(j+1).getPosition(), pathMarkers.get(k).getPosition(), pathMarkers.get(0).getPosition())){
											
											for(l=0;l<pathPolylines.size();){
												pathPolylines.get(0).remove();
												pathPolylines.remove(0);
											}
											for(l=0;l<pathMarkers.size();){
												pathMarkers.get(0).remove();
												pathMarkers.remove(0);
											}
											
											return true;
										}
									}
									
									else{
										if(segmentsIntersect(pathMarkers.get(j).getPosition(), pathMarkers.get(j+1).getPosition(), pathMarkers.get(k).getPosition(), pathMarkers.get(k+1).getPosition())){
											
											for(l=0;l<pathPolylines.size();){
												pathPolylines.get(0).remove();
												pathPolylines.remove(0);
											}
											for(l=0;l<pathMarkers.size();){
												pathMarkers.get(0).remove();
												pathMarkers.remove(0);
											}
											
											return true;
										}
									}
									
								}
							}
							
							
							// すでにある領域と部分的に重なる場合も、描いた点と線をすべて消去
							for(j=0;j<zones.size();j++){
								int k1=0;
								for(k=0;k<pathMarkers.size();k++){
									k1=pointInZone(zones.get(j),pathMarkers.get(k).getPosition())?k1+1:k1;
								}
								
								if(k1>0 && k1<pathMarkers.size()){
									for(l=0;l<pathPolylines.size();){
										pathPolylines.get(0).remove();
										pathPolylines.remove(0);
									}
									for(l=0;l<pathMarkers.size();){
										pathMarkers.get(0).remove();
										pathMarkers.remove(0);
									}
									
									return true;
								}
							}
							// The same partial test is run the other way, counting each existing
							// zone's vertices inside the new path.
							for(j=0;j<zones.size();j++){
								int k1=0;
								for(k=0;k<zones.get(j).size();k++){
									if(pointInZone(pathMarkers,zones.get(j).get(k).getPosition())){
										k1++;
									}
								}
								if(k1>0 && k1<zones.get(j).size()){
									for(l=0;l<pathPolylines.size();){
										pathPolylines.get(0).remove();
										pathPolylines.remove(0);
									}
									for(l=0;l<pathMarkers.size();){
										pathMarkers.get(0).remove();
										pathMarkers.remove(0);
									}
									
									return true;
								}
							}
							
							
							// マーカーの位置が正しいので、新領域の作成
							boolean searching=true;
								
							// The insertion index is the first zone whose every vertex lies inside
							// the new path, so the new container lands before it. With no such
							// zone, the new zone is appended; searching only serves to break out of
							// the outer loop.
							int zoneIndex = zones.size();
							for(k=0;k<zones.size();k++){
								for(l=0;l<zones.get(k).size();l++){
									if(!pointInZone(pathMarkers, zones.get(k).get(l).getPosition())){
										break;
									}
									if(l==zones.get(k).size()-1){
										zoneIndex = k;
										searching=false;
										break;
									}
								}
								if(!searching){
									break;
								}
							}
							
							// A copy is stored because pathMarkers is cleared next. The marker
							// objects now belong to the zone.
							zones.add(zoneIndex, new ArrayList<Marker>(pathMarkers));
							pathMarkers.clear();
							

							for(j=0;j<pathPolylines.size();){
								pathPolylines.get(0).remove();
								pathPolylines.remove(0);
							}
							
							// 本ポリゴンを作る方法
							PolygonOptions polyOptions = new PolygonOptions();
						
							// New zones are filled red to match the initial state -1 added below.
							polyOptions.addAll(toLatLngs(zones.get(zoneIndex)));
							polyOptions.fillColor(0x44FF0000);
							polyOptions.strokeColor(0xCC000000);
							polyOptions.strokeWidth(10.0f);
							
							ArrayList<ArrayList<Marker>> holeZones = new ArrayList<ArrayList<Marker>>();
							
							// Later zones lying wholly inside the new zone become its holes,
							// except those already inside a chosen hole, so only direct children
							// cut holes. For example, if the new zone A contains B and B contains
							// C, A gets B as a hole but not C.
							if(zoneIndex+1<zones.size()){
								for(k=zoneIndex+1;k<zones.size();k++){
									if(zoneRelation(zones.get(zoneIndex),zones.get(k))==1
											&& !overlapsAnyZone(holeZones,zones.get(k))){
										polyOptions.addHole(toLatLngs(zones.get(k)));
										holeZones.add(zones.get(k));
									}
								}
							}
							
							Polygon polygon = map.addPolygon(polyOptions);
							zonePolygons.add(zoneIndex,polygon);
							zoneStates.add(zoneIndex, Integer.valueOf(-1));
							
									
							// The nearest earlier zone that wholly contains the new zone is
							// rebuilt so that the new zone becomes one of its holes. Only that
							// innermost container is redrawn, keeping its state colour.
							if(zoneIndex>0){
								for(k=zoneIndex-1;k>=0;k--){
									if(zoneRelation(zones.get(k),zones.get(zoneIndex))==1){
										
										PolygonOptions polyOptions_k = new PolygonOptions();
										
										polyOptions_k.addAll(toLatLngs(zones.get(k)));
										if(zoneStates.get(k)==-1){
											polyOptions_k.fillColor(0x44FF0000);
										}else{
											polyOptions_k.fillColor(0x44008000);
										}
										polyOptions_k.strokeColor(0xCC000000);
										polyOptions_k.strokeWidth(10.0f);
										
										ArrayList<ArrayList<Marker>> holeZones_k = new ArrayList<ArrayList<Marker>>();
										
										if(k+1<zones.size()){
											for(l=k+1;l<zones.size();l++){
												if(zoneRelation(zones.get(k),zones.get(l))==1 && !overlapsAnyZone(holeZones_k,zones.get(l))){
													polyOptions_k.addHole(toLatLngs(zones.get(l)));
													holeZones_k.add(zones.get(l));
												}
											}
										}
										
										// The old polygon is removed and replaced at the
										// same index, so zonePolygons stays aligned with zones.
										zonePolygons.get(k).remove();
										zonePolygons.remove(k);
										Polygon polygon_k = map.addPolygon(polyOptions_k);
										zonePolygons.add(k,polygon_k);
										break;
									}
								}
							}
							
							
							// The tapped marker has been handled, so scanning the rest of the path
							// stops here.
							break;
						
						}
					}
					return true;
				}
			}
			
			
			// 消しゴムモードでの動き
			if(eraseMode==1){
				// Erasing path marker i touches polyline i-1 (before it) and polyline i (after
				// it). Index i is removed first so that i-1 still points at the right entry.
				for(i=0;i<pathMarkers.size();i++){
					if(pathMarkers.get(i).getPosition().latitude==position.latitude && pathMarkers.get(i).getPosition().longitude==position.longitude){
								
						if(i<pathMarkers.size()-1){
							pathPolylines.get(i).remove();
							pathPolylines.remove(i);
						}
						if(i>0){
							pathPolylines.get(i-1).remove();
							pathPolylines.remove(i-1);
						}
						pathMarkers.remove(i);
						marker.remove();
						
						// After removal, index i refers to the former next marker. A bridging
						// segment is only needed when neighbours remain on both sides. For
						// example, with P0 to P3 and P1 erased, polylines 1 and 0 go and P0-P2 is
						// inserted at index 0.
						if(i>0 && i<pathMarkers.size()){
							PolylineOptions polylineOptions_i = new PolylineOptions();
							polylineOptions_i.add(pathMarkers.get(i-1).getPosition());
							polylineOptions_i.add(pathMarkers.get(i).getPosition());
							polylineOptions_i.color(0xCC000000);
							polylineOptions_i.width(10.0f);
							
							Polyline polyline_i = map.addPolyline(polylineOptions_i);
							
							
							
							pathPolylines.add(i-1,polyline_i);
						}
						
						return true;
					}
				}
				
				// A tap on any vertex of a saved zone deletes the whole zone, from all three lists
				// at the same index.
				boolean deleted=false;
				for(i=0;i<zones.size();i++){
					for(j=0;j<zones.get(i).size();j++){
						if(zones.get(i).get(j).getPosition().latitude==position.latitude && zones.get(i).get(j).getPosition().longitude==position.longitude){
							// mergeZone runs while zone i is still in the list, so its container
							// is rebuilt without i as a hole. Zone 0 has no earlier container to
							// rebuild.
							if(i>0){
								mergeZone(i);
							}
							for(k=0;k<zones.get(i).size();){
								zones.get(i).get(k).remove();
								zones.get(i).remove(k);
							}
							zones.remove(i);
							zonePolygons.get(i).remove();
							zonePolygons.remove(i);
							zoneStates.remove(i);
							deleted=true;
							break;
						}
					}
					if(deleted){
						break;
					}
				}
				return true;
			}
			
			return true;
		}
    	
    }
    
    /**
     * Tests whether segment ab properly crosses segment cd, treating latitude and longitude as
     * plane coordinates. The first product is negative when c and d lie on opposite sides of line
     * ab, and the second when a and b lie on opposite sides of cd. For example, a(0,0), b(2,2),
     * c(0,2), d(2,0) gives -4 times 4 and 4 times -4, both negative, so the result is true.
     * Touching or collinear cases give zero and return false.
     */
    public boolean segmentsIntersect(LatLng a, LatLng b, LatLng c, LatLng d){
    	return (((a.latitude-b.latitude)*(c.longitude-a.longitude)+(a.longitude-b.longitude)*(a.latitude-c.latitude))*((a.latitude-b.latitude)*(d.longitude-a.longitude)+(a.longitude-b.longitude)*(a.latitude-d.latitude))<0) &&
		(((c.latitude-d.latitude)*(a.longitude-c.longitude)+(c.longitude-d.longitude)*(c.latitude-a.latitude))*((c.latitude-d.latitude)*(b.longitude-c.longitude)+(c.longitude-d.longitude)*(c.latitude-b.latitude))<0);
    }
    
    /**
     * Even-odd ray casting with x as latitude and y as longitude. Each edge that straddles the
     * longitude sy, using a half-open test so a shared vertex is counted once, is cut at that
     * longitude, and crossings at a greater latitude than sx are counted. An odd count means
     * inside. For example, with the square (0,0),(1,0),(1,1),(0,1) and the point (0.5,0.5), only
     * the crossing at latitude 1 counts, giving 1, so the point is inside. An empty zone throws at
     * zone.get(0).
     */
    public boolean pointInZone(ArrayList<Marker> zone, LatLng point){
    	int i;
    	double[] x = new double[zone.size()+1];
    	double[] y = new double[zone.size()+1];
    	
    	for(i=0; i<zone.size(); i++){
    		x[i] = zone.get(i).getPosition().latitude;
    		y[i] = zone.get(i).getPosition().longitude;
    	}
    	// Repeats the first vertex at the end so the loop also covers the closing edge.
    	x[zone.size()]=zone.get(0).getPosition().latitude;
    	y[zone.size()]=zone.get(0).getPosition().longitude;
    	
    	double sx = point.latitude;
    	double sy = point.longitude;
    	
    	int num = 0;
    	for (i=0; i<zone.size(); i++) {
    		double x1 = x[i];
    		double x2 = x[i+1];
    		double y1 = y[i];
    		double y2 = y[i+1];
    		if (y1<=sy && y2>sy || y1>sy && y2<=sy) {
    			x1 += (sy - y1) / (y2 - y1) * (x2 - x1);
    		}
    		else {
    			continue;
    		}
    		num += (sx < x1) ? 1 : 0;
    	}
    	
    	return (num % 2 == 1);
    }
    
    public ArrayList<LatLng> toLatLngs(ArrayList<Marker> markers){
    	ArrayList<LatLng> list = new ArrayList<LatLng>();
    	for(int i=0;i<markers.size();i++){
    		list.add(markers.get(i).getPosition());
    	}
    	return list;
    }
    
    /**
     * Returns true when some zone in the list has every vertex of zone inside it, and false for an
     * empty list. The hole-building loops use it to skip zones nested in an already chosen hole.
     */
    public boolean overlapsAnyZone(ArrayList<ArrayList<Marker>> zones, ArrayList<Marker> zone){
    	boolean overlap = false;
    	for(int i=0;i<zones.size();i++){
    		if(zoneRelation(zones.get(i),zone)==1){
    			overlap=true;
    			break;
    		}
    	}
    	return overlap;
    }
    
    /**
     * Compares by the vertices of b only: 1 when all of them lie inside a, 0 when some do, and -1
     * when none do. An empty b gives a count of 0, which equals its size, so it returns 1.
     */
    public int zoneRelation(ArrayList<Marker> a, ArrayList<Marker> b){
    	int counter = 0;
    	for (int i=0; i<b.size(); i++) {
    		if(pointInZone(a,b.get(i).getPosition())){
    			counter++;
    		}
    	}
    	if(counter==b.size()){
    		return 1;
    	}
    	else{
	    	if(counter>0 && counter<b.size()){
	    		return 0;
	    	}
	    	else{
	    		return -1;
	    	}
    	}
    }
    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The banner is built and added to the adContainer layout before the map work; onPause and
        // onResume pause and resume it.
        adView=new AdView(this);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);
        adContainer=(LinearLayout)findViewById(R.id.adContainer);
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
    	trackerIntent=new Intent(this, TrackerService.class);
        
        
        
        // 保存された領域データの読み出し
        appPrefs = getSharedPreferences("preferenceTest",Activity.MODE_PRIVATE);
        savedJson = appPrefs.getString("js","");
    	
    	if (savedJson!="") {
    		// Zoom is restored before initMap so that the first camera position uses the saved
    		// zoom.
    		savedState = gson.fromJson(savedJson, Past.class);
    		zoneStates = savedState.state;
            zoneCoords = savedState.dou;
            zoom = savedState.zoom;
    	}
    	
    	// Google Maps を表示するためのフラグメントを取得
        MapFragment fragment = (MapFragment)getFragmentManager().findFragmentById(R.id.fragment);
        try {
        	 map = fragment.getMap();
        	 // 保持されたフラグメントの地図には前の画面の図形とリスナーが残るので、消してから毎回初期化する
        	 map.clear();
        	 fragment.setRetainInstance(true);
        	 initMap();
	    }
	    catch (Exception e){ // GoogleMapsの取得に失敗したとき例外が発生
	    	Toast.makeText(getApplicationContext(), R.string.map_unavailable, Toast.LENGTH_LONG).show();
	    	finish();
	    	return;
	    }
    	
    	
        if (savedJson!="") {
        	
        	// Zones are redrawn in their saved order, which keeps containers ahead of their
        	// contents, and each zone gets new vertex markers and a polygon coloured by its state.
        	savedState = gson.fromJson(savedJson, Past.class);
	        zoneStates = savedState.state;
	        zoneCoords = savedState.dou;
	        zoom = savedState.zoom;
	        
	        int j,k,l;
	        
	        for(int i=0;i<zoneCoords.size();i++){
	        	zones.add(new ArrayList<Marker>());
	        	for(j=0;j<zoneCoords.get(i).size();j++){
	        		MarkerOptions options = new MarkerOptions();
	    	    	options.position( new LatLng(zoneCoords.get(i).get(j).get(0),zoneCoords.get(i).get(j).get(1)) );
	    	    	options.icon( BitmapDescriptorFactory.fromResource(R.drawable.pinmarker) );
	    	    	options.anchor(0.5f,0.5f);
	        		zones.get(i).add(map.addMarker(options));
	        	}
	        	// 本ポリゴンを作る方法
				PolygonOptions polyOptions = new PolygonOptions();
			
				polyOptions.addAll(toLatLngs(zones.get(i)));
				// State 1 gives green and -1 gives red. Any other value leaves the fill unset.
				if(zoneStates.get(i)==1){
					polyOptions.fillColor(0x44008000);
				}
				if(zoneStates.get(i)==-1){
					polyOptions.fillColor(0x44FF0000);
				}
				polyOptions.strokeColor(0xCC000000);
				polyOptions.strokeWidth(10.0f);
				
				Polygon polygon = map.addPolygon(polyOptions);
				zonePolygons.add(polygon);
				int zoneIndex = i;
						
				if(zoneIndex>0){
					for(k=zoneIndex-1;k>=0;k--){
						// While loading, zones only holds the zones up to i, so a container's
						// holes include only the children loaded so far. Each later child rebuilds
						// the container again, and after the last child it holds all its direct
						// children as holes.
						if(zoneRelation(zones.get(k),zones.get(zoneIndex))==1){
							
							PolygonOptions polyOptions_k = new PolygonOptions();
							
							polyOptions_k.addAll(toLatLngs(zones.get(k)));
							if(zoneStates.get(k)==-1){
								polyOptions_k.fillColor(0x44FF0000);
							}else{
								polyOptions_k.fillColor(0x44008000);
							}
							polyOptions_k.strokeColor(0xCC000000);
							polyOptions_k.strokeWidth(10.0f);
							
							ArrayList<ArrayList<Marker>> holeZones_k = new ArrayList<ArrayList<Marker>>();
							
							if(k+1<zones.size()){
								for(l=k+1;l<zones.size();l++){
									if(zoneRelation(zones.get(k),zones.get(l))==1 && !overlapsAnyZone(holeZones_k,zones.get(l))){
										polyOptions_k.addHole(toLatLngs(zones.get(l)));
										holeZones_k.add(zones.get(l));
									}
								}
							}
							
							zonePolygons.get(k).remove();
							zonePolygons.remove(k);
							Polygon polygon_k = map.addPolygon(polyOptions_k);
							zonePolygons.add(k,polygon_k);
							break;
						}
					}
				}
						
					
	        }
	        
        }
        
        // Fills in default setting values without overwriting values the user already chose.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);
        // Handles the launching intent the same way as a later one, drawing a marker when it
        // carries notification coordinates.
        onNewIntent(getIntent());
        
        
        
    	// 位置情報の取得を開始
        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
    	// Updates start in onResume, which always follows, so onLocationChanged finds the zones
    	// and zoneStates rebuilt above.
        
        
    }
    
    /**
     * In walk mode both providers are asked for updates every 3 s or 3 m; otherwise every 5 s or
     * 100 m. onResume calls it after reading the move setting, and onPause removes the updates.
     */
    public void requestLocationUpdates(){
    	// gpsが有効化をチェック
    	if(!locationManager.isProviderEnabled("gps"))
    		Toast.makeText(getApplicationContext(), "GPSを有効にしないと正しく通知されません", Toast.LENGTH_LONG).show();
    	// 位置情報の更新をリクエスト
    	if(moveMode.equals("walk")){
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3, this);
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 3, this);
    	}else{
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, this);
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, this);
    	}
    }
    

    
	/**
	 * The innermost zone containing the fix is the last match, as in the fill modes. Outside all
	 * zones, colorSign acts as the area's state. A notification is raised only when that state
	 * differs from insideState, and entering an out area also calls sendLocation. For example,
	 * with insideState 1 and a fix inside a zone of state -1, the out message is sent, insideState
	 * becomes -1 and the location is sent.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.d("changed","isbetterbefore");
		if(isBetterLocation(location, lastLocation)){
			Log.d("changed","isbetterafter");
			lastLocation = location;
			LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			
	    	boolean pointIn;
	    	
	    	double x=locationLatLng.latitude;
	    	double y=locationLatLng.longitude;
	    	
	    	int k=-1;
	    	for(int j=0;j<zones.size();j++){
	    		pointIn=pointInZone(zones.get(j),locationLatLng);
	        	if(pointIn){
	        		k=j;
	        	}
	        }
	    	
	    	String geoMessage;
    	    
	    	if(k==-1){
	    		if(insideState==1 && colorSign==-1){
	        		geoMessage= getString(R.string.geo_out_potential);
	        		notifyZone(geoMessage,x,y);
	        		insideState=-1;
				    // レシーバーが存在したら、新しい位置を送信する。
	        		sendLocation(location);
	        	}else if(insideState==-1 && colorSign==1){
	        		geoMessage= getString(R.string.geo_in_potential);
	        		notifyZone(geoMessage,x,y);
	        		insideState=1;
	        	}
	    	}
	    	else{
	    		if(insideState==1 && zoneStates.get(k)==-1){
		    		geoMessage= getString(R.string.geo_out_potential);
	        		notifyZone(geoMessage,x,y);
	        		insideState=-1;
				    // レシーバーが存在したら、新しい位置を送信する。
	        		sendLocation(location);
		    	}else if(insideState==-1 && zoneStates.get(k)==1){
	        		geoMessage= getString(R.string.geo_in_potential);
	        		notifyZone(geoMessage,x,y);
	        		insideState=1;
	        	}else{
	        		// Even while already out, moving directly into a different out zone notifies
	        		// again; currentZone is compared by reference.
	        		if(currentZone!=zones.get(k) && zoneStates.get(k)==-1){
	        			geoMessage= getString(R.string.geo_out_potential);
		        		notifyZone(geoMessage,x,y);
		        		insideState=-1;
					    // レシーバーが存在したら、新しい位置を送信する。
		        		sendLocation(location);
	        		}
	        	}
	        	// currentZone only changes while the fix is inside some zone, so leaving every
	        	// zone keeps the last one.
	        	currentZone=zones.get(k);
	    	}
	    
			
			MarkerOptions options = new MarkerOptions();
	    	options.position( new LatLng(location.getLatitude(),location.getLongitude()) );
	    	options.anchor(0.5f,0.5f);
	    	options.icon( BitmapDescriptorFactory.fromResource(R.drawable.currentmarker) );
	    	// The previous position marker is removed before a new one is added at the fix.
	    	if(currentMarker!=null){
	    		currentMarker.remove();
	    	}
	    	currentMarker = map.addMarker(options);
	    	
	    	
	    	// With a registered receiver, every accepted fix is sent, in addition to the sends
	    	// made on entering an out area.
	    	if(hasReceiver==1){
	    		sendLocation(location);
			}
		}
	}
	
	// 領域の出入りを通知する
	public void notifyZone(String message, double lat, double lng){
		Notification notification = new Notification();
		notification.icon = R.drawable.notification_icon;
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.putExtra("lat", lat);
		intent.putExtra("log", lng);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		List<Address> geoResults;
		try {
			geoResults = geocoder.getFromLocation(lat, lng, 1);
		} catch (IOException e) {
			e.printStackTrace();
			geoResults = null;
		}
		String place;
		if (geoResults != null) {
			if (!geoResults.isEmpty()) {
				place = getString(R.string.address_label) + ":" + geoResults.get(0).getAddressLine(1);
			} else {
				place = getString(R.string.address_not_found);
			}
		} else {
			place = getString(R.string.address_not_found);
		}
		notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name),
				message + "\n" + place, pendingIntent);
		// 領域外に出た場合は長く振動させる
		if (message.equals(getString(R.string.geo_out_potential))) {
			notification.vibrate = new long[]{100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L,
					100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L,
					100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L,
					100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L,
					100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L,
					100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L,
					100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L,
					100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L,
					100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L,
					100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L,
					100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L,
					100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L,
					100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L,
					100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L,
					100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L,
					100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L,
					100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L,
					100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L,
					100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L,
					100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L,
					100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L,
					100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L,
					100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L,
					100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L,
					100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L,
					100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L, 100L, 100L, 100L, 250L, 100L, 100L,
					100L, 100L, 100L, 250L};
		} else {
			// Pattern used for entering a safe area.
			notification.vibrate = new long[]{100L, 100L, 100L, 100L, 100L, 250L};
		}
		if (vibrateOn == 0) {
			// With vibrateOn at 0, the pattern becomes four zero durations.
			notification.vibrate = new long[4];
		}
		notification.tickerText = message + "\n" + place;
		notification.sound = Uri.parse("android.resource://" + getPackageName() + "/2131099649");
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
	}
	
	/**
	 * Reads receiver, name and registration_id from the preference file named after this class,
	 * copies the fix into latitude and longitude, and only then starts SendLocationTask with this
	 * activity, so those fields are set before the task runs.
	 */
	public void sendLocation(Location location){
		
		SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE );
    	
    	receiver = prefs.getString("receiver","");
		userName = prefs.getString("name","");
		Log.d("receiver",receiver);
		// GPSからの位置情報を取得する。
		latitude=location.getLatitude();
		longitude=location.getLongitude();
		
		registrationId=prefs.getString("registration_id","");
		new SendLocationTask(this).execute(null, null, null);
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Pen tool: only penMode is on, and the four button images show which tool is active. The
	 * other three tool handlers follow the same pattern.
	 */
	public void PenSet(View v){
		penMode=1;
		eraseMode=0;
		fillSafeMode=0;
		fillOutMode=0;
		
		ImageButton one = (ImageButton) findViewById(R.id.imageButtonPen);
        one.setImageResource(R.drawable.pin_edit);
        ImageButton two = (ImageButton) findViewById(R.id.imageButtonEraser);
        two.setImageResource(R.drawable.eraser_edit_not);
        ImageButton tri = (ImageButton) findViewById(R.id.imageButtonFillSafe);
        tri.setImageResource(R.drawable.circle_fill_edit_not);
        ImageButton four = (ImageButton) findViewById(R.id.imageButtonFillOut);
        four.setImageResource(R.drawable.danger_circle_edit_not);
	}
	
	public void EraserSet(View v){
		penMode=0;
		eraseMode=1;
		fillSafeMode=0;
		fillOutMode=0;
		
		ImageButton one = (ImageButton) findViewById(R.id.imageButtonPen);
        one.setImageResource(R.drawable.pin_edit_not);
        ImageButton two = (ImageButton) findViewById(R.id.imageButtonEraser);
        two.setImageResource(R.drawable.eraser);
        ImageButton tri = (ImageButton) findViewById(R.id.imageButtonFillSafe);
        tri.setImageResource(R.drawable.circle_fill_edit_not);
        ImageButton four = (ImageButton) findViewById(R.id.imageButtonFillOut);
        four.setImageResource(R.drawable.danger_circle_edit_not);
	}
	
	public void FillSafe(View v){
		penMode=0;
		eraseMode=0;
		fillSafeMode=1;
		fillOutMode=0;
		
		ImageButton one = (ImageButton) findViewById(R.id.imageButtonPen);
        one.setImageResource(R.drawable.pin_edit_not);
        ImageButton two = (ImageButton) findViewById(R.id.imageButtonEraser);
        two.setImageResource(R.drawable.eraser_edit_not);
        ImageButton tri = (ImageButton) findViewById(R.id.imageButtonFillSafe);
        tri.setImageResource(R.drawable.circle_fill_edit);
        ImageButton four = (ImageButton) findViewById(R.id.imageButtonFillOut);
        four.setImageResource(R.drawable.danger_circle_edit_not);
	}
	
	public void FillOut(View v){
		penMode=0;
		eraseMode=0;
		fillSafeMode=0;
		fillOutMode=1;
		
		ImageButton one = (ImageButton) findViewById(R.id.imageButtonPen);
        one.setImageResource(R.drawable.pin_edit_not);
        ImageButton two = (ImageButton) findViewById(R.id.imageButtonEraser);
        two.setImageResource(R.drawable.eraser_edit_not);
        ImageButton tri = (ImageButton) findViewById(R.id.imageButtonFillSafe);
        tri.setImageResource(R.drawable.circle_fill_edit_not);
        ImageButton four = (ImageButton) findViewById(R.id.imageButtonFillOut);
        four.setImageResource(R.drawable.danger_circle_edit);
	}
	
	/**
	 * Does nothing until a fix has passed isBetterLocation. Otherwise it recentres on that fix at
	 * the current zoom.
	 */
	public void CameraMove(View v){
		if(lastLocation!=null){
			CameraPosition cp = new CameraPosition.Builder()
	    		.target(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()))
	    		.zoom(zoom)
				.build();
	    	map.moveCamera(CameraUpdateFactory.newCameraPosition(cp) );
		}
	}
	
	public void Finish(View v){
		finish();
	}
	
	public void Share(View v){
		// 送受信相手登録のアクティビティを呼び出す。
		Intent intent=new Intent(this,GcmActivity.class);
		startActivity(intent);
	}
	
	private final SearchView.OnQueryTextListener queryListener = new SearchQueryListener(this);

	/**
	 * Moves the camera to the first forward-geocoding match at a fixed zoom of 16.5 rather than
	 * the tracked zoom. No match leaves the map unchanged, and an IOException shows a toast.
	 */
	public void searchAddress(String text){
		List<Address> geoResults = null;
		Geocoder geocoder = new Geocoder(MainActivity.this, Locale.getDefault());
		try {
			geoResults = geocoder.getFromLocationName(text, 1);
			if (geoResults != null && geoResults.size() > 0) {
				Address address = geoResults.get(0);
				float lati = (float) address.getLatitude();
				float logi = (float) address.getLongitude();
				CameraPosition cp = new CameraPosition.Builder()
			    		.target(new LatLng(lati,logi))
			    		.zoom(16.5f)
			            .build();
				// カメラ位置の変更
				map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
			}
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), getString(R.string.search_pre_failed), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflator = getMenuInflater();
    	inflator.inflate(R.menu.main_menu, menu);
    	final MenuItem menuItem = menu.findItem(R.id.menu_search);
    	// The search view is taken from the menu item and wired to queryListener.
    	final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
    	searchView.setIconifiedByDefault(true);
    	searchView.setSubmitButtonEnabled(false);
    	searchView.setQueryHint(getString(R.string.menu_search_hint));
    	searchView.setOnQueryTextListener(queryListener);

        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items open another activity, and the call then falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_settings:
            	//設定画面を開くActivityを実行
                Intent intent=new Intent();
    			intent.setClassName("com.peltara.area","com.peltara.area.SettingsActivity");
    			startActivity(intent);
                break;
            case R.id.menu_share:
            	// 送受信相手登録のアクティビティを呼び出す。
            	Intent intent_2=new Intent(this,GcmActivity.class);
    			startActivity(intent_2);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	//通知などから渡された位置にマーカーを表示する
    @Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	// Extras are read under "lat" and "log", matching notifyZone. A zero in either one is
    	// treated as absent, so a point exactly on the equator or prime meridian is not drawn.
    	double lat=intent.getDoubleExtra("lat", 0d);
    	double lng=intent.getDoubleExtra("log", 0d);
    	if(lat==0d || lng==0d){
    		//描画しない
    	}else{
    		MarkerOptions options = new MarkerOptions();
        	options.position( new LatLng(lat,lng) );
        	options.anchor(0.5f,0.5f);
        	map.addMarker(options);
    	}
    	
    }
    
    /**
     * Finds the nearest earlier zone j that wholly contains zone k and rebuilds its polygon with
     * holes for its direct children, leaving k out. Zones nested inside k are no longer shadowed
     * by k, so they become holes of j directly. For example, if A contains B and B contains C,
     * deleting B redraws A with C as a hole. With no container, nothing changes.
     */
    public void mergeZone(int k){
    	PolygonOptions polyOptions_k = new PolygonOptions();
		
		int j,l;
		
		for(j=k-1;j>=0;j--){
			if(zoneRelation(zones.get(j),zones.get(k))==1){
				
				polyOptions_k.addAll(toLatLngs(zones.get(j)));
				if(zoneStates.get(j)==1){
					polyOptions_k.fillColor(0x44008000);
				}
				if(zoneStates.get(j)==-1){
					polyOptions_k.fillColor(0x44FF0000);
				}
				polyOptions_k.strokeColor(0xCC000000);
				polyOptions_k.strokeWidth(10.0f);
				
				
				if(j+1<zones.size()){
					ArrayList<ArrayList<Marker>> holeZones_k = new ArrayList<ArrayList<Marker>>();
					
					for(l=j+1;l<zones.size();l++){
						if(zoneRelation(zones.get(j),zones.get(l))==1 && (k!=l) && !overlapsAnyZone(holeZones_k,zones.get(l))){

							polyOptions_k.addHole(toLatLngs(zones.get(l)));
							holeZones_k.add(zones.get(l));
						}
					}
				}
				
				
				zonePolygons.get(j).remove();
				zonePolygons.remove(j);
				Polygon polygon_k = map.addPolygon(polyOptions_k);
				zonePolygons.add(j,polygon_k);
				
				break;
			}
		}
    }
    
    @Override
	public void onPause(){
		adView.pause();
		super.onPause();
		// 裏では TrackerService が追跡するので、画面の位置の更新は止める（onResume で再開）
		locationManager.removeUpdates(this);
		
        // The tracker service is started each time the activity leaves the foreground; onResume
        // stops it again.
        startService(trackerIntent);
    	bindService(trackerIntent,trackerConnection,Context.BIND_AUTO_CREATE);
    	unbindService(trackerConnection);
		
		// Google Mapにドラッグしたポリゴンを保存
		int i,j;
        
        // Rebuilt from the live markers on every pause, so the saved JSON always reflects the
        // zones as drawn.
        zoneCoords.clear();
        
        for(i=0;i<zones.size();i++){
        	zoneCoords.add(new ArrayList<ArrayList<Double>>());
        	for(j=0;j<zones.get(i).size();j++){
        		zoneCoords.get(i).add(new ArrayList<Double>());
        		// Each vertex is stored as a two-element list, latitude then longitude, which
        		// onCreate reads back with get(0) and get(1).
        		zoneCoords.get(i).get(j).add(0, zones.get(i).get(j).getPosition().latitude);
        		zoneCoords.get(i).get(j).add(1, zones.get(i).get(j).getPosition().longitude);
        	}
        }
        
        Past past = new Past(zoneCoords, zoneStates, zoom);
        
        prefsEditor = appPrefs.edit();
        prefsEditor.putString("js", gson.toJson(past));
        prefsEditor.commit();
        
	}
	
	
    @Override
	public void onResume(){
		super.onResume();
		adView.resume();
		
		// Stopping the service here means it only runs while the activity is not in the
		// foreground.
		stopService(new Intent(this,TrackerService.class));
		

    	/**
    	 * Settings Class
    	 * 色・名前・住所・移動手段の読み出し
    	 * 
    	 */
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	String color = prefs.getString("color", "GRN");
		// GRN sets colorSign to 1 and RED sets it to -1. Any other value keeps the previous sign.
		if(color.equals("GRN")){
			colorSign=1;
		}
		if(color.equals("RED")){
			colorSign=-1;
		}
    	
        userName = prefs.getString("myname", "");
    	address = prefs.getString("address","");
    	// The move setting read here changes isBetterLocation's thresholds from the next fix on.
    	moveMode = prefs.getString("move", "walk");
    	
    	/**
    	 * GCM Class
    	 * 既に登録した送受信相手がいれば、遷移時に呼び出す。
    	 */   	
    	
    	receiver = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE).getString("receiver", "");
    	// Same preference file that sendLocation reads, so a stored receiver switches on sending
    	// for every accepted fix.
    	receiverPrefs = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
    	receiver = receiverPrefs.getString("receiver","");
    	if(!receiver.equals("")){
    		hasReceiver=1;
    	}
    	requestLocationUpdates();
	}
	
    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
        // The service is also stopped when the activity is destroyed.
        stopService(new Intent(this,TrackerService.class));
    }

}
