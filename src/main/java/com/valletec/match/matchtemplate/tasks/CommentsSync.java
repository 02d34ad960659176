/*
 * Stores a batch of downloaded comments in the local database on a background thread, then tells
 * the rest of the app that the batch is done. doInBackground passes the list from its first
 * argument to loadData. loadData writes one row per comment, tagged with this task's conference
 * id, closes the helper, and records the current time as the comments sync time for that
 * conference. onPostExecute then sends a broadcast with the NOTIFICATION action on the main
 * thread, so receivers can reload.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.CommentsDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Comment;
import com.valletec.match.matchtemplate.models.Comments;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

import java.util.List;

public class CommentsSync extends AsyncTask<Comments, Void, Void> {
    private static final String TAG = "CommentsSync";
    private static final String TAG_EXCEPTION = "CommentsSyncManagerException";
    /**
     * Action string of the broadcast sent once the batch is stored. Receivers register for this
     * value to learn that comment rows may have changed.
     */
    public static final String NOTIFICATION = "com.valletec.match.tasks.CommentsSync";
    private MatchApplication app;
    private Context context;
    /**
     * Written into every stored row and used as the key of the sync time, so comments from several
     * conferences can share one table.
     */
    private Integer conferenceId;

    public CommentsSync(
            Context context,
            Integer conferenceId
    )
    {
        this.context = context;
        this.conferenceId = conferenceId;
        this.app = MatchApplication.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Comments... params) {
        // Only the first argument is read and any further Comments passed to execute are ignored.
        // Calling execute with no argument throws ArrayIndexOutOfBoundsException.
        Comments listOfComments = params[0];
        loadData(listOfComments.comments);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Intent intent = new Intent(NOTIFICATION);
        // Runs on the main thread after loadData returns. Insert and loop failures are caught
        // inside loadData, so a broadcast does not mean every comment was stored.
        context.sendBroadcast(intent);
    }

    private void loadData(List<Comment> comments)
    {
        Gson gson = new Gson();

        CommentsDataHelper commentsDataHelper = CommentsDataHelper.getInstance(context);
        try {
            // A null list throws here and is caught by the outer handler, so the finally block
            // still closes the helper and stamps the sync time.
            for (Comment comment : comments) {
                Log.d(TAG, "Creating/updating comment: " + comment.getId());
                ContentValues contentValues;
                contentValues = new ContentValues();
                contentValues.put("_id", comment.getId());
                contentValues.put("content", comment.getContentString());
                contentValues.put("user_id", comment.getUserId());
                contentValues.put("commentable_id", comment.getCommentableId());
                contentValues.put("commentable_type", comment.getCommentableType());
                contentValues.put("created_at", comment.getCreatedAtString());
                // The conference comes from the task, not from the comment, so every row in one
                // batch gets the same conference id.
                contentValues.put("conference_id", conferenceId);

                // Catching per row keeps one failed insert from stopping the rest of the batch.
                try {
                    commentsDataHelper.insert(contentValues);
                } catch (SQLiteException e) {
                    Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG_EXCEPTION, ex.getLocalizedMessage());
        }
        finally {
            if (commentsDataHelper != null)
                commentsDataHelper.close();

            //set new last synced at time
            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
            ResourceSyncTime resourceSyncTime = new ResourceSyncTime(
                    conferenceId,
                    ResourceType.COMMENTS,
                    Utils.getSystemTimeInSeconds()
            );
            // This is written in finally, so the comments sync time advances even when the loop
            // threw partway through. The value is the current time in seconds from Utils.
            resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
        }
    }
}
