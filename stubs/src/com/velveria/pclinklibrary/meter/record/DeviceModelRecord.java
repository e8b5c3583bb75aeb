// Stands in for the Velveria PCLink SDK's DeviceModelRecord (outside code, not to be had).
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/** Model number of the meter, e.g. 0x4279 for a TD-4279; the first hex digit is its kind. */
public class DeviceModelRecord extends AbstractRecord {
	private int mModel;

	public DeviceModelRecord(List<int[]> rawRxCmdList, int model) {
		super(rawRxCmdList);
		mModel = model;
	}

	public int getModel() {
		return mModel;
	}
}
