/*
 * Opens a SQLite database through SQLiteOpenHelper. When the helper creates the file, it defines
 * two tables: Waimais, holding phone, name, address and info columns, and Payments, holding phone,
 * a text paystring and info. Every row in both tables gets an auto-incrementing integer id. The
 * shorter constructors chain to the full one, filling in schema version 4 and a null cursor
 * factory when these are left out.
 */
package com.drariza.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 物业缴费数据库
 */
public class PaymentDatabase extends SQLiteOpenHelper {
    private static final int VERSION = 4;
    public PaymentDatabase(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public PaymentDatabase(Context context, String name){
        // The helper compares this default version (4) with the version stored in the file to
        // decide whether onCreate or onUpgrade runs.
        this(context, name, VERSION);
    }

    public PaymentDatabase(Context context, String name, int version){
        this(context, name, null, version);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        //外卖记录
        String sqlshopping = "create table if not exists Waimais(" +
                "id\t INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",phone\t\t\tvarchar(30)" +
                ",name\t\t\tvarchar(50)" +
                ",address\t\t\t\tvarchar(300)" +
                ",info      \tvarchar(100)" +
                ")";
        // "if not exists" means the statement does not fail when the table is already present.
        db.execSQL(sqlshopping);

        //物业缴费历史
        String squpayment = "create table if not exists Payments(" +
                "id\t INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",phone\t\t\tvarchar(30)" +
                ",paystring\t\t\ttext" +
                ",info      \tvarchar(100)" +
                ")";
        db.execSQL(squpayment);

        return;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
