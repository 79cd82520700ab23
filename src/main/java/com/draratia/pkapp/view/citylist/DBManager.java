package com.draratia.pkapp.view.citylist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velrabex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The city database (table T_City: CityName, NameSort, CityCode, Lat, Lng) ships as
 * res/raw/china_city_name.db; it is copied into DB_PATH on first use.
 */
public class DBManager {
    public static final String DB_NAME = "china_city_name.db";
    public static String DB_PATH;
    private Context context;
    private SQLiteDatabase database;

    public DBManager(Context context) {
        this.context = context;
        DB_PATH = context.getDatabasePath(DB_NAME).getParent();
    }

    public SQLiteDatabase openDateBase() {
        File file = new File(DB_PATH, DB_NAME);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                InputStream in = context.getResources().openRawResource(R.raw.china_city_name);
                FileOutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                out.close();
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        return database;
    }

    public void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }
}
