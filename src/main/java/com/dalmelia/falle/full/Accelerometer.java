package com.dalmelia.falle.full;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Passes the device's accelerometer readings to the page while it is loaded.
 */
public class Accelerometer implements SensorEventListener {
	private customWebView webview;
	private SensorManager sensorManager;
	private Sensor sensor;

	Accelerometer(customWebView webview, Context context) {
		this.webview = webview;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * SensorManager does not register a listener twice for one sensor, so onRestart followed by
	 * onResume leaves one listener. A device without the sensor starts nothing.
	 */
	public void start() {
		if(sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(Globals.webviewLoaded)
			webview.loadUrl("javascript:try{events.onAccelerometer("+ event.values[0] +","+ event.values[1] +","+ event.values[2] +");}catch(e){}");
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
