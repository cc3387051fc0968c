/*
 * Binary-file segment that keeps the sender's file name, split into a base name and an extension,
 * so the written file reuses that name instead of a generated one. The public constructors always
 * use MessageType.BINARY: one writes to the public Downloads directory, the other to a given
 * directory.
 */
package com.branotec.android.datamessaging;

import android.os.Environment;

import com.branotec.android.messaging.MessageType;

public class DataMessageSegmentBinary extends DataMessageSegmentFile
{
	public final static String DownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	
	protected String fileName;
	protected String fileExtension;
	
	private DataMessageSegmentBinary(byte packetType, byte[] messageData, String fileDir)
	{
		super(packetType, messageData, fileDir);
	}
	
	public DataMessageSegmentBinary(byte[] messageData, String originalFileName)
	{
		super(MessageType.BINARY, messageData, DownloadPath);

		// Split at the last dot into name and extension (kept with its dot)
		String[] split = originalFileName.split("\\.(?=[^\\.]+$)");
		// For example, report.v2.pdf splits into report.v2 and .pdf, because the regex matches
		// only the last dot.
		fileName = split[0];
		fileExtension = split.length > 1 ? "." + split[1] : ""; // a name without a dot has no extension
	}
	
	public DataMessageSegmentBinary(byte[] messageData, String fileDir, String originalFileName)
	{
		this(MessageType.BINARY, messageData, fileDir);
		
		String[] split = originalFileName.split("\\.(?=[^\\.]+$)");
		fileName = split[0];
		fileExtension = split.length > 1 ? "." + split[1] : "";
	}
	
	/**
	 * Always builds the path from DownloadPath, even for an instance created with another
	 * directory.
	 */
	public String GetFilePath()
	{
		return DownloadPath + "/" + fileName + fileExtension;
	}
	
	@Override
	protected String GenerateFileName(String extension)
	{
		// Ignores the requested extension and returns the original name with its own extension.
		return fileName + fileExtension;
	}

	@Override
	protected String GetFileExtension()
	{
		return fileExtension;
	}
}
