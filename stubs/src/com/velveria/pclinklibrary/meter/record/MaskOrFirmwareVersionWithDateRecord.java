// Stands in for the Velveria PCLink SDK's MaskOrFirmwareVersionWithDateRecord (outside code, not to be had): holds the meter's reply frames.
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

public class MaskOrFirmwareVersionWithDateRecord extends AbstractRecord {

	public MaskOrFirmwareVersionWithDateRecord(List<int[]> rawRxCmdList) {
		super(rawRxCmdList);
	}
}
