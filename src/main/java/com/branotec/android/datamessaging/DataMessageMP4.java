/*
 * Media file message whose text form is the TEXT_VIDEO string in square brackets; its path and
 * type come from DataMessageMediaFile.
 */
package com.branotec.android.datamessaging;

import com.branotec.android.Session;
import com.branotec.android.support.Convert;

import java.io.IOException;

public class DataMessageMP4 extends DataMessageMediaFile
{	
	public DataMessageMP4(String destinationExt, DataMessageSegmentFile file) throws IOException
	{
		super(destinationExt, file);
	}
	
	@Override
	public String toString()
	{
		return Convert.EncloseInSquareBrackets(Session.AppStrings.TEXT_VIDEO) ;
	}
}
