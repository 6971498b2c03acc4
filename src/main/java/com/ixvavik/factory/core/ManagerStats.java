/*
 * Keeps named Statistic samplers in a map, ticks each on update, and saves and restores them by
 * recording their keys and class names. Each Statistic counts its timer down, and once it falls
 * below zero it records getValue(), drops the oldest value beyond getMaxMarks, resets the timer to
 * getIntervalMillis and notifies its own subscribers. Restore builds each Statistic by reflection
 * from the saved class name with a public no-argument constructor, then notifies this manager's
 * subscribers with KEY_STAT_OBJECTS_CHANGED.
 */
package com.ixvavik.factory.core;

import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * root class for stats
 * ManagerStats will contain the Statistic objects, get/set functions and store in hashmap
 *  
 * this is Subscribable: on any add/restore of Statistic objects, subscribers will be notified to refresh UI
 * 
 * Subscribers are notified on each mark added to Statistic objects themselves
 */
public class ManagerStats extends Manager implements Saveable, Subscribable {
	
	public static final String KEY_STAT_OBJECTS_CHANGED = "statsChanged";

	public static final String KEY_BALANCE = "balance";
	public static final String KEY_BUILD_STEPS = "build_steps";	//any individual build step count
	
	public static final int MAX_MARKS_DEFAULT = 180;

	public static abstract class Statistic implements Updateable, Subscribable, Saveable {
		public static final String SUBSCRIBER_KEY_MARK = "mark";
		
		/**
		 * A negative timer means a value is recorded on the next update.
		 */
		protected int mTimer = -1;
		
		/**
		 * update, populate and addToSave lock on this list; clear and restoreFromSave do not.
		 */
		protected LinkedList<Double> mValues = new LinkedList<Double>();
		private final ArrayList<Subscriber> mSubscribers = new ArrayList<Subscriber>();

		/**
		 * clears all values
		 */
		public void clear(){
			mTimer = -1;	//allows first mark inputed immediately
			mValues.clear();
		}

		public abstract int getMaxMarks();
		public abstract int getIntervalMillis();
		public abstract double getValue();

		@Override
		public void addToSave(Save save, String scope) {
			// The timer is saved so a restored statistic resumes its countdown instead of sampling
			// at once.
			save.put(scope, "mTimer", mTimer);
			// The count is followed by keys mValues0 to mValues(count-1), oldest first.
			save.put(scope, "valueCount", mValues.size());
			int i = 0;
			synchronized(mValues){
				for ( Double d : mValues ){
					save.put(scope, "mValues" + i, d.doubleValue());
					i++;
				}
			}
		}

		@Override
		public void restoreFromSave(Save save, String scope) {
			mValues.clear();
			mTimer = save.getInt(scope, "mTimer");
			int valueCount = save.getInt(scope, "valueCount");
			for ( int i = 0; i < valueCount; i++ ) mValues.add(save.getDouble(scope, "mValues" + i));
		}
		
		
		@Override
		public void addSubscriber(Subscriber subscriber) {
			mSubscribers.add(subscriber);
		}

		@Override
		public void removeSubscriber(Subscriber subscriber) {
			mSubscribers.remove(subscriber);
		}
		
		@Override
		public void notifySubscribersChange(String key) {
			SubscriptonUtil.notifyChange(mSubscribers, this, key);
		}

		@Override
		public void notifySubscribersError(ErrorCode error) {
			SubscriptonUtil.notifyError(mSubscribers, this, error);
		}
		
		@Override
		public void update(int delta) {
			// A zero mark limit turns sampling off; the timer is not advanced either.
			if ( getMaxMarks() == 0 ) return;
			// With a 1000 ms interval, updates of 600 and 600 take the timer to 400 then -200,
			// which records a value and resets it to 1000; the 200 overshoot is not carried over.
			if ( mTimer >= 0 ) mTimer-=delta;
									
			if ( mTimer < 0 ) {
				synchronized(mValues){
					mValues.add(getValue());
					//trim first if needed
					if ( mValues.size() > getMaxMarks() ) mValues.removeFirst();
				}
				
				mTimer = getIntervalMillis();
				
				notifySubscribersChange(SUBSCRIBER_KEY_MARK);
			}
		}
		
		/**
		 * populates the array named 'values' and returns the count needed
		 * @param double[] values : array to populate, must be at least the count of values
		 * @return int count : count of values populated
		 */
		public int populate(double[] values){
			// The caller's array must hold every value or this throws
			// ArrayIndexOutOfBoundsException.
			int index = 0;
			synchronized(mValues){
				for( Double value : mValues ) {
					values[index] = value;
					index++;
				}
			}

			return index;
		}
	}
	
	/**
	 * HashMap order is unspecified, but addToSave writes keys and class names in the same loop, so
	 * their positions match.
	 */
	private final HashMap<String, Statistic> mStats = new HashMap<String, Statistic>();
	private final ArrayList<Subscriber> mSubscribers = new ArrayList<Subscriber>();

	public void put(String key, Statistic stat){
		// An existing statistic under the same key is replaced.
		mStats.put(key, stat);
		
		notifySubscribersChange(KEY_STAT_OBJECTS_CHANGED);
	}
	
	public Statistic get(String key){
		return mStats.get(key);
	}
	
	@Override
	public void update(int delta) {
		for ( Map.Entry<String, Statistic> entry : mStats.entrySet()){
			entry.getValue().update(delta);
		}
	}

	@Override
	public void addToSave(Save save, String scope) {
		StringBuffer keys = new StringBuffer();
		StringBuffer classes = new StringBuffer();
		
		synchronized(mStats){
			for ( Map.Entry<String, Statistic> entry : mStats.entrySet()){
				keys.append(entry.getKey() + ",");
				classes.append(entry.getValue().getClass().getCanonicalName() + ",");

				entry.getValue().addToSave(save, Save.extendScope(scope, entry.getKey()));
			}
		}
		
		// Drops the trailing comma from both lists so split on restore yields no empty last entry.
		if(keys.length() > 0) {
			keys.setLength(keys.length() - 1);
			classes.setLength(classes.length() - 1);
		}

		save.put(scope, "statKeys",keys.toString());
		save.put(scope, "statClasses",classes.toString());
		
	}

	@Override
	public void restoreFromSave(Save save, String scope) {
		String[] statKeys = save.get(scope, "statKeys").split(",");
		String[] statClasses = save.get(scope, "statClasses").split(",");
		 
		for ( int i = 0; i < statKeys.length; i++ ){
			try {
				Class<?> c = Class.forName(statClasses[i]);
				// getConstructor only finds public constructors; any failure for a key is printed
				// and that key skipped while the rest still restore.
				Constructor<?> cons = c.getConstructor();
				Statistic instance = (Statistic)cons.newInstance();
				
				instance.restoreFromSave(save, Save.extendScope(scope, statKeys[i]));
				
				// The map is not cleared first, so statistics missing from the save keep their
				// current objects.
				mStats.put(statKeys[i], instance);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		// One notification covers all restored statistics.
		notifySubscribersChange(KEY_STAT_OBJECTS_CHANGED);
	}
	
	@Override
	public void addSubscriber(Subscriber subscriber) {
		mSubscribers.add(subscriber);
	}

	@Override
	public void removeSubscriber(Subscriber subscriber) {
		mSubscribers.remove(subscriber);
	}

	@Override
	public void notifySubscribersChange(String key) {
		SubscriptonUtil.notifyChange(mSubscribers, this, key);
	}

	@Override
	public void notifySubscribersError(ErrorCode error) {
		SubscriptonUtil.notifyError(mSubscribers, this, error);
	}
}
