// Stands in for the Velveria PCLink SDK's SerialNumberRecord (outside code, not to be had): holds the meter's reply frames.
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

public class SerialNumberRecord extends AbstractRecord {

	public SerialNumberRecord(List<int[]> rawRxCmdList) {
		super(rawRxCmdList);
	}
}
