package com.norrivik.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrivik.payment.openiab.PaymentDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own database: the engine's saved files, and the payment records, each row holding
 * a PaymentDescription as its JSON string.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "engine.db";
	private static final int DATABASE_VERSION = 1;
	private static final String FILES_TABLE = "files";
	private static final String PAYMENTS_TABLE = "payments";

	private static DatabaseHelper sHelper = null;
	private final Context mContext;

	public interface IObjectFilter
	{
		boolean filter(Object inputObject);
	}

	/**
	 * One helper for the application; a new application (a new process) gets its own.
	 */
	public static synchronized DatabaseHelper getHelper(Context context)
	{
		Context appContext = context.getApplicationContext();
		if(sHelper == null || sHelper.mContext != appContext)
		{
			if(sHelper != null)
				sHelper.close();
			sHelper = new DatabaseHelper(appContext);
		}
		return sHelper;
	}

	private DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + FILES_TABLE + " (name TEXT PRIMARY KEY, data BLOB)");
		db.execSQL("CREATE TABLE " + PAYMENTS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * The saved file names, in name order when ordered is true.
	 */
	public List<String> getFilesList(boolean ordered)
	{
		List<String> names = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().query(FILES_TABLE, new String[] { "name" }, null, null, null, null, ordered ? "name" : null);
		while(cursor.moveToNext())
			names.add(cursor.getString(0));
		cursor.close();
		return names;
	}

	public boolean isExists(String fileName)
	{
		return getFile(fileName) != null;
	}

	public byte[] getFile(String fileName)
	{
		Cursor cursor = getReadableDatabase().query(FILES_TABLE, new String[] { "data" }, "name = ?", new String[] { fileName }, null, null, null);
		byte[] data = cursor.moveToFirst() ? cursor.getBlob(0) : null;
		cursor.close();
		return data;
	}

	public void saveFile(String fileName, byte[] data)
	{
		ContentValues values = new ContentValues();
		values.put("name", fileName);
		values.put("data", data);
		getWritableDatabase().insertWithOnConflict(FILES_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void fileDelete(String fileName)
	{
		getWritableDatabase().delete(FILES_TABLE, "name = ?", new String[] { fileName });
	}

	/**
	 * Returns null when no record has that id.
	 */
	public PaymentDescription getPaymentDescription(long id)
	{
		Cursor cursor = getReadableDatabase().query(PAYMENTS_TABLE, new String[] { "description" }, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		PaymentDescription description = null;
		if(cursor.moveToFirst())
		{
			description = new PaymentDescription(cursor.getString(0));
			description.setInternalId(id);
		}
		cursor.close();
		return description;
	}

	/**
	 * Saves under the description's own id; one that has none (-1) becomes a new record.
	 */
	public long savePaymentDescription(PaymentDescription description)
	{
		return savePaymentDescription(description.getInternalId(), description);
	}

	/**
	 * Returns the id the record is stored under: id itself, or a new one when no record has it.
	 */
	public long savePaymentDescription(long id, PaymentDescription description)
	{
		ContentValues values = new ContentValues();
		values.put("description", description.toString());
		SQLiteDatabase db = getWritableDatabase();
		if(id != -1L && db.update(PAYMENTS_TABLE, values, "_id = ?", new String[] { String.valueOf(id) }) > 0)
			return id;
		return db.insert(PAYMENTS_TABLE, null, values);
	}

	/**
	 * Every stored description that the filter accepts, each with its id set.
	 */
	public List<PaymentDescription> getPaymentDescriptions(IObjectFilter filter)
	{
		List<PaymentDescription> descriptions = new ArrayList<PaymentDescription>();
		Cursor cursor = getReadableDatabase().query(PAYMENTS_TABLE, new String[] { "_id", "description" }, null, null, null, null, "_id");
		while(cursor.moveToNext())
		{
			PaymentDescription description = new PaymentDescription(cursor.getString(1));
			description.setInternalId(cursor.getLong(0));
			if(filter.filter(description))
				descriptions.add(description);
		}
		cursor.close();
		return descriptions;
	}
}
