// Stands in for the Velveria PCLink SDK's PCLinkLibraryEnum (outside code, not to be had): the enums the app and the meter classes use.
package com.velveria.pclinklibrary.constant;

public class PCLinkLibraryEnum {

	/** Meter user; the code goes into the user byte of a command frame. */
	public enum User {
		CurrentUser(0), User1(1), User2(2), AllUser(0xFF);

		private final int mCode;

		User(int code) {
			mCode = code;
		}

		public int getCode() {
			return mCode;
		}
	}

	/** Action of the 0x22 command; its ordinal is the first data byte. */
	public enum CmdType {
		WakeUpMeter
	}

	public enum MeterUsers {
		SingleUserTypeZero, SingleUserTypeOne, TwoUsers, FourUsers
	}

	/** Meal marker of a glucose reading; the order is the 2-bit code the meter sends. */
	public enum BloodGlucoseType {
		General, AC, PC, QC
	}

	public enum GenderType {
		Female, Male
	}
}
