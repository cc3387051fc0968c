/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. An in-memory SQLite database with views named and shaped like ContactsContract's answers
 * the queries the app makes: Contacts.CONTENT_URI (and /#), a contact's photo (what
 * Contacts.openContactPhotoInputStream reads), CommonDataKinds.Phone.CONTENT_URI (and /#) and
 * PhoneLookup.CONTENT_FILTER_URI/<number> (numbers matched by PhoneNumberUtils.compare, as the
 * real provider's PHONE_NUMBERS_EQUAL does). Projection, selection, arguments and sort order are
 * passed straight to SQLite. Every contact is in the visible group.
 *
 * Tests and the start command seed it with addContact(name, numbers...), which registers the
 * provider with Robolectric first if needed (install() registers a fresh, empty one).
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class ContactsProviderStub extends ContentProvider
{
	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, PHONES = 4, PHONE = 5, PHONE_LOOKUP = 6;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONE);
		matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteDatabase db;

	/** Registers a fresh, empty provider for com.android.contacts and returns it. */
	public static ContactsProviderStub install()
	{
		return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with the given (mobile) numbers and returns its Contacts._ID. */
	public static long addContact(String name, String... numbers)
	{
		ContactsProviderStub provider = current();
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		long id = provider.db.insert("contacts", null, contact);
		for (String number : numbers)
		{
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("number", number);
			phone.put("type", Phone.TYPE_MOBILE);
			provider.db.insert("phones", null, phone);
		}
		provider.getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return id;
	}

	/** Gives a contact a photo (encoded image bytes), as Contacts.Photo.PHOTO holds it. */
	public static void setPhoto(long contactId, byte[] photo)
	{
		ContactsProviderStub provider = current();
		ContentValues values = new ContentValues();
		values.put("photo", photo);
		provider.db.update("contacts", values, "_id = ?", new String[] { String.valueOf(contactId) });
		provider.getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	private static ContactsProviderStub current()
	{
		ContentProvider provider = ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI);
		return provider instanceof ContactsProviderStub ? (ContactsProviderStub) provider : install();
	}

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo BLOB, in_visible_group INTEGER NOT NULL DEFAULT 1)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, number TEXT, type INTEGER)");
		// Here starred is always 0 and lookup is the contact's _id as text; on a device a lookup
		// key is an opaque string that is not the row id.
		db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.display_name AS display_name, c.display_name AS display_name_alt,"
				+ " c.display_name AS sort_key, c.display_name AS sort_key_alt, c.in_visible_group AS in_visible_group,"
				+ " EXISTS (SELECT 1 FROM phones p WHERE p.contact_id = c._id) AS has_phone_number, CAST(c._id AS TEXT) AS lookup,"
				+ " CASE WHEN c.photo IS NULL THEN NULL ELSE c._id END AS photo_id, 0 AS starred FROM contacts c");
		db.execSQL("CREATE VIEW view_photo AS SELECT c._id AS _id, c._id AS contact_id, c.photo AS data15 FROM contacts c WHERE c.photo IS NOT NULL");
		db.execSQL("CREATE VIEW view_phones AS SELECT p._id AS _id, p.contact_id AS contact_id, p.contact_id AS raw_contact_id,"
				+ " c.display_name AS display_name, '" + Phone.CONTENT_ITEM_TYPE + "' AS mimetype, p.number AS data1, p.type AS data2,"
				+ " NULL AS data3, 0 AS is_primary, c.in_visible_group AS in_visible_group, CAST(c._id AS TEXT) AS lookup"
				+ " FROM phones p JOIN contacts c ON c._id = p.contact_id");
		db.execSQL("CREATE VIEW view_lookup AS SELECT p.contact_id AS _id, p._id AS data_id, c.display_name AS display_name,"
				+ " p.number AS number, p.type AS type, NULL AS label, CAST(c._id AS TEXT) AS lookup, c.in_visible_group AS in_visible_group,"
				+ " 1 AS has_phone_number, CASE WHEN c.photo IS NULL THEN NULL ELSE c._id END AS photo_id"
				+ " FROM phones p JOIN contacts c ON c._id = p.contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		List<String> args = new ArrayList<String>();
		switch (matcher.match(uri))
		{
			case CONTACTS: builder.setTables("view_contacts"); break;
			case CONTACT: builder.setTables("view_contacts"); builder.appendWhere("_id = ?"); args.add(uri.getLastPathSegment()); break;
			case CONTACT_PHOTO: builder.setTables("view_photo"); builder.appendWhere("contact_id = ?"); args.add(uri.getPathSegments().get(1)); break;
			case PHONES: builder.setTables("view_phones"); break;
			case PHONE: builder.setTables("view_phones"); builder.appendWhere("_id = ?"); args.add(uri.getLastPathSegment()); break;
			case PHONE_LOOKUP:
				builder.setTables("view_lookup");
				StringBuilder in = new StringBuilder("data_id IN (");
				Cursor phones = db.rawQuery("SELECT _id, number FROM phones", null);
				try
				{
					while (phones.moveToNext())
					{
						if (PhoneNumberUtils.compare(phones.getString(1), uri.getLastPathSegment()))
						{
							in.append(args.isEmpty() ? "?" : ", ?");
							args.add(phones.getString(0));
						}
					}
				}
				finally
				{
					phones.close();
				}
				builder.appendWhere(in.append(")").toString());
				break;
			// Every other URI of the authority, such as raw_contacts or data, throws here, whereas
			// the real contacts provider answers them.
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		Cursor cursor = builder.query(db, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		switch (matcher.match(uri))
		{
			case CONTACTS: return Contacts.CONTENT_TYPE;
			case CONTACT: return Contacts.CONTENT_ITEM_TYPE;
			case PHONES: return Phone.CONTENT_TYPE;
			case PHONE: return Phone.CONTENT_ITEM_TYPE;
			default: return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("The contacts stand-in is seeded with addContact");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("The contacts stand-in is seeded with addContact");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("The contacts stand-in is seeded with addContact");
	}
}
