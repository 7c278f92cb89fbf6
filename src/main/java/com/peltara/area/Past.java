/*
 * Holds the saved map state that Gson reads from JSON: coordinate pairs for each area, a state for
 * each area, and a zoom level.
 */
package com.peltara.area;

import java.util.ArrayList;

public class Past { // 地図の状態が保存されてるクラス

    /**
     * Gson matches JSON keys to these field names, so renaming dou, state or zoom stops saved data
     * from being read.
     */
    ArrayList<ArrayList<ArrayList<Double>>> dou = new ArrayList<ArrayList<ArrayList<Double>>>();
    public ArrayList<Integer> state = new ArrayList<Integer>();
    public float zoom;

    public Past(ArrayList<ArrayList<ArrayList<Double>>> coordinates, ArrayList<Integer> state, float zoom) {
        this.dou= coordinates;
        this.state=state;
        this.zoom=zoom;
    }
}
