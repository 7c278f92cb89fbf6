/*
 * Once MainActivity is bound to TrackerService, copies the activity's zones, zone states, move
 * mode, colour sign, last location and address into the service, then starts tracking. On
 * disconnect it clears the activity's reference.
 */
package com.peltara.area;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * MainActivity が裏に回ったとき、領域と設定を TrackerService に渡して追跡を始めさせる。
 */
class MainServiceConnection implements ServiceConnection {

	final MainActivity activity;

	MainServiceConnection(MainActivity outer) {
		activity = outer;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast works only for the in-process binder that TrackerService returns.
		TrackerService service = ((TrackerService.LocalBinder) binder).getService();
		activity.trackerService = service;
		service.setAreas(activity.zones);
		service.setAreaFlags(activity.zoneStates);
		service.setMove(activity.moveMode);
		service.setDirection(activity.colorSign);
		service.setLastLocation(activity.lastLocation);
		service.setAddress(activity.address);
		// startTracking comes last, so tracking begins with every setting already in place.
		service.startTracking();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// A null field is how the activity sees that the service is gone.
		activity.trackerService = null;
	}
}
