/*
 * Reports the device heading from the orientation sensor to subclasses through onAngleChanged,
 * only when it moves more than 20 degrees from the last reported value. onActivityCreated looks up
 * the sensor, onResume registers the listener and onPause unregisters it. Events therefore arrive
 * only while the fragment is resumed.
 */
package com.obnomex.sparks.generics;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

public class TiltSensorFragment extends BaseFragment implements SensorEventListener
{
    private Sensor sensor;
    private SensorManager sensorManager;
    private float lastAngle;

    protected void onAngleChanged(float angle)
    {

    }


    public void startListening()
    {
        // 80000 is the sampling period in microseconds, about 12.5 events a second.
        if(sensorManager != null && sensor != null)
            sensorManager.registerListener(this, sensor, 80000);
    }

    public void stopListening()
    {
        if(sensorManager != null)
        {
            sensorManager.unregisterListener(this);
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopListening();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startListening();
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        float angle = event.values[0];

        // lastAngle starts at 0, so a first reading of 15 is ignored and 25 is reported;
        // differences are not wrapped, so a move from 355 to 5 counts as 350.
        if(Math.abs(angle - lastAngle) > 20) //only react to changes of more than twenty degrees
        {
            lastAngle = angle;
            onAngleChanged(angle % 360f);
        }
    }
}
