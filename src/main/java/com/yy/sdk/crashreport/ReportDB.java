package com.yy.sdk.crashreport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports kept until they are uploaded: one row per crashId holding the serialized info.
 */
public class ReportDB<T extends ReportInfo> extends SQLiteOpenHelper {
    private static final String TAG = "ReportDB";
    private static final String TABLE = "report";

    public ReportDB(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (crashId TEXT PRIMARY KEY, info BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void add(T info) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(info);
            out.close();
            ContentValues values = new ContentValues();
            values.put("crashId", info.crashId);
            values.put("info", bytes.toByteArray());
            getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (IOException e) {
            Log.e(TAG, "add " + info.crashId + " failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized List<T> getAll() {
        List<T> infos = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"info"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                try {
                    infos.add((T) new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0))).readObject());
                } catch (IOException | ClassNotFoundException e) {
                    Log.e(TAG, "unreadable report skipped", e);
                }
            }
        } finally {
            cursor.close();
        }
        return infos;
    }

    public synchronized void delete(T info) {
        getWritableDatabase().delete(TABLE, "crashId = ?", new String[]{info.crashId});
        info.clearFiles();
    }
}
