/*
 * Replaces the stored maps of one conference with a fresh batch and fetches each map's image and
 * SVG file. On the background thread, loadData first deletes all map rows for the constructor's
 * conference id and then writes a row per map. For each non-empty image URL it starts a
 * DownloadImageTask, and for each non-empty SVG URL it queues a Volley request. It then records a
 * MAPS sync time. The downloads run on their own, so neither the sync stamp nor the NOTIFICATION
 * broadcast from onPostExecute waits for them or depends on whether they succeed.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.MapsDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Map;
import com.valletec.match.matchtemplate.models.Maps;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class MapsSync extends AsyncTask<Maps, Void, Void> {

    private static final String TAG = "MapsSync";

    private static final String TAG_EXCEPTION = "MapsSyncManagerException";
    public static final String NOTIFICATION = "com.valletec.match.tasks.MapsSync";

    private Context context;

    private MapsDataHelper dataHelper;

    private MatchApplication app;

    private Integer conferenceId;

    public MapsSync(Context context, Integer conferenceId) {
        super();
        this.context = context;
        this.conferenceId = conferenceId;

        this.app = MatchApplication.getInstance();

        // The maps helper is obtained once here and used both for the delete and for the per-row
        // writes.
        this.dataHelper = MapsDataHelper.getInstance(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Maps... params) {
        // Only params[0] is read, so execute needs at least one Maps argument.
        Maps maps = params[0];
        loadData(maps.maps);
        return null;
    }

    private void loadData(List<Map> maps) {
        /* Cleaning up old data */
        dataHelper.deleteAll(conferenceId);
        // The delete above sits outside this try, so an exception from it escapes doInBackground
        // instead of being logged; once the delete succeeds, a failure later in the loop leaves
        // the conference with only the maps written so far.
        try {
            for (Map map : maps) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_id", map.id);
                // The stored conference id is taken from the map itself, whereas the earlier
                // delete used the constructor's conferenceId.
                contentValues.put("conference_id", map.conferenceId);
                contentValues.put("title", map.title);
                contentValues.put("image_url", map.imageUrl);
                contentValues.put("_order", map.order);
                contentValues.put("created_at", map.createdAt);
                contentValues.put("updated_at", map.updatedAt);

                // A failed write is logged with the map id and the loop continues, still starting
                // that map's downloads.
                try {
                    dataHelper.updateOrInsert(contentValues);
                } catch (SQLiteException eSqlite) {
                    Log.e(TAG_EXCEPTION, "Unable to store data for map_id: " + map.id);
                }

                if (map.imageUrl != null && map.imageUrl.length() > 0) {
                    Log.i(TAG, "mapId: " + map.id + " | imageUrl: " + map.imageUrl);
                    DownloadImageTask downloadImageTask = new DownloadImageTask(context, map.id, map.imageUrl, context.getString(R.string.maps_dir_name));
                    downloadImageTask.execute();
                }

                if (map.svg != null && map.svg.length() > 0) {
                    // The file name comes from the map id; for example, map 7 becomes 7.svg in the
                    // maps directory, so each sync overwrites the earlier copy.
                    downloadAndSaveSVGData(map.svg, context.getString(R.string.maps_dir_name), map.id.toString() + ".svg");
                }
            }

            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
            ResourceSyncTime resourceSyncTime = new ResourceSyncTime(conferenceId, ResourceType.MAPS, Utils.getSystemTimeInSeconds());

            resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "Unable to sync maps data");
        }
    }

    private void downloadAndSaveSVGData(final String svgUrl, String folderName, final String fileName) {
        RequestQueue requestQueue = app.getRequestQueue();

        // Files go under the app's private files directory, in a subfolder named by the
        // maps_dir_name string resource.
        final File baseDir = new File(context.getFilesDir() + "/" + folderName);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, svgUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // Volley normally delivers responses on the main thread, so the disk write is
                // handed to a new thread.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        File outputFile;
                        if (!baseDir.exists()) {
                            // mkdir creates only the last directory level; its result is not
                            // checked, so a failure surfaces as the write error below.
                            baseDir.mkdir();
                        }

                        outputFile = new File(String.valueOf(baseDir) + "/" + fileName);

                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(outputFile);
                            // The SVG text is written as bytes in the platform default charset,
                            // replacing any existing file with that name.
                            outputStream.write(response.getBytes());
                        } catch (Exception e) {
                            Log.e(TAG_EXCEPTION, "Unable to save SVG file: " + fileName);
                            e.printStackTrace();
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    Log.e(TAG_EXCEPTION, "Unable to close SVG file: " + fileName);
                                }
                            }
                        }
                    }
                };
                Thread thread = new Thread(r);
                thread.start();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG_EXCEPTION, "Unable to download SVG file from url: " + svgUrl);
            }
        }) {
            @Override
            public java.util.Map<String, String> getHeaders() throws AuthFailureError {
                java.util.Map<String, String> headers = new HashMap<String, String>();

                // Each request starts from an empty header map, to which the application adds its
                // session cookie.
                return app.addSessionCookie(headers);
            }
        };
        // The request is only queued, so this method returns at once and the result arrives later
        // through the listeners above.
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Intent broadcastIntent = new Intent(NOTIFICATION);
        context.sendBroadcast(broadcastIntent);
    }
}
