/*
 * Gives the app one shared helper for the SQLite file app.db at version 1. onCreate and onUpgrade
 * do nothing, so the file is created without tables and a version change alters no schema.
 */
package opensource;

import java.io.IOException;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite database (no tables are needed yet).
 */
public class DBAdapter extends SQLiteOpenHelper {
    private static DBAdapter instance;

    private DBAdapter(Context context) {
        super(context, "app.db", null, 1);
    }

    /**
     * synchronized, so two threads cannot both see null and build two helpers. Later calls ignore
     * their context and return the first instance.
     */
    public static synchronized DBAdapter getDBAdapterInstance(Context context) {
        if (instance == null)
            instance = new DBAdapter(context);
        return instance;
    }

    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    public void openDataBase() {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
