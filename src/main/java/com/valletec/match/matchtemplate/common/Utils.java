/*
 * Static helpers used across the app: date parsing and formatting in the fixed
 * "yyyy-MM-dd'T'HH:mm:ss" pattern, conversion of org.json arrays into Java arrays and lists,
 * copying seed images from assets into private storage, and small wrappers around Android views,
 * resources and system services. The class holds no mutable state, and each method depends only on
 * its arguments, except those that reach MainActivity.getInstance() or
 * MatchApplication.getInstance() for a context. The date helpers come in two families. toDate,
 * toString and getDateTimeStrings read or write wall time in the device's default zone. toDate2
 * and toString2 always use UTC. The JSON date converters go through toDate2. getFile checks
 * private storage first and falls back to createFileFromAssets.
 */
package com.valletec.match.matchtemplate.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    /**
     * Tag for logged failures; the receiver helpers log under their own literal tag instead.
     */
    private static final String TAG_EXCEPTION = "UtilsException";
    private static final String TAG = "Utils";

    /**
     * Epoch milliseconds, the same clock that getSystemTimeInSeconds divides down to seconds.
     */
    public static long getCurrentTime()
    {
        return System.currentTimeMillis();
    }

    /* Just capitalizes first letter of word and returns amended word */
    public static String capitalizeFirstLetter(String word)
    {
        // Null and empty strings come back unchanged.
        if (word != null && word.length() > 0)
        {
            // The check is case-sensitive. "SMITH" is lowered to "smith" and then becomes "Smith",
            // while "McDonald" keeps its inner capital. "MCDONALD" has no "Mc", so it becomes
            // "Mcdonald".
            if(!word.contains("Mc")) {
                word = word.toLowerCase();
            }
            // Only the first character is raised; the rest keeps whatever case the step above
            // left.
            word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
        }
        return word;
    }

    /**********************   Date conversion functions ************************************/

    public static Date toDate(String sDateString, String dateFormat)
    {
        Date retDate = null;
        try
        {
            Calendar cal =  Calendar.getInstance();
            // The pattern carries no zone, so sdf reads the text in the device's default zone. The
            // UTC calendar below only carries the parsed instant, and getTime returns that same
            // instant.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            TimeZone tz = TimeZone.getTimeZone("UTC");
            cal.setTimeZone(tz);
            cal.setTime(sdf.parse(sDateString));
            retDate = cal.getTime();
        }
        catch (ParseException e)
        {
            // Only ParseException is caught, so a null string is not turned into a null result
            // here, unlike toDate2.
            e.printStackTrace();
            Log.w(TAG_EXCEPTION, "ParseException: Unable to convert StringDate to Date object");
        }
        return retDate;
    }

    /**
     * Expects whole seconds with no zone suffix.
     */
    public static Date toDate(String sDateString)
    {
        return toDate(sDateString, "yyyy-MM-dd'T'HH:mm:ss" );
    }

    public static Date toDate2(String date) {
        // No locale is given, so the default locale is used; the formatter's UTC zone makes the
        // text read as UTC wall time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date convertedDate = null;
        try {
            // DateFormat.parse may stop before the end of the string, so trailing text after the
            // seconds field does not make parsing fail.
            convertedDate = formatter.parse(date);
        } catch (ParseException e) {
            Log.e(TAG_EXCEPTION,e.getLocalizedMessage());
        } catch (NullPointerException e) {
            // A null input is reported here, and the method returns null just as it does for
            // unparseable text.
            Log.e(TAG_EXCEPTION,"NullPointerException");
        }
        return convertedDate;
    }

    public static Date addMinutesToDate(int minutes, Date beforeTime){

        final long ONE_MINUTE_IN_MILLIS = 1000*60;//millisecs

        long curTimeInMs = beforeTime.getTime();
        // minutes is widened to long by the multiplication, so large values do not overflow int.
        // For example, 90 adds 5,400,000 ms, and a negative count moves the date back.
        Date afterAddingMins = new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
        return afterAddingMins;

    }

    /**
     * With applyUTCTimeZone false, the text shows default-zone wall time, so toString(d) and
     * toString2(d) give different text unless the device zone is UTC.
     */
    public static String toString(Date date, boolean applyUTCTimeZone)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        if(applyUTCTimeZone)
        {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return  sdf.format(date);
    }
    public static String toString(Date date)
    {
        return toString(date,false);

    }

    public static String toString2(Date date) {
        return toString2(date, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * A null date gives null rather than an exception. The output is always in UTC, so it
     * round-trips with toDate2 when the same pattern is used.
     */
    public static String toString2(Date date, String format) {
        if (date == null) {
            return null;
        }  else {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(date);
        }
    }

    /**************** Android Specific code ****************************************/

    public static void unregisterReceiver(BroadcastReceiver receiver, Context context)
    {
        if (context == null)
        {
            Log.e(TAG_EXCEPTION, "unregisterReceiever | context is null");
        }
        else
        {
            // Unregistering a receiver that was never registered, or was already removed, throws
            // IllegalArgumentException, so this wrapper can be called more than once without
            // crashing.
            try
            {
                context.unregisterReceiver( receiver );
            }
            catch ( IllegalArgumentException e )
            {
                Log.e("Utils.unregisterReceiver", receiver.toString() + " Not yet registered. So cannot be unregistered.");
            }

        }
    }

    /**
     * Acts only on receivers registered with the current MainActivity instance, and does nothing
     * when that instance is null.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver)
    {
        try
        {
            MainActivity activity = MainActivity.getInstance();
            if (activity != null)
            {
                activity.unregisterReceiver(receiver);
            }
        }
        catch ( IllegalArgumentException e )
        {
            Log.e("Utils.unregisterReceiver", receiver.toString() + " Not yet registered. So cannot be unregistered.");
        }
    }

    public static File getFile(String name, String parent, Context context) {
        File file = null;
        // Files live under <filesDir>/<parent>/<name>. An existing file is returned at once,
        // without comparing it to the asset.
        String filePath = context.getFilesDir() + "/" + parent + "/" + name;
        file = new File(filePath);
        if ( !file.exists() ) {
            // copy file from assets to this location
            file = Utils.createFileFromAssets(name, "seed_images/" + parent,
                                              context.getFilesDir() + "/" + parent, context);
            // createFileFromAssets returns null on any IOException, so callers get null rather
            // than a path to a file that does not exist.
            if ( file == null || !file.exists() ) {
                file = null;
            }
        }
        return file;
    }

    public static File getImageFile(String imageName, String personId, Context context) {
        File file = null;
        // personId selects the subfolder, and ".PNG" is appended in upper case to the name.
        file = getFile(imageName + ".PNG", personId, context);
        return file;
    }

    public static File createFileFromAssets(String fileName, String assetsRootPath, String outRootPath, Context context) {

        String fromPath = "";
        String toPath = "";
        File retval = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            fromPath = assetsRootPath + "/" + fileName;
            toPath = outRootPath + "/" + fileName;
            in = context.getAssets().open(fromPath);
            File outFileDir = new File(outRootPath);
            if ( !outFileDir.exists() ) {
                // The result of mkdirs is not checked; if the folder still does not exist, the
                // FileOutputStream below throws and is handled by the catch.
                outFileDir.mkdirs();
            }
            File outFile = new File(toPath);
            out = new FileOutputStream(outFile);

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ( ( len = in.read(buf) ) > 0 ) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();

            // Set only after the whole copy succeeds, so any failure above leaves the result null.
            retval = outFile;

        } catch ( IOException e ) {
            Log.w(TAG, "Unable to create assets file " + fromPath + " to " + toPath);
        } finally {
            // Closes the streams on the exception path, where the explicit closes above were
            // skipped; errors while closing are only logged.
            closeQuietly(out);
            closeQuietly(in);
        }

        return retval;

    }

    private static void closeQuietly(Closeable c) {
        if ( c != null ) {
            try {
                c.close();
            } catch ( IOException e ) {
                Log.w(TAG, "Unable to close stream");
            }
        }
    }

    /**
     * Gets the system time in seconds.
     *
     * @return  Time in seconds.
     */
    public static long getSystemTimeInSeconds ()
    {
        // Integer division truncates, so 1,999 ms gives 1.
        long systemTimeInSec = System.currentTimeMillis() / 1000;

        return systemTimeInSec;
    }

    /**
     * This returns the date and time strings from the raw time stamp passed in.
     *
     * @return  DateTimeStrings   This holds date and time strings.
     */
    public static DateTimeStrings getDateTimeStrings (String timeStamp)
    {
        DateTimeStrings dateTimeStrings = null;

        try
        {
            // Parsing and both formatters below all use the default zone, so the digits pass
            // through unchanged. For example, "…T08:05:09" yields the time "08:05:09" and an
            // eight-digit yyyyMMdd date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            Date utcStamp = sdf.parse(timeStamp);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            String dateString = dateFormat.format(utcStamp);
            String timeString = timeFormat.format(utcStamp);
            dateTimeStrings = new DateTimeStrings(dateString, timeString);
        }
        catch (ParseException e)
        {
            // Unparseable or malformed input leaves the result null, so callers must check for
            // null.
            Log.e(TAG_EXCEPTION, e.getMessage());
        }

        return dateTimeStrings;
    }

    /**
     * This returns a string for the elapsed time since creation Two days ago, 3 days ago, 1 month ago, 2 years ago
     *
     * @return  String   The string Text
     */
    public static String getElapsedTime(Date startDate)
    {
        Date now = new Date();
        // Truncated to whole seconds. A startDate in the future gives a negative value, which
        // falls into the "now" branch.
        long elapsedSeconds = (now.getTime() - startDate.getTime())/1000;

        Context context;
        try
        {
            // This should work in almost every case
            context = MatchApplication.getInstance().getApplicationContext();
        }
        catch ( Exception e )
        {
            // Any failure to obtain the application context yields an empty string instead of a
            // label.
            Log.e(TAG, "Unable to set elapsed time to string 'now'. Mostly because Context is null");
            return "";
        }
        String retStr;
        // Each branch picks the singular or plural resource and passes the count as a string. A
        // month is counted as 30 days and a year as 365. For example, 11,400 s is under one day,
        // so it gives hours_ago with 11400/3600 = 3. 45 days is 3,888,000 s, under 60 days, so it
        // gives month_ago with 45/30 = 1. The largest bound, 63,072,000, still fits in int.
        if ( elapsedSeconds < 2 ) {
            retStr = context.getResources().getString(R.string.now);
        } else if ( elapsedSeconds < 1 * 60 ) {
            retStr = String.format(context.getResources().getString(R.string.seconds_ago), String.valueOf(elapsedSeconds));
        } else if ( elapsedSeconds < 2 * 60 ) {
            retStr = String.format(context.getResources().getString(R.string.minute_ago), String.valueOf(elapsedSeconds/60));
        } else if ( elapsedSeconds < 60 * 60 ) {
            retStr = String.format(context.getResources().getString(R.string.minutes_ago), String.valueOf(elapsedSeconds/60));
        } else if ( elapsedSeconds < 2 * 60 * 60 ) {
            retStr = String.format(context.getResources().getString(R.string.hour_ago), String.valueOf(elapsedSeconds/(60*60)));
        } else if ( elapsedSeconds < 24 * 60 * 60 ) {
            retStr = String.format(context.getResources().getString(R.string.hours_ago), String.valueOf(elapsedSeconds/(60*60)));
        } else if ( elapsedSeconds < 2 * 24 * 60 * 60 ) {
            retStr = String.format(context.getResources().getString(R.string.day_ago), String.valueOf(elapsedSeconds/(24 * 60 * 60)));
        } else if ( elapsedSeconds < 30 * 24 * 60 * 60 ) {
            retStr = String.format(context.getResources().getString(R.string.days_ago), String.valueOf(elapsedSeconds/(24 * 60 * 60)));
        } else if ( elapsedSeconds < 60 * 24 * 60 * 60 ) {
            retStr = String.format(context.getResources().getString(R.string.month_ago), String.valueOf(elapsedSeconds/(30 * 24 * 60 * 60)));
        } else if ( elapsedSeconds < 365 * 24 * 60 * 60 ) {
            retStr = String.format(context.getResources().getString(R.string.months_ago), String.valueOf(elapsedSeconds/(30 * 24 * 60 * 60)));
        } else if ( elapsedSeconds < 365 * 2 * 24 * 60 * 60 ) {
            retStr = String.format(context.getResources().getString(R.string.year_ago), String.valueOf(elapsedSeconds/(365 * 24 * 60 * 60)));
        } else {
            retStr = String.format(context.getResources().getString(R.string.years_ago), String.valueOf(elapsedSeconds/(365 * 24 * 60 * 60)));
        }
        return retStr;
    }

    /**
     * Does nothing unless there is a focused view attached to a window, since hiding the keyboard
     * needs that window's token.
     */
    public static void hideSoftKeyboard(Activity activity)
    {
        if (activity != null)
        {
            View view = activity.getCurrentFocus();
            if (view != null)
            {
                IBinder binder = view.getWindowToken();
                if (binder != null)
                {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(binder, 0);
                }
            }
        }
    }

    /**
     * A null array gives null. Otherwise the result has the JSON length, and any element that
     * org.json cannot read as an int stays null in its slot.
     */
    public static Integer[] toIntArray(JSONArray jsonArray)
    {
        Integer[] resArray = null;
        if (jsonArray == null)
        {
            // so just return the value
        }
        else
        {
            resArray = new Integer[jsonArray.length()];
            for (int i = 0; i < jsonArray.length() ; i++)
            {
                try
                {
                    resArray[i] = jsonArray.getInt(i);
                }
                catch (JSONException e)
                {
                    Log.e(TAG_EXCEPTION, "Unable to getInt() for " + i + " from JSONArray");
                }
            }
        }
        return resArray;
    }

    /**
     * Each string is parsed as UTC by toDate2. Slots stay null both for elements that are not
     * strings and for text that does not parse.
     */
    public static Date[] toDateArray(JSONArray jsonArray)
    {
        Date[] resArray = null;
        if (jsonArray == null)
        {
            // so just return the value
        }
        else
        {
            resArray = new Date[jsonArray.length()];
            for (int i = 0; i < jsonArray.length() ; i++)
            {
                try
                {
                    String dateStr = jsonArray.getString(i);
                    resArray[i] = toDate2(dateStr);
                }
                catch (JSONException e)
                {
                    Log.e(TAG_EXCEPTION, "Unable to getInt() for " + i + " from JSONArray");
                }
            }
        }
        return resArray;
    }

    /**
     * A failed getString drops the element, but text that fails to parse still adds a null.
     * Positions in the list can therefore shift relative to the JSON array.
     */
    public static java.util.List<Date> toDateList(JSONArray jsonArray)
    {
        java.util.List<Date> resArray = null;
        if (jsonArray == null)
        {
            // so just return the value
        }
        else
        {
            resArray = new ArrayList<Date>();
            for (int i = 0; i < jsonArray.length() ; i++)
            {
                try
                {
                    String dateStr = jsonArray.getString(i);
                    resArray.add(toDate2(dateStr));
                }
                catch (JSONException e)
                {
                    Log.e(TAG_EXCEPTION, "Unable to getInt() for " + i + " from JSONArray");
                }
            }
        }
        return resArray;
    }



    /**
     * Keeps the JSON length; slots stay null where getString fails.
     */
    public static String[] toStringArray(JSONArray jsonArray)
    {
        String[] resArray = null;
        if (jsonArray == null)
        {
            // so just return the value
        }
        else
        {
            resArray = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length() ; i++)
            {
                try
                {
                    String str = jsonArray.getString(i);
                    if (str != null)
                    {
                        resArray[i] = str;
                    }
                }
                catch (JSONException e)
                {
                    Log.e(TAG_EXCEPTION, "Unable to getString() for " + i + " from JSONArray");
                }
            }
        }
        return resArray;
    }

    /**
     * Unlike toStringArray, failures are skipped, so the list can be shorter than the JSON array.
     */
    public static java.util.List<String> toStringList(JSONArray jsonArray)
    {
        java.util.List<String> resList = null;
        if (jsonArray == null)
        {
            // so just return the value
        }
        else
        {
            resList = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length() ; i++)
            {
                try
                {
                    String str = jsonArray.getString(i);
                    if (str != null)
                    {
                        resList.add(str);
                    }
                }
                catch (JSONException e)
                {
                    Log.e(TAG_EXCEPTION, "Unable to getString() for " + i + " from JSONArray");
                }
            }
        }
        return resList;
    }

    /**
     * Valid indices run from 0 to size-1. A null index or a null array throws when unboxed or
     * dereferenced.
     */
    public static boolean doesIndexExist(ArrayList array, Integer index)
    {
        if ( index >= 0 && index < array.size())
        {
            return true;
        }
        return false;
    }

    public static void enableView(View view)
    {
        view.setEnabled(true);
        // Full opacity marks the view as active again; disableView dims it to 0.3 while it ignores
        // input.
        view.setAlpha(1);
    }

    public static void disableView(View view)
    {
        view.setEnabled(false);
        view.setAlpha((float) 0.3);

    }

    /**
     * This returns the screen width based on the context passed in.
     *
     * @return  int  This holds the screen width value.
     */
    public static int getScreenWidth (Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);

        return size.x;
    }

    /**
     * The caller must still call show() on the returned toast.
     */
    public static Toast createToast(Context context, String message, int time)
    {
        Toast aToast = Toast.makeText(context, message, time);
        TextView v = null;
        try
        {
            // Looks up the platform's message TextView to centre multi-line text. If the toast has
            // no view or no such child, the exception is swallowed and the toast keeps its default
            // alignment.
            v = (TextView) aToast.getView().findViewById(android.R.id.message);
        }
        catch (Exception e) {}
        if (v != null)
        {
            v.setGravity(Gravity.CENTER);
        }
        return aToast;
    }

    /**************** Resource related supporting code ****************************************/

    public static Drawable getDrawable(String name, Context context)
    {
        Resources res =  context.getResources();
        Drawable resDrawable = null;
        try
        {
            // getIdentifier returns 0 for an unknown name, and loading id 0 throws
            // NotFoundException. That is caught below, so an unknown name yields null.
            resDrawable = ResourcesCompat.getDrawable(res,
                    res.getIdentifier(name , "drawable", context.getPackageName()), context.getTheme());
        }
        catch (Resources.NotFoundException e)
        {
            Log.e(TAG_EXCEPTION, name + " drawable NOT found in " + context.getPackageName());
        }

        return resDrawable;
    }

    /**
     * Returns true only when Play services report SUCCESS. A recoverable error shows the
     * platform's fix-it dialog on MainActivity with request code 9000, and still returns false. A
     * null context also gives false.
     */
    public static boolean checkPlayServices(Context context) {
        boolean returnVal = false;
         if(context != null) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null) {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                                9000).show();
                    }
                } else {
                    Log.i(TAG, "This device is not supported.");
                }
            } else {
                returnVal = true;
            }
        }
        return returnVal;
    }

    public static View getListItemByPosition(int index, ListView listView){
        View retval = null;
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        ListAdapter adapter = listView.getAdapter();
        // Visible rows are children offset by the first visible position. For example, if rows 10
        // to 15 are visible, index 12 maps to child 2.
        if ( index >= firstVisiblePos && index <= lastVisiblePos ) {
            retval = listView.getChildAt(index - firstVisiblePos);
        } else {
            if ( adapter != null ) {
                // Off-screen rows are built fresh by the adapter with no recycled view. The result
                // is detached and is not a view shown in the list.
                retval = adapter.getView(index, null, listView);
            }
        }
        return retval;
    }

    public static String getBackEntryTag(FragmentActivity activity) {
        String retVal = null;
        if ( activity != null ) {
            int count = activity.getSupportFragmentManager().getBackStackEntryCount();
            if ( count > 0 ) {
                // The top entry is the last index. The result is null when the back stack is
                // empty, when the activity is null, or when the entry was added without a name.
                FragmentManager.BackStackEntry entry = activity.getSupportFragmentManager().getBackStackEntryAt(count-1);
                retVal = entry.getName();
            }
        }
        return retVal;
    }

    public static Point convertPoint(Point pt, View fromView, View toView) {
        Point retVal;
        int[] fromLoc = new int[2];
        int[] toLoc = new int[2];

        fromView.getLocationOnScreen(fromLoc);
        toView.getLocationOnScreen(toLoc);

        // Adds the screen offset between the two views. For example, with fromView at (100,200),
        // toView at (40,50) and pt (5,5), the result is (65,155).
        retVal = new Point(fromLoc[0] - toLoc[0] + pt.x, fromLoc[1] - toLoc[1] + pt.y);

        return retVal;
    }

    public static Rect convertRect(Rect pt, View fromView, View toView) {
        int[] fromLoc = new int[2];
        int[] toLoc = new int[2];

        fromView.getLocationOnScreen(fromLoc);
        toView.getLocationOnScreen(toLoc);

        int x = fromLoc[0] - toLoc[0];
        int y = fromLoc[1] - toLoc[1];
        // The same offset moves every edge, so width and height are unchanged.
        Rect retVal = new Rect(pt.left + x, pt.top + y, pt.right + x, pt.bottom + y);

        return retVal;
    }

    public static int getDay(Date date) {

        // The day of month is taken in UTC, so near midnight it can differ from the local calendar
        // day.
        Calendar cal =  Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        cal.setTimeZone(tz);
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public static int getNumberOfDays(Date begin, Date end) {

        int result = 0;
        // A null date on either side yields 0.
        if(begin != null && end != null) {
            // The count of UTC midnights between the two dates: a begin on the 28th and an end on
            // the 3rd of the next month (of 31 days) gives 6. An end before the begin is clamped to 0.
            result = (int) (TimeUnit.MILLISECONDS.toDays(end.getTime()) - TimeUnit.MILLISECONDS.toDays(begin.getTime()));
            if ( result < 0 ) {
                result = 0;
            }
        }
        return result;
    }

    public static void playSoundAndVibrate(Context context) {
        // play sound
        if(context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
            // The notification plays at the ring stream's current level as a fraction of its
            // maximum. For example, level 5 of 7 gives about 0.71. The maxVolume guard avoids 0/0,
            // which would be NaN.
            float volume = maxVolume > 0 ? am.getStreamVolume(AudioManager.STREAM_RING) / (float) maxVolume : 0f;
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // MediaPlayer.create returns null when the URI cannot be played; the sound is then
            // skipped, but the vibration below still runs.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, defaultRingtoneUri);
            if(mediaPlayer != null){
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Frees the player once the sound finishes, because no reference to it is
                        // kept anywhere else.
                        mp.release();
                    }
                });
                mediaPlayer.start();
            }
            vibrate(context);
        }
    }

    public static void vibrate(Context context) {
        // The context must be non-null here; playSoundAndVibrate checks it, but direct callers
        // must ensure it themselves. Vibrating needs the VIBRATE permission.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        //Vibrate for 200 milliseconds
        v.vibrate(200);
    }

    public static boolean isEmailValid(String email)
    {
        // This can be used to validate Email.
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        // A null email throws from matcher() rather than returning false.
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches())
        {
            isValid = true;
        }
        return isValid;
    }

    public static String toNonNullString(Object obj) {
        if (obj == null) {
            return "";
        }
        // Uses the object's own toString for any non-null value.
        return String.valueOf(obj);
    }

    public static JSONObject getJSONResource(Context context, int resId) {

        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(resId);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int nextByte;
            // Reads the raw resource one byte at a time into memory; toString() below decodes it
            // with the platform default charset.
            nextByte = inputStream.read();
            while (nextByte != -1) {
                byteArrayOutputStream.write(nextByte);
                nextByte = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            // After a read error the bytes read so far are still parsed, which usually fails and
            // leads to null.
            e.printStackTrace();
        }


        try
        {
            // Returns null when the text is not a JSON object, including when the resource holds a
            // top-level array.
            JSONObject jsonResponse = new JSONObject(byteArrayOutputStream.toString());
            if (jsonResponse != null)
            {
                return jsonResponse;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *
     * @return - 'true' - if device is connected to the Internet
     *         - 'false' - otherwise
     */
    public static boolean isConnectedToNetwork(Context context) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A network that is still connecting also counts as connected, and no reachability
            // check is made. The call needs the ACCESS_NETWORK_STATE permission.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Checks Bluetooth Status
     *
     * @return - 'true' - if Bluetooth is Enabled
     *         - 'false' - otherwise
     */
    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on devices without Bluetooth, which yields false here.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }
}
