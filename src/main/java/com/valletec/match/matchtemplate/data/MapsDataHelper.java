package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.common.map.MapShape;
import com.valletec.match.matchtemplate.common.map.MapSvgParser;
import com.valletec.match.matchtemplate.models.Map;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * DataHelper for maps
 */
public class MapsDataHelper extends DataHelper {
    private static final String TAG = "MapsDataHelper";
    private static MapsDataHelper instance = null;

    private MapsDataHelper(Context context) {
        super(context);
    }

    /**
     * Returns the singleton instance of this class
     *
     * @param context
     * @return
     */
    public static synchronized MapsDataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MapsDataHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Updates the map with the given id, or inserts it if no such record exists
     *
     * @param values
     * @return id of the updated map, or row id of the inserted record
     */
    public long updateOrInsert(ContentValues values)
            throws SQLiteException {

        // values must contain "_id". getAsInteger returns null without it, and unboxing that null
        // throws NullPointerException.
        int id = values.getAsInteger("_id");

        db = getWritableDatabase();
        // The update runs first so an existing map is changed in place. The insert is used only
        // when no row matched.
        int rowsAffected = db.update("maps", values, "_id = ?", new String[]{Integer.toString(id)});

        long status;
        if (rowsAffected > 0) {
            // Both paths return the map's row id. On update this is the given _id, because nothing
            // new was inserted.
            status = id;
        } else {
            status =  db.insertWithOnConflict("maps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        return status;
    }


    /**
     * Gets Cursor object with all maps that are associated with the given conferenceId
     *
     * @param conferenceId
     * @return
     */
    public Cursor getByConferenceId(Integer conferenceId) {
        db = getReadableDatabase();
        String where = "conference_id = " + conferenceId;
        // Maps are returned in ascending _order, and getShape searches them in that order.
        String orderBy = "_order ASC";
        Cursor resultset = db.query("maps", null, where, null, null, null, orderBy);

        return resultset;
    }

    /**
     * returns locally saved maps for a conferenceID
     * @param conferenceId
     * @return
     */
    public List<Map> getMaps(Integer conferenceId) {
        Cursor cursor = getByConferenceId(conferenceId);

        // A conference with no maps gives null, not an empty list.
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null)
                cursor.close();
            return null;
        }

        // The list is presized to the row count, so filling it never grows it.
        List<Map> maps = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            Map map = new Map();

            map.id = cursor.getInt(cursor.getColumnIndex("_id"));
            map.conferenceId = cursor.getInt(cursor.getColumnIndex("conference_id"));
            map.title = cursor.getString((cursor.getColumnIndex("title")));
            map.imageUrl = cursor.getString((cursor.getColumnIndex("image_url")));
            map.order = cursor.getInt(cursor.getColumnIndex("_order"));
            // Timestamps are kept as the stored strings and are not parsed into dates.
            map.createdAt = cursor.getString((cursor.getColumnIndex("created_at")));
            map.updatedAt = cursor.getString((cursor.getColumnIndex("updated_at")));

            maps.add(map);
        }
        cursor.close();

        return maps;
    }

    /**
     * returns a locally saved map by id
     * @param mapId
     * @return
     */
    public Map get(Integer mapId) {

        db = getReadableDatabase();
        String where = "_id = " + mapId;
        Cursor resultset = db.query("maps", null, where, null, null, null, null);
        // An unknown id gives null.
        if ((resultset == null) || (resultset.getCount() == 0)) {
            if (resultset != null)
                resultset.close();
            return null;
        }

        if (resultset.moveToFirst()) {
            Map map = new Map();
            map.id = resultset.getInt(resultset.getColumnIndex("_id"));
            map.conferenceId = resultset.getInt(resultset.getColumnIndex("conference_id"));
            map.title = resultset.getString((resultset.getColumnIndex("title")));
            map.imageUrl = resultset.getString((resultset.getColumnIndex("image_url")));
            map.order = resultset.getInt(resultset.getColumnIndex("_order"));
            map.createdAt = resultset.getString((resultset.getColumnIndex("created_at")));
            map.updatedAt = resultset.getString((resultset.getColumnIndex("updated_at")));
            resultset.close();

            return map;
        }
        resultset.close();

        return null;
    }

    /**
     * get shape based on display location in the map svg files
     * @param conferenceId
     * @param location
     * @return
     */
    public MapShape getShape(Integer conferenceId, String location){
        // Each call reads and parses the SVG files from disk. Maps are tried in _order, and the
        // first map whose file exists and has a shape at the location wins. Later files are not
        // parsed.
        List<Map> maps = getMaps(conferenceId);
        if(maps != null){
            for (Map map : maps) {
                // The file name is the map id plus ".svg", so map 7 reads "7.svg" from the maps
                // directory.
                File svgFile = Utils.getFile(map.id + ".svg", context.getString(R.string.maps_dir_name), context);
                if (svgFile != null) {
                    ArrayList<MapShape> shapesList = MapSvgParser.getShapesFromSvgFile(map.id, svgFile.getAbsolutePath(), context);
                    if (shapesList != null) {
                        MapShape ms = getShape(location, shapesList);
                        if (ms != null)
                            return ms;
                    }
                }
            }
            return null;
        } else
            return null;

    }

    /**
     * Get shape from map location
     *
     * @param location
     * @param mapShapesList
     * @return
     */
    private MapShape getShape(String location, ArrayList<MapShape> mapShapesList) {

        for (MapShape ms : mapShapesList) {
            // Matching is exact and case-sensitive. Shapes without a display location are skipped,
            // so a null location never matches.
            if (ms.getDisplayLocation() != null && ms.getDisplayLocation().equals(location)) {
                return ms;
            }
        }

        return null;
    }


    /**
     * Deletes a map record
     *
     * @param mapId
     * @return true if DB record is deleted, otherwise false
     */
    public boolean deleteById(Integer mapId) {
        db = getWritableDatabase();
        String whereClause = "_id = " + mapId;
        // Returns true only if a row was removed.
        return db.delete("maps", whereClause, null) > 0;
    }

    /**
     * Deletes all maps associated with a conference.
     *
     * @param conferenceId
     */
    public void deleteAll(Integer conferenceId) {
        db = getWritableDatabase();
        String whereClause = "conference_id = " + conferenceId;

        // Deletes every map of the conference. A conference with no maps is not an error, and
        // nothing is returned.
        db.delete("maps", whereClause, null);
    }
}
