/*
 * Database row for one byte range of a download task, with begin and end offsets and a completed
 * flag. It converts itself to ContentValues for writing and fills itself from a Cursor by column
 * name.
 */
package com.download.database.elements;

import android.content.ContentValues;
import android.database.Cursor;

public class Chunk {

    public int id = 0;
    public int task_id;
    public long begin;
    public long end;
    public boolean completed;

    public Chunk(int task_id) {
        this.task_id = task_id;
    }

    public ContentValues converterToContentValues() {
        ContentValues values = new ContentValues();
        // An id of 0 marks a chunk not yet stored, so the insert leaves the id column unset.
        if (this.id != 0) values.put("id", this.id);
        values.put("task_id", this.task_id);
        values.put("begin", this.begin);
        values.put("end", this.end);
        values.put("completed", this.completed);

        return values;
    }

    public void cursorToChunk(Cursor cr) {
        this.id = cr.getInt(cr.getColumnIndex("id"));
        this.task_id = cr.getInt(cr.getColumnIndex("task_id"));
        this.begin = cr.getLong(cr.getColumnIndex("begin"));
        this.end = cr.getLong(cr.getColumnIndex("end"));
        // completed is stored as an integer, and any value above zero reads back as true.
        this.completed = cr.getInt(cr.getColumnIndex("completed")) > 0;
    }

}
