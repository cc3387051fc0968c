/*
 * Base class for data messages. It keeps the destination extension given at construction and a
 * sender that stays null until SetFrom is called; subclasses supply the text form, the type byte
 * and the path.
 */
package com.branotec.android.datamessaging;

abstract public class DataMessage
{
	protected String destinationExt = null ;
	protected String from = null ;
	
	protected DataMessage(String destinationExtension)
	{
		destinationExt = destinationExtension ;
	}
	
	abstract public String toString() ;
	abstract public byte GetType() ;
	abstract public String GetPath() ;
	
	public String GetDestinationExt()
	{
		return destinationExt ;
	}
	
	public String GetFrom()
	{
		return from ;
	}
	
	public void SetFrom(String newFrom)
	{
		from = newFrom ;
	}
}
