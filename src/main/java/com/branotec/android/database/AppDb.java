/*
 * Manages the app's local SQLite schema: seven tables, with their table and column names exposed
 * as constants, plus static helpers that open, build, reset and edit the database.
 * SQLiteOpenHelper calls onCreate and onUpgrade, and both pass to CreateDb. CreateDb creates only
 * the tables that are missing and then adds any columns an older file lacks, so it can run again
 * on any existing file. CleanDb and DeleteNumberFromDb each build their own helper, open a
 * writable connection and close it in a finally block, so no connection stays open between calls.
 */
package com.branotec.android.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branotec.android.Session;

import java.io.File;

public class AppDb extends SQLiteOpenHelper
{
	private static final String logTag = AppDb.class.getName() ;

	public static final String DATABASE_NAME = "Database" ;
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade the next time an older file is opened.
	 * onUpgrade only reruns CreateDb, so a schema change also needs its CREATE string and a column
	 * probe in CreateDb.
	 */
	public static final int DATABASE_VERSION = 34 ;
	
	// ========= Table Names ========= //
	public static final String TABLE_RECENTS = "Recent_Calls" ;
	public static final String TABLE_USERS = "Users" ;
	public static final String TABLE_MESSAGES = "Messages" ;
	public static final String TABLE_CHATS = "Chats" ;
	public static final String TABLE_GROUPS = "Groups" ;
	public static final String TABLE_APP_USERS = "Horizon_Users" ;
	public static final String TABLE_APP_USERS_CONTACT_ID = "Users_Contact_ID" ;
	// ========== Table Names =========== //

	// ========= Common Fields ========= //
	public static final String ID = "_id" ;								//all tables [primary key]
	// All Tables
	// ========= Common Fields ========= //
	
	// ========= Call Fields ========= //
	public static final String TYPE_FIELD = "Type" ;					// Recent Calls, Messages
	/**
	 * Holds the same literal, Number, as USER_NUMBER_FIELD, so either constant names the Number
	 * column in Users, Recent_Calls, Groups and Horizon_Users.
	 */
	public static final String NUMBER_FIELD = "Number" ;				// Recent Calls, Users
	/**
	 * Declared in Recent_Calls, Messages and Chats with DEFAULT CURRENT_TIMESTAMP, so an insert
	 * that leaves it out gets the insert time.
	 */
	public static final String DATE_FIELD = "Date" ;					// Recent Calls, hm_Chat Message
	public static final String DURATION_FIELD = "Duration" ;			// Recent Calls			
	public static final String UNITS_FIELD = "Units" ;					// Recent Calls		
	public static final String DATA_FIELD = "Data_Used" ;				// Recent Calls		
	// Recent Calls
	// ========= Call Fields ========= //
	
	// ========= Contact Fields ========= //
	public static final String CONTACT_ID_FIELD = "ContactID" ;			// Users_Contact_ID
	// Users_Contact_ID
	// ========= Contact Fields ========= //
	
	// ========= Message Fields ========= //
	public static final String GROUP_ID_FIELD = "GroupID" ;		// hm_Chat Message
	public static final String DIRECTION_FIELD = "Direction" ;	// hm_Chat Message
	public static final String MESSAGE_FIELD = "Message" ;		// hm_Chat Message
	/**
	 * A Messages table built from MESSAGES_TABLE_CREATE gives this column a CURRENT_TIMESTAMP
	 * default; a table that gains it through the ALTER in CreateDb has no such default.
	 */
	public static final String DATE2_FIELD = "Data2" ;	// hm_Chat Message
	public static final String STATUS_FIELD = "Status" ;		// hm_Chat Message
	public static final String IS_NEW_FIELD = "Is_New" ;		// hm_Chat Message
	public static final String REFERENCE_FIELD = "Reference" ;	// hm_Chat Message
	public static final String REFERENCE2_FIELD = "Reference2" ;	// hm_Chat Message
	// hm_Chat Message
	// ========= Message Fields ========= //
	
	// ========= Chat Fields ========= //
	public static final String USER_ID_FIELD = "UserID" ;				//Chats [foreign key] Users(_id)
	/**
	 * CreateDb treats NewTextMessages, NewVoicemails and UnsentMessages as one group: it probes
	 * only this column and adds all three when it is missing, so the three must change together.
	 */
	public static final String NEW_TEXT_MESSAGES_FIELD = "NewTextMessages" ;		//Chats
	public static final String NEW_VOICEMAILS_FIELD = "NewVoicemails" ;		//Chats
	public static final String UNSENT_MESSAGES_FIELD = "UnsentMessages" ;		//Chats
	public static final String USE_SMS_FIELD = "UseSMS" ;		//Chats
	public static final String FROM_FIELD = "FromLabel" ;		//Chats
	public static final String IS_SMS_FIELD = "IsSMS" ;		//Chats
	// Chats
	// ========= Chat Fields ========= //
	
	// ========= User Fields ========= //
	public static final String USER_NUMBER_FIELD = "Number" ;			//Horizon_Users, Groups
	// Users
	// ========= User Fields ========= //

	// ========= Column Names ========= //
	public static String GetTableColumn(String table, String column)
	{
		// Qualifies a column with its table, which matters in joins where names such as _id and
		// Number repeat; for example, GetTableColumn(TABLE_CHATS, ID) gives Chats._id.
		return table + "." + column;
	}
	// ========== Column Names ========= //
	
	public AppDb()
	{
		// Every instance opens the same file, Database, at version 34, using the default cursor
		// factory and whatever context Session.getContext() returns at construction.
		super(Session.getContext(), DATABASE_NAME, null,
                DATABASE_VERSION);
	}
	
	/**
	 * SQLiteOpenHelper calls this only when the file has no schema yet, so a first build and a
	 * later upgrade share the CreateDb path.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
        CreateDb(db);
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		return super.getWritableDatabase();
	}
	
	/**
	 * Runs when the stored version is below DATABASE_VERSION. No data is dropped, because CreateDb
	 * leaves existing tables alone and only adds missing tables and columns; the helper then
	 * records the new version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
		return;
	}
	
	/**
	 * Drops all seven tables and their data. IF EXISTS turns the statement into a no-op for any
	 * table that is missing, so this also works on a file that was only partly built.
	 */
	public static void DropDb(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_USERS_CONTACT_ID);
	}
	
	/**
	 * Resets the database to empty tables by dropping and re-creating them on one writable
	 * connection. An SQLException is logged and swallowed, leaving whatever state was reached, and
	 * the finally block still closes the connection.
	 */
	public static void CleanDb() 
	{
		Session.logMessage(logTag, "Cleaning Db...");

		SQLiteDatabase Db = null;
		
		try {
			AppDb handler = new AppDb();

			// Opening the connection can itself run onCreate or onUpgrade, so the tables may
			// already exist before DropDb runs.
			Db = handler.getWritableDatabase();
			
			//  Drop all the tables
			DropDb(Db);
			
			//  Create the db
			CreateDb(Db);
			
			Session.logMessage(logTag, "Cleaned.");
		}
		catch (SQLException ex){
			Session.logMessage(logTag, "DropDb Exception", ex);
			return;
		}
		finally {
			if (Db != null) Db.close();
		}
	}

	/**
	 * Builds the schema in two passes: it creates each table only when TableExists reports it
	 * missing, then probes for and adds each column that older schemas lack. On a current schema
	 * it changes nothing.
	 */
	public static void CreateDb(SQLiteDatabase db)
	{
		//check - if does not exist create Recent_Calls table
		if(!TableExists(db, TABLE_RECENTS))
		{
			db.execSQL(RECENT_CALLS_TABLE_CREATE);
		}
		
		//check - if does not exist create Contacts table
		if(!TableExists(db, TABLE_USERS))
		{
			db.execSQL(USERS_TABLE_CREATE);
		}
		
		//check - if does not exist create Messages table
		if(!TableExists(db, TABLE_MESSAGES))
		{
			db.execSQL(MESSAGES_TABLE_CREATE);
		}
		
		//check - if does not exist create Chats table
		if(!TableExists(db, TABLE_CHATS))
		{
			// Chats declares foreign keys to Users(_id) and Groups(_id). SQLite needs table
			// constraints after all column definitions, so a new column must go before the FOREIGN
			// KEY clauses in CHATS_TABLE_CREATE.
			db.execSQL(CHATS_TABLE_CREATE);
		}
		
		//check - if does not exist create Groups table
		if(!TableExists(db, TABLE_GROUPS))
		{
			db.execSQL(GROUPS_TABLE_CREATE);
		}
		
		//check - if does not exist create Horizon_Users table
		if(!TableExists(db, TABLE_APP_USERS))
		{
			db.execSQL(APP_USERS_TABLE_CREATE);
		}
		
		//check - if does not exist create Users_Contact_ID table
		if(!TableExists(db, TABLE_APP_USERS_CONTACT_ID))
		{
			db.execSQL(APP_USERS_CONTACT_ID_TABLE_CREATE);
		}
				
		// Columns added in later versions: a failing select means the column is missing
		try{
			// A select that names a missing column throws, and that exception triggers the ALTER.
			// Any column added to a CREATE string also needs a probe here, or databases created
			// before the change never get it.
			db.rawQuery("SELECT " + NEW_TEXT_MESSAGES_FIELD+" from " + TABLE_CHATS, null);
		} catch(Exception e){
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + NEW_TEXT_MESSAGES_FIELD + " INTEGER") ;
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + NEW_VOICEMAILS_FIELD + " INTEGER") ;
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + UNSENT_MESSAGES_FIELD + " INTEGER") ;
		}
		try{
			db.rawQuery("SELECT " + REFERENCE2_FIELD+" from " + TABLE_MESSAGES, null);
		} catch(Exception e){
			db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + REFERENCE2_FIELD + " TEXT") ;
		}
		try{
			db.rawQuery("SELECT " + DURATION_FIELD+" from " + TABLE_RECENTS, null);
		} catch(Exception e){
			// Only Duration is probed; Units and Data_Used are assumed to be present exactly when
			// Duration is.
			db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + DURATION_FIELD + " INTEGER") ;
			db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + UNITS_FIELD + " INTEGER") ;
			db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + DATA_FIELD + " INTEGER") ;
		}
		try{
			db.rawQuery("SELECT " + USE_SMS_FIELD+" from " + TABLE_CHATS, null);
		} catch(Exception e){
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + USE_SMS_FIELD + " INTEGER") ;
		}
		try{
			db.rawQuery("SELECT " + FROM_FIELD+" from " + TABLE_CHATS, null);
		} catch(Exception e){
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + FROM_FIELD + " TEXT") ;
		}
		try{
			db.rawQuery("SELECT " + DATE2_FIELD+" from " + TABLE_MESSAGES, null);
		} catch(Exception e){
			db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + DATE2_FIELD + " NULL") ;
		}
		try{
			db.rawQuery("SELECT " + IS_SMS_FIELD+" from " + TABLE_CHATS, null);
		} catch(Exception e){
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + IS_SMS_FIELD + " INTEGER") ;
		}
		
		return;
	}
	
	/**
	 * Checks only whether a file exists at the context's database path; it does not open the
	 * database, so it cannot tell which tables exist.
	 */
	public static boolean DatabaseExists()
	{
		File path = Session.getContext().getDatabasePath(DATABASE_NAME);
		return path.exists();
	}
	
	/**
	 * Looks the name up in sqlite_master, limited to type 'table', passing the name as a bound
	 * argument. Any exception counts as not found, so a failed query makes CreateDb try to create
	 * the table.
	 */
	public static boolean TableExists(SQLiteDatabase db, String tableName)
	{
		boolean tableExists = false;
		
		Cursor c = null;
		try
		{
			c = db.rawQuery("SELECT * FROM sqlite_master WHERE name = ? and type='table'",
					new String[] { tableName });
			// moveToFirst is true only if at least one matching row came back.
			if(c.moveToFirst()) {
				tableExists = true;
			}
		}
		catch(Exception e)
		{

		}
		finally
		{
			if((c != null) && (!c.isClosed()))
			{
				c.close();
			}
		}
		
		return tableExists;
	}
	
	/**
	 * Deletes one Recent_Calls row by primary key; for example, id 42 runs DELETE FROM
	 * Recent_Calls WHERE _id=42, and an id with no row deletes nothing. It returns true both on
	 * success and after a logged SQLException.
	 */
	public static boolean DeleteNumberFromDb(long id)
    {
        SQLiteDatabase Db = null;

        try
        {
        	AppDb handler = new AppDb();
            Db = handler.getWritableDatabase();
            // Because id is a long, the value concatenated into the statement is always a plain
            // number.
            String sql = "DELETE FROM " + TABLE_RECENTS +
            			" WHERE " +
            			ID + "=" + id;
            Db.execSQL(sql);
        }
        catch (SQLException ex)
        {
            Session.logMessage(logTag, "DeleteNumberFromDb Exception", ex);

            return true;
        }
        finally
        {
            if (Db != null) Db.close();
        }

        return true;
    }
	
	  // ************************************************************************************* Hm_Chat Users Table //
	private static final String APP_USERS_TABLE_CREATE =
        "CREATE TABLE " + TABLE_APP_USERS + " (" +
        	ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +	
            USER_NUMBER_FIELD + " TEXT" +
        ");";
	
	// ************************************************************************************* Hm_Chat Users Table //
	  // ************************************************************************************* Hm_Chat Users to contact id Table //
	private static final String APP_USERS_CONTACT_ID_TABLE_CREATE =
        "CREATE TABLE " + TABLE_APP_USERS_CONTACT_ID + " (" +
        	ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +	
            CONTACT_ID_FIELD + " INTEGER" +
        ");";
	
	// ************************************************************************************* Hm_Chat Users to contact id Table //
	
	  // ************************************************************************************* Groups Table //
	private static final String GROUPS_TABLE_CREATE =
        "CREATE TABLE " + TABLE_GROUPS + " (" +
        	ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +	
            USER_NUMBER_FIELD + " TEXT" +
        ");";
	// ************************************************************************************* Groups Table //
	
	  // ************************************************************************************* Chats Table //
	private static final String CHATS_TABLE_CREATE =
        "CREATE TABLE " + TABLE_CHATS + " (" +
        	ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +	
            USER_ID_FIELD + " INTEGER" + ", " + 
            GROUP_ID_FIELD + " INTEGER" + ", " +
            DATE_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP"
            + ", " + NEW_TEXT_MESSAGES_FIELD + " INTEGER"
            + ", " + NEW_VOICEMAILS_FIELD + " INTEGER"
            + ", " + UNSENT_MESSAGES_FIELD + " INTEGER"
            + ", " + USE_SMS_FIELD + " INTEGER"
            + ", " + FROM_FIELD + " TEXT"
            + ", " + IS_SMS_FIELD + " INTEGER" + ", " +
            
            "FOREIGN KEY" + " (" + USER_ID_FIELD + ") "
            	+ "REFERENCES" + " " + TABLE_USERS + "(" + ID + ")" + ", " + 
            "FOREIGN KEY" + " (" + GROUP_ID_FIELD + ") "
            	+ "REFERENCES" + " " + TABLE_GROUPS + "(" + ID + ")" +
        ");";
	// ************************************************************************************* Chats Table //
	
	  // ************************************************************************************* Messages Table //
	private static final String MESSAGES_TABLE_CREATE =
        "CREATE TABLE " + TABLE_MESSAGES + " (" +
        	ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +	
            GROUP_ID_FIELD + " INTEGER" + ", " +
            DIRECTION_FIELD + " INTEGER" + ", " +
            MESSAGE_FIELD + " TEXT" + ", " + 
            TYPE_FIELD + " INTEGER" + ", " +
            DATE_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP" + ", " +
            DATE2_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP" + ", " +
            STATUS_FIELD + " INT" + ", " +

            IS_NEW_FIELD + " INT" + ", " +
			REFERENCE_FIELD + " TEXT" + ", " +
			REFERENCE2_FIELD + " TEXT" + ", " +
				
            "FOREIGN KEY" + " (" + GROUP_ID_FIELD + ") "
            	+ "REFERENCES" + " " + TABLE_GROUPS + "(" + ID + ")" +
        ");";
	// ************************************************************************************* Messages Table //
	
	  // ************************************************************************************* Contacts Table //
	private static final String USERS_TABLE_CREATE =
        "CREATE TABLE " + TABLE_USERS + " (" +
        	ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +	
            NUMBER_FIELD + " TEXT" +
        ");";
	// ************************************************************************************* Contacts Table //
	
	  // ************************************************************************************** Recent Calls Table //
	private static final String RECENT_CALLS_TABLE_CREATE =
        "CREATE TABLE " + TABLE_RECENTS + " (" +
        	ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +	
            TYPE_FIELD + " INTEGER" + ", " +
            NUMBER_FIELD + " TEXT" + ", " + 
            DATE_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP" + ", "
            + DURATION_FIELD + " INTEGER" 
            + ", " + UNITS_FIELD + " INTEGER"
            + ", " + DATA_FIELD + " INTEGER"
            + ");";
	// ************************************************************************************** Recent Calls Table //
}
