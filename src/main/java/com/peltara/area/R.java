package com.peltara.area;

public final class R {}
