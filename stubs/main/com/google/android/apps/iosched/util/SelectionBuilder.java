/*
 * Stand-in for the outside SelectionBuilder utility, which no registry serves: only the members that
 * ZeoProvider calls, written from its calls.
 */
package com.google.android.apps.iosched.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * Builds a selection from AND-ed clauses with their arguments, over one table, and runs it.
 */
public class SelectionBuilder {
    private String mTable;
    private final Map<String, String> mProjectionMap = new HashMap<String, String>();
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /** AND-s the clause to the selection; a null or empty clause is ignored, with its arguments. */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                mSelectionArgs.add(arg);
            }
        }
        return this;
    }

    /** The projection column {@code column} is read as {@code expression AS column}. */
    public SelectionBuilder map(String column, String expression) {
        mProjectionMap.put(column, expression + " AS " + column);
        return this;
    }

    private String[] args() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private String selection() {
        return mSelection.length() == 0 ? null : mSelection.toString();
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        if (columns != null) {
            columns = columns.clone();
            for (int i = 0; i < columns.length; i++) {
                final String mapped = mProjectionMap.get(columns[i]);
                if (mapped != null) {
                    columns[i] = mapped;
                }
            }
        }
        return db.query(mTable, columns, selection(), args(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, selection(), args());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, selection(), args());
    }
}
