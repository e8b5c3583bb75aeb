/*
 * Holds one weight-scale reading in one of two shapes. The ten-argument constructor fills the
 * basic body values and sets mIsKnv false, while the fourteen-argument one also fills user,
 * moisture content, muscle ratio and skeleton weight and sets mIsKnv true. Both pass the command
 * list to AbstractRecord, and with no setters, IsKnv tells a reader which getters carry decoded
 * data.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class WeightScaleRecord extends AbstractRecord{
	private Date mMeasureTime;
	
	private int mCode;
	
	private PCLinkLibraryEnum.GenderType mGender;
	
	private int mHeight;
	
	private double mWeight;
	
	private int mAge;
	
	private double mBmi;
	
	private int mBmr;
	
	private double mBf;
	
	private int mUser;
	
	private double mMoistureContent;
	
	private double mMuscleRatio;
	
	private double mSkeletonWeight;
	
	private boolean mIsKnv;
	
	/**
	 * Leaves mUser, mMoistureContent, mMuscleRatio and mSkeletonWeight at their defaults, so their
	 * getters return 0 or 0.0 for records built here.
	 */
	public WeightScaleRecord(List<int[]> rawRxCmdList, Date measureTime, int code, PCLinkLibraryEnum.GenderType gender,
			int height, double weight, int age, double bmi, int bmr, double bf) {
		super(rawRxCmdList);
		mMeasureTime = measureTime;
		mCode = code;
		mGender = gender;
		mHeight = height;
		mWeight = weight;
		mAge = age;
		mBmi = bmi;
		mBmr = bmr;
		mBf = bf;
		mIsKnv = false;
	}
	
	public WeightScaleRecord(List<int[]> rawRxCmdList, Date measureTime, int code, PCLinkLibraryEnum.GenderType gender,
			int height, double weight, int age, double bmi, int bmr, double bf ,
			int user, double moistureContent, double muscleRatio, double skeletonWeight) {
		super(rawRxCmdList);
		mMeasureTime = measureTime;
		mCode = code;
		mGender = gender;
		mHeight = height;
		mWeight = weight;
		mAge = age;
		mBmi = bmi;
		mBmr = bmr;
		mBf = bf;
		mUser = user;
		mMoistureContent = moistureContent;
		mMuscleRatio = muscleRatio;
		mSkeletonWeight = skeletonWeight;
		mIsKnv = true;
	}
	

	public int getAge() {
		return mAge;
	}


	public double getBf() {
		return mBf;
	}


	public double getBmi() {
		return mBmi;
	}


	public int getBmr() {
		return mBmr;
	}


	public int getCode() {
		return mCode;
	}


	public PCLinkLibraryEnum.GenderType getGender() {
		return mGender;
	}


	public int getHeight() {
		return mHeight;
	}


	public Date getMeasureTime() {
		return mMeasureTime;
	}


	public double getWeight() {
		return mWeight;
	}
	
	/**
	 * Returns 0 unless the extended constructor was used, so check IsKnv before treating 0 as a
	 * real user.
	 */
	public int getUser(){
		return mUser;
	}
	
	public double getMoistureContent() {
		return mMoistureContent;
	}

	public double getMuscleRatio() {
		return mMuscleRatio;
	}

	public double getSkeletonWeight() {
		return mSkeletonWeight;
	}

	public boolean IsKnv(){
		return mIsKnv;
	}
}
