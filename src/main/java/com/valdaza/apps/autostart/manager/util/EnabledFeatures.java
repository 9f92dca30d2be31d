/*
 * Holds process-wide mutable feature switches and one static listener slot that any class can read
 * or replace at run time.
 */
package com.valdaza.apps.autostart.manager.util;

public class EnabledFeatures {

	public static boolean ENABLE_ADVANCED_FREEZER = true;
	
	public static boolean ENABLE_ADS = false;
	
    public static OnProFeatureClickedListener mOnProFeatureClickedListener;
    
    public interface OnProFeatureClickedListener {
        public void OnProFeatureClicked();
    }
	
}
