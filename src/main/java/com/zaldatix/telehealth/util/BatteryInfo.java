/*
 * Holds one battery reading: an int level and a charging flag.
 */
package com.zaldatix.telehealth.util;

public class BatteryInfo {
	
	public int value;
	public boolean isCharge; 

}
