/*
 * Holds the raw received command arrays a meter record was parsed from and renders them as
 * comma-separated decimal text in three ways: whole arrays, arrays masked to 0–255 with a
 * two-value header skipped when they start with 0x51, or arrays with two values cut from each end.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractRecord {
	/**
	 * Kept by reference as passed and returned as-is by getRawRxCmdList; a null list makes each
	 * conversion method throw.
	 */
	private List<int[]> mRawRxCmdList;
	
	public AbstractRecord(List<int[]> list)
	{
		mRawRxCmdList = list;
	}
	
	/**
	 * Separates arrays with commas, so {1, 2} and {3} give "1,2,3"; an empty list gives "".
	 */
	public final String convertrawRxCmdListToString()
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < mRawRxCmdList.size(); i++)
		{
			int [] currentArr = mRawRxCmdList.get(i);
			
			if(i != mRawRxCmdList.size()-1)
			{
				sb.append(convertRawRxCmdToFormatString(currentArr) + ",");
			}
			else
			{
				sb.append(convertRawRxCmdToFormatString(currentArr));
			}
		}
		return sb.toString();
	}
	
	public final List<int[]> getRawRxCmdList()
	{
		return this.mRawRxCmdList;
	}
	
	public final String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035()
	{
		StringBuilder txData = new StringBuilder("");
		String command;
		Iterator<int[]> iterator = mRawRxCmdList.iterator();
		while(iterator.hasNext())
		{
			int [] cmdArr = iterator.next();
			// skip the two header values when the command starts with 0x51
			command = convertBytesToStr(cmdArr, (cmdArr[0] == 0x51) ? 2 : 0);
			txData.append(command + ",");
		}
		// Cuts the trailing comma; an empty list leaves nothing to cut and substring(0, -1)
		// throws.
		return txData.substring(0 , txData.length()-1);
	}
	
	public final String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString()
	{
		StringBuilder txData = new StringBuilder("");
		for(int [] cmdArr : mRawRxCmdList)
		{
			// Drops two values from each end, so {81, 2, 10, 20, 5, 6} adds "10,20,"; arrays of
			// four or fewer values add nothing.
			for(int i = 2; i < cmdArr.length-2; i++)
				txData.append(String.valueOf(cmdArr[i]) + ",");
		}
		return txData.substring(0 , txData.length()-1);
	}
	
	private String convertBytesToStr(int[] cmdArr, int start) 	{
		StringBuilder sb = new StringBuilder();
		for(int i = start; i<cmdArr.length; i++)
		{
			// Masking keeps the low 8 bits, so -1 becomes 255.
			sb.append(String.valueOf((cmdArr[i] & 0xFF)) + ",");
		}
		// A start at or past the array end leaves the builder empty and deleteCharAt(-1) throws.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * remove "[]" and whitespace from a integer array
	 */
	public String convertRawRxCmdToFormatString(int[] rawRxCmd)
	{
		String rawCmdStr = Arrays.toString(rawRxCmd);
		return rawCmdStr.replace("[", "").replace("]", "").replaceAll(" ", "");
	}
}
