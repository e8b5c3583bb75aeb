/*
 * Holds one glucose reading already decoded from raw meter commands: the constructor passes the
 * command list to AbstractRecord and copies each decoded value into a field, and the getters hand
 * them back unchanged; with no setters, the fields are fixed after construction.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class BloodGlucoseRecord extends AbstractRecord {

	private Date mMeasureTime;

	private PCLinkLibraryEnum.User mUser;

	private boolean mTransmitted;

	private int mGlucoseValue;

	private int mCodeNo;

	private PCLinkLibraryEnum.BloodGlucoseType mType;

	/**
	 * Filled from its own constructor argument, independently of mType, though both use the same
	 * enum.
	 */
	private PCLinkLibraryEnum.BloodGlucoseType mType2;

	private int mAmbientValue;
	
	/**
	 * Performs no checks or conversion; null dates or enums are stored as given and returned by
	 * the getters.
	 */
	public BloodGlucoseRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user,
							  boolean transmitted, int glucoseValue, int codeNo, PCLinkLibraryEnum.BloodGlucoseType type, PCLinkLibraryEnum.BloodGlucoseType type2, int ambientValue) {
		super(rawRxCmdList);
		mMeasureTime = measureTime;
		mUser = user;
		mTransmitted = transmitted;
		mGlucoseValue = glucoseValue;
		mCodeNo = codeNo;
		mType = type;
		mType2 = type2;
		mAmbientValue = ambientValue;
	}

	public int getAmbientValue() {
		return mAmbientValue;
	}

	public int getCodeNo() {
		return mCodeNo;
	}

	public int getGlucoseValue() {
		return mGlucoseValue;
	}

	public Date getMeasureTime() {
		return mMeasureTime;
	}

	public PCLinkLibraryEnum.BloodGlucoseType getType() {
		return mType;
	}

	public PCLinkLibraryEnum.BloodGlucoseType getType2() {
		return mType2;
	}

	public PCLinkLibraryEnum.User getUser() {
		return mUser;
	}

	public boolean isTransmitted() {
		return mTransmitted;
	}
}
