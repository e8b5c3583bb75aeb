package com.zaldatix.telehealth;

/**
 * Told when the reading popup of a chart marker closes.
 */
public interface DismissListener {
	void dismissCallback();
}
