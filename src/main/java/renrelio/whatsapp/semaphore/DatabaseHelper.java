package renrelio.whatsapp.semaphore;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's SQLite database: aliasImagenes holds each sender's avatar (Base64), mensajesRecibidos
 * each received message, as NLService reads and writes them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "semaphore.db";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE aliasImagenes (_id INTEGER PRIMARY KEY AUTOINCREMENT, usuario TEXT, imagen TEXT, tipo TEXT)");
        db.execSQL("CREATE TABLE mensajesRecibidos (_id INTEGER PRIMARY KEY AUTOINCREMENT, usuario TEXT, grupo TEXT,"
                + " texto TEXT, resumen TEXT, fecha INTEGER, isImg TEXT, nombreImagen TEXT, tipo TEXT, fecha_format TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the tables on first use.
     */
    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    public void openDataBase() throws SQLException {
        getReadableDatabase();
    }
}
