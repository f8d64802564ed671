package com.sensetime.reactnativegogame;

import com.google.gson.Gson;

class WinRes {
    public int code;
    /**
     * The tests expect one value per move of the record, the closing pass included.
     */
    public float[] winrate;
    public float[] ownMap;

    /**
     * Gson writes code, winrate and ownMap under these field names; a null ownMap is left out.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
