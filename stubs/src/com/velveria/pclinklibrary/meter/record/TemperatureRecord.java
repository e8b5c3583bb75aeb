// Stands in for the Velveria PCLink SDK's TemperatureRecord (outside code, not to be had).
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/** One thermometer reading, in degrees Celsius. */
public class TemperatureRecord extends AbstractRecord {
	private double mObjectTemperature;

	public TemperatureRecord(List<int[]> rawRxCmdList, double objectTemperature) {
		super(rawRxCmdList);
		mObjectTemperature = objectTemperature;
	}

	public double getObjectTemperatureValue() {
		return mObjectTemperature;
	}
}
