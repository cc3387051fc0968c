/*
 * Reads the app's localized text out of Android string resources into public fields once, when an
 * instance is built, so other code can use plain fields instead of looking each string up through
 * a Context. The constructor fills every field with context.getString on a generated resource id.
 * It reformats only one value, the invalid-number text, through Session.ReplaceAppName.
 * Text_Expired is the one static field, so its value is shared by all instances and set again by
 * each construction.
 */
package com.branotec.android;

import android.content.Context;

public class AppStrings
{ 
  public String AppProtocolLink;

  //Text
  public String Text_Missed_Call;
  public String Text_Missed_Call_Text;
  public String Text_New_Message;
  public String Text_New_Message_Text;
  public String Text_New_Messages;
  public String Text_Missed_Calls_Text;
  public String Error_Sync_Failed;
  public String Text_Retry;
  public String Text_You_Have;
  public String Text_Received_New_Message;
  public String Text_Received_New_Messages;
  public String TEXT_PLAY;
  public String TEXT_SEND;
  public String TEXT_RECORDING;
  public String TEXT_SENDING;
  public String TEXT_IMAGE;
  public String TEXT_VIDEO;
  public String TEXT_FILE;
  public String TEXT_NOT_SUPPORTED;
  public String Text_Prompt_Send_SMS;
  public String Text_No_Route_SMS;
  public String Text_GPS_Unavailable;
  public String Text_Turn_On_GPS;
  public String Text_Enable_Tracking_Message;
  public String Text_Enable;
  public String Text_Cancel;
  /**
   * Unlike every other field here this one is static: it stays null until the first AppStrings is
   * constructed, and after that it holds whatever the most recent constructor call loaded.
   */
  public static String Text_Expired;
  public String Text_Amount;
  public String Text_Voicemail;
  public String Text_Preactivation;
  public String Text_Please_Wait;
  public String Text_Get_Location;
  public String Error_Error;
  public String Error_Login;
  public String Error_Download_Failed;
  public String Error_Out_Of_Credit;
  public String Error_SD_Card;
  public String Error_Recording_Voicemail;
  public String Error_Invalid_Voicemail_Title;
  public String Text_Invalid_Number;
  public String Text_No_Internet_Connection;
  public String Error_No_Connection;
  public String Error_Upload_Failed;
  public String Error_Not_Allowed;
  public String Error_Not_Available;
  public String Error_Exceeded_Max_Upload_File_Size;
  public String Text_Units_Remaining;
  public String Text_Insufficient_Credit;
  public String Text_Transfer;
  
  public String Crash_Report_Email_Subject;
  public String Crash_Report_Email_Address;
   
  /**
   * Every lookup goes through the given context, so a null context ends in a NullPointerException
   * on the first getString call. An id with no matching resource makes getString throw, leaving no
   * usable instance. The values come from the context's resources at construction time, so a later
   * locale change needs a new instance to be seen.
   */
  public AppStrings(final Context context) 
  {
    AppProtocolLink = context.getString(R.string.app_protocol_link);
    
    //Text
    Text_Missed_Call = context.getString(R.string.Text_Missed_Call);
    Text_Missed_Call_Text = context.getString(R.string.Text_Missed_Call_Text);
    Text_New_Message = context.getString(R.string.Text_New_Message);
    Text_New_Message_Text = context.getString(R.string.Text_New_Message_Text);
    Text_New_Messages = context.getString(R.string.Text_New_Messages);
    Text_Missed_Calls_Text = context.getString(R.string.Text_Missed_Calls_Text);
    Error_Sync_Failed = context.getString(R.string.Error_Sync_Failed);
    Text_Retry = context.getString(R.string.Text_Retry);
    Text_You_Have = context.getString(R.string.Text_You_Have);
    Text_Received_New_Message = context.getString(R.string.Text_Received_New_Message);
    Text_Received_New_Messages = context.getString(R.string.Text_Received_New_Messages);
    // From here to TEXT_NOT_SUPPORTED the field names do not match the resource ids: the play,
    // send, recording and sending texts come from Text_Message_* ids. When renaming either side,
    // keep each field paired with its id rather than going by the names.
    TEXT_PLAY = context.getString(R.string.Text_Message_Play);
    TEXT_SEND = context.getString(R.string.Text_Message_Send);
    TEXT_RECORDING = context.getString(R.string.Text_Message_Recording);
    TEXT_SENDING = context.getString(R.string.Text_Message_Sending);
    TEXT_IMAGE = context.getString(R.string.Text_Image);
    TEXT_VIDEO = context.getString(R.string.Text_Video);
    TEXT_FILE = context.getString(R.string.Text_File);
    TEXT_NOT_SUPPORTED = context.getString(R.string.Text_Not_Supported);
    Text_Prompt_Send_SMS = context.getString(R.string.Text_Prompt_Send_SMS);
    Text_No_Route_SMS = context.getString(R.string.Text_No_Route_SMS);
    Text_GPS_Unavailable = context.getString(R.string.Text_GPS_Unavailable);
    Text_Turn_On_GPS = context.getString(R.string.Text_Turn_On_GPS);
    Text_Enable_Tracking_Message = context.getString(R.string.Text_Enable_Tracking_Message);
    Text_Enable = context.getString(R.string.Text_Enable);
    Text_Cancel = context.getString(R.string.Text_Cancel);
    // An instance constructor writes this static field, so building an AppStrings from another
    // context replaces the text for all code that reads AppStrings.Text_Expired.
    Text_Expired = context.getString(R.string.Text_Expired);
    Text_Amount = context.getString(R.string.Text_Amount);
    Text_Voicemail = context.getString(R.string.Text_Voicemail);
    // The resource id is spelled Text_PreActivation while the field is Text_Preactivation. The two
    // differ only in case, and this line is what joins them.
    Text_Preactivation = context.getString(R.string.Text_PreActivation);
    Text_Please_Wait = context.getString(R.string.Text_Please_Wait);
    Text_Get_Location = context.getString(R.string.Text_Get_Location);
    Error_Error = context.getString(R.string.Error_Error);
    Error_Login = context.getString(R.string.Error_Login);
    Error_Download_Failed = context.getString(R.string.Error_Download_Failed);
    Error_Out_Of_Credit = context.getString(R.string.Error_Out_Of_Credit);
    Error_SD_Card = context.getString(R.string.Error_SD_Card);
    Error_Recording_Voicemail = context.getString(R.string.Error_Recording_Voicemail);
    Error_Invalid_Voicemail_Title = context.getString(R.string.Error_Invalid_Voicemail_Title);
    Text_Invalid_Number = context.getString(R.string.Text_Invalid_Number);
    // The raw resource text is loaded first and then passed through Session.ReplaceAppName,
    // overwriting the field. This is the only string post-processed here; all others are stored
    // exactly as getString returns them.
    Text_Invalid_Number = Session.ReplaceAppName(Text_Invalid_Number);
    Text_No_Internet_Connection = context.getString(R.string.Text_No_Internet_Connection);
    Error_No_Connection = context.getString(R.string.Error_No_Connection);
    Error_Upload_Failed = context.getString(R.string.Error_Upload_Failed);
    Error_Not_Allowed = context.getString(R.string.Error_Not_Allowed);
    Error_Not_Available = context.getString(R.string.Error_Not_Available);
    Error_Exceeded_Max_Upload_File_Size = context.getString(R.string.Error_Exceeded_Max_Upload_File_Size);
    Text_Units_Remaining = context.getString(R.string.Text_Units_Remaining);
    Text_Insufficient_Credit = context.getString(R.string.Text_Insufficient_Credit);
    Text_Transfer = context.getString(R.string.Text_Transfer);
    
    // The crash-report subject and address are read from resources like the rest, so they can be
    // changed per build or locale without editing this class.
    Crash_Report_Email_Subject = context.getString(R.string.Crash_Report_Email_Subject);
    Crash_Report_Email_Address = context.getString(R.string.Crash_Report_Email_Address);
  }
}
