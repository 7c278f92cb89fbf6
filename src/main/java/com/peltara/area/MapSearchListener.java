/*
 * Passes a submitted search query to Map.searchAddress and ignores text changes while typing.
 */
package com.peltara.area;

import android.widget.SearchView;

/**
 * アクションバーの検索欄で確定した文字列の住所へ Map の地図を動かす。
 */
class MapSearchListener implements SearchView.OnQueryTextListener {

	final Map activity;

	MapSearchListener(Map outer) {
		activity = outer;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		activity.searchAddress(query);
		// false で検索欄がキーボードを閉じる
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling.
		return false;
	}
}
