package com.peltara.area;

import java.util.ArrayList;

public class Past { // 地図の状態が保存されてるクラス

    ArrayList<ArrayList<ArrayList<Double>>> dou = new ArrayList<ArrayList<ArrayList<Double>>>();
    public ArrayList<Integer> state = new ArrayList<Integer>();
    public float zoom;

    public Past(ArrayList<ArrayList<ArrayList<Double>>> arrayList, ArrayList<Integer> state, float zoom) {
        this.dou= arrayList;
        this.state=state;
        this.zoom=zoom;
    }
}
