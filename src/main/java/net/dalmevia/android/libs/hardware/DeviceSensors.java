/*
 * Wraps the system SensorManager taken from a Context. With it, callers can log every sensor,
 * register a listener on the default sensor of a given type, and unregister that listener from one
 * sensor or from all of them. Three nested listeners keep the latest reading in arrays that
 * callers read on demand: a gravity vector, a gravity estimate filtered from accelerometer samples
 * along with the acceleration that remains, and a 4x4 rotation matrix. Each listener must be
 * passed to setupSensorListener with the sensor type it checks for. Its values stay at their
 * constructor defaults until the first matching event arrives.
 */
package net.dalmevia.android.libs.hardware;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.List;

import net.dalmevia.android.libs.slogger.Logger;

/**
 * Helper functions to handle sensors
 */
public class DeviceSensors {

//----------------------------------------------------------------------------------------------------------------------------------
//  public members   
//----------------------------------------------------------------------------------------------------------------------------------
  
    public DeviceSensors(Context context) {
    	// The manager is fetched once here, and every instance method uses it.
    	mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);  		
    }

//----------------------------------------------------------------------------------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void listSensors() {
		Logger.d(1, "listSensors()");
		
		// TYPE_ALL returns every sensor the device reports, including several sensors of the same
		// type.
		List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor sensor : sensorList){
			Logger.d(1, "Sensor %s", sensor.toString());
			// getStringType needs API 20 and getReportingMode needs API 21, so callers must run
			// this on Lollipop or later; the annotation only tells lint that.
			Logger.d("name, type:      %s, %s", sensor.getName(), sensor.getStringType());
			Logger.d("vendor, version: %s, %d", sensor.getVendor(), sensor.getVersion());
			
			// A reporting mode not matched below falls to the default case and is logged as an
			// empty string.
			String modeStr = "";
			switch (sensor.getReportingMode()) {
			case Sensor.REPORTING_MODE_CONTINUOUS:
				modeStr = "MODE_CONTINUOUS"; break;
			case Sensor.REPORTING_MODE_ON_CHANGE:
				modeStr = "MODE_ON_CHANGE"; break;
			case Sensor.REPORTING_MODE_ONE_SHOT:
				modeStr = "MODE_ONE_SHOT"; break;
			case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
				modeStr = "MODE_SPECIAL_TRIGGER"; break;
			default:
				break;
			}
			Logger.d("reporting mode:  %s", modeStr);
			
			Logger.unindent();
		}

		Logger.d(-1, "(listSensors)");
	}

//----------------------------------------------------------------------------------------------------------------------------------
	
	public boolean setupSensorListener(SensorEventListener listener, int sensorType, int period) {
		// getDefaultSensor returns null when the device has no sensor of this type; nothing is
		// then registered and false tells the caller. The period goes straight to
		// registerListener, either as a SENSOR_DELAY constant or as microseconds.
		Sensor sensor = mSensorManager.getDefaultSensor(sensorType);
		if (sensor == null) return(false);
		
		// One listener may be registered for several types, so its onSensorChanged has to check
		// the event's sensor type, as the nested listeners do.
		mSensorManager.registerListener(listener, sensor, period);
		
		return(true);
	}
	
//----------------------------------------------------------------------------------------------------------------------------------
	
	public void clearSpecificSensorListener(SensorEventListener listener, int sensorType) {
		// Only the default sensor of this type is detached; the listener's other registrations
		// stay. When the device lacks the sensor, nothing happens.
		Sensor sensor = mSensorManager.getDefaultSensor(sensorType);
		if (sensor != null) mSensorManager.unregisterListener(listener, sensor);
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	
	public void clearAnySensorListener(SensorEventListener listener) {
		// Detaches the listener from every sensor it was registered with.
		mSensorManager.unregisterListener(listener);
	}
	
//----------------------------------------------------------------------------------------------------------------------------------
//  Various sensor helpers
//----------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Sensor listener that listen to Sensor.TYPE_GRAVITY
	 */
	static public class GravitySensorListener implements SensorEventListener {
		
		/**
		 * Protected so that the subclass writes its filtered estimate into the same array that
		 * getGravityDirection reads.
		 */
		protected float[] mGravityDirection = new float[3];
		
		public GravitySensorListener() {
			mGravityDirection[0] = 0.0f;
			mGravityDirection[1] = 0.0f;
			// Points straight down the z axis until the first event replaces it.
			mGravityDirection[2] = -10.0f;
		}
		
		/**
		 * The caller's array needs at least three elements. Each component is scaled, so a mult of
		 * -1 returns the opposite direction.
		 */
		public void getGravityDirection(float[] vector, float mult) {
			vector[0] = mGravityDirection[0] * mult;
			vector[1] = mGravityDirection[1] * mult;
			vector[2] = mGravityDirection[2] * mult;
		}

		public void onSensorChanged(SensorEvent event) {
			// Events from other sensor types are ignored, so the stored vector only ever holds
			// gravity readings.
			if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
				mGravityDirection[0] = event.values[0];
				mGravityDirection[1] = event.values[1];
				mGravityDirection[2] = event.values[2];
			}
		}

		/**
		 * Accuracy changes do not affect the stored vector.
		 */
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Light GravitySensorListener helper, uses accelerometer.
	 */
	static public class LiteGravitySensorListener extends GravitySensorListener {
		
		/**
		 * The weight kept from the previous gravity estimate; each new sample contributes the
		 * remaining 0.15.
		 */
		private final float alpha = 0.85f;
		private float [] extraAcceleration = new float[3];
		
		public LiteGravitySensorListener() {
			super();
		}
		
		public void getExtraAcceleration(float[] vector, float mult) {
			vector[0] = extraAcceleration[0] * mult;
			vector[1] = extraAcceleration[1] * mult;
			vector[2] = extraAcceleration[2] * mult;
		}
		
		/**
		 * Replaces the parent handler, so this listener must be registered for TYPE_ACCELEROMETER;
		 * TYPE_GRAVITY events are ignored.
		 */
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Isolate the force of gravity with the low-pass filter.
				mGravityDirection[0] = alpha * mGravityDirection[0] + (1.0f - alpha) * event.values[0]; 
				// Starting from the default z of -10 with a reading of 9.8, the new estimate is
				// 0.85*-10 + 0.15*9.8 = -7.03, so the estimate moves toward the readings over
				// successive events.
				mGravityDirection[1] = alpha * mGravityDirection[1] + (1.0f - alpha) * event.values[1]; 
				mGravityDirection[2] = alpha * mGravityDirection[2] + (1.0f - alpha) * event.values[2]; 
				
				// Remove gravity contribution with the high-pass filter. 
				extraAcceleration[0] = event.values[0] - mGravityDirection[0];
				// Subtracts the estimate just updated for this same event; with the numbers above,
				// the extra z is 9.8 - (-7.03) = 16.83.
				extraAcceleration[1] = event.values[1] - mGravityDirection[1];
				extraAcceleration[2] = event.values[2] - mGravityDirection[2];
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Sensor listener that listen to Sensor.TYPE_ROTATION_VECTOR and provides a convenient
	 * rotation matrix.
	 */
	static public class RotationSensorListener implements SensorEventListener {
		
		/**
		 * Sixteen elements make getRotationMatrixFromVector fill a row-major 4x4 matrix rather
		 * than a 3x3.
		 */
		private final float[] mRotationMatrix = new float[16];
		
		public RotationSensorListener() {
			// Identity 4x4 matrix until the first sensor update
			mRotationMatrix[0] = 1.0f; mRotationMatrix[5] = 1.0f; mRotationMatrix[10] = 1.0f; mRotationMatrix[15] = 1.0f;
		}
		
		/**
		 * Multiplies the vector in place by the upper-left 3x3 of the row-major matrix.
		 * Temporaries are needed because each output reads all three inputs. The initial identity
		 * matrix leaves the vector unchanged.
		 */
		public void rotateVector(float[] vector) {
			float result0 = mRotationMatrix[0] * vector[0] + mRotationMatrix[1] * vector[1] + mRotationMatrix[2] * vector[2];
			float result1 = mRotationMatrix[4] * vector[0] + mRotationMatrix[5] * vector[1] + mRotationMatrix[6] * vector[2];
			float result2 = mRotationMatrix[8] * vector[0] + mRotationMatrix[9] * vector[1] + mRotationMatrix[10] * vector[2];
			vector[0] = result0;
			vector[1] = result1;
			vector[2] = result2;
		}
		
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				// Writes directly into the array that rotateVector reads, replacing the whole
				// matrix on each event.
				SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
			}
		}
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		
	}
	
//----------------------------------------------------------------------------------------------------------------------------------
//  Private part
//----------------------------------------------------------------------------------------------------------------------------------
	
	private SensorManager mSensorManager;
	
//----------------------------------------------------------------------------------------------------------------------------------
}
