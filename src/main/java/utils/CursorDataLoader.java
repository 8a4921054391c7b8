/*
 * Runs the fixed SQL query through the given DataManager on the loader's background thread and
 * returns the resulting Cursor, which CursorLoader then delivers to its callers.
 */
package utils;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import dbgenerator.DataManager;

@SuppressWarnings("WeakerAccess")
public class CursorDataLoader extends CursorLoader {

    private final DataManager db;
    private final String sql;

    public CursorDataLoader(Context context, DataManager db, String sql){
        super(context);
        this.db = db;
        this.sql = sql;
    }

    @Override
    public Cursor loadInBackground() {
        return db.GetCursor(this.sql);
    }
}
