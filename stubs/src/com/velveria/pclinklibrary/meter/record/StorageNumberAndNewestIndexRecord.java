// Stands in for the Velveria PCLink SDK's StorageNumberAndNewestIndexRecord (outside code, not to be had).
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/** How many readings the meter holds for a user. */
public class StorageNumberAndNewestIndexRecord extends AbstractRecord {
	private int mStorageNumber;

	public StorageNumberAndNewestIndexRecord(List<int[]> rawRxCmdList, int storageNumber) {
		super(rawRxCmdList);
		mStorageNumber = storageNumber;
	}

	public int getStorageNumber() {
		return mStorageNumber;
	}
}
