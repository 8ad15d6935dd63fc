/*
 * Counts whole seconds from construction to each stopWatch call, logs the value and sends it to
 * Mixpanel as an event named by the caller. Both readings are truncated to seconds, so a reported
 * value can be off by up to one second.
 */
package ru.rennezo.beat24.utils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.log.LOG;

public class StopWatch {
    private long startTime;
    public StopWatch(){

        startTime = System.currentTimeMillis()/1000;
        LOG.d("секунд",""+startTime);


    }

    public void stopWatch(String name){

        LOG.d("ответ",""+(System.currentTimeMillis()/1000-startTime));


        try {
            MainApplication.mixpanel.track(name,new JSONObject().put("секунды",System.currentTimeMillis()/1000-startTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
