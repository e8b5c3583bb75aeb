package com.zaldatix.telehealth.util;

/**
 * Holder for the device id a P724 blood pressure meter reports, with no validation.
 */
public class DeviceInfoBean {

	private String deviceId;

	public DeviceInfoBean(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
