// Stands in for the Velveria PCLink SDK's SystemClockRecord (outside code, not to be had): holds the meter's reply frames.
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

public class SystemClockRecord extends AbstractRecord {

	public SystemClockRecord(List<int[]> rawRxCmdList) {
		super(rawRxCmdList);
	}
}
