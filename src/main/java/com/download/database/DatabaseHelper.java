/*
 * Keeps download tasks and their byte-range chunks in a SQLite file, with chunks tied to tasks by
 * task_id. Tasks travel as ContentValues keyed by column name, and chunks as Chunk objects that
 * convert to and from rows.
 */
package com.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.download.database.elements.Chunk;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TASKS = "tasks";
    private static final String CHUNKS = "chunks";

    public DatabaseHelper(Context context) {
        super(context, "download_manager.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // size is filled in only after the HEAD request, and state holds TaskStates values.
        db.execSQL("CREATE TABLE " + TASKS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT,"
                + " extension TEXT, save_address TEXT, state INTEGER, size INTEGER)");
        db.execSQL("CREATE TABLE " + CHUNKS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER,"
                + " begin INTEGER, end INTEGER, completed INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int insertTask(ContentValues values) {
        // insert returns the new row id, or -1 on failure, narrowed to int.
        return (int) getWritableDatabase().insert(TASKS, null, values);
    }

    public void updateTask(int taskId, ContentValues values) {
        getWritableDatabase().update(TASKS, values, "id = ?", new String[]{String.valueOf(taskId)});
    }

    public ContentValues getTask(int taskId) {
        ContentValues values = new ContentValues();
        try (Cursor cr = getReadableDatabase().query(TASKS, null, "id = ?",
                new String[]{String.valueOf(taskId)}, null, null, null)) {
            // When no row matches, values stays empty, so getAsString on it returns null.
            if (cr.moveToFirst()) DatabaseUtils.cursorRowToContentValues(cr, values);
        }
        return values;
    }

    public void insertChunk(Chunk chunk) {
        // The generated row id is written back to the chunk, and part file names depend on it.
        chunk.id = (int) getWritableDatabase().insert(CHUNKS, null, chunk.converterToContentValues());
    }

    public void updateChunk(Chunk chunk) {
        getWritableDatabase().update(CHUNKS, chunk.converterToContentValues(), "id = ?",
                new String[]{String.valueOf(chunk.id)});
    }

    public List<Chunk> getChunks(int taskId) {
        List<Chunk> chunks = new ArrayList<Chunk>();
        try (Cursor cr = getReadableDatabase().query(CHUNKS, null, "task_id = ?",
                new String[]{String.valueOf(taskId)}, null, null, "begin")) {
            while (cr.moveToNext()) {
                Chunk chunk = new Chunk(taskId);
                chunk.cursorToChunk(cr);
                chunks.add(chunk);
            }
        }
        return chunks;
    }

}
