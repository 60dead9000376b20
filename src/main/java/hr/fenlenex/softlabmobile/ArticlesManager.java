/*
 * Returns every row of ART_GROUPS, ordered by the sort column and then by naziv, as a raw cursor
 * that the caller owns and must close.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ArticlesManager {

    public static Cursor getArticleGroups(Activity activity)
    {
        String sql = "SELECT * FROM ART_GROUPS ORDER BY sort, naziv";
        SQLiteDatabase database = Helpers.getDatabase(activity);
        return database.rawQuery(sql, null);
    }
}
