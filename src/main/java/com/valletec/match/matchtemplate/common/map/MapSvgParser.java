/*
 * Turns the rect elements of an SVG map file into MapShape objects whose contours are scaled to
 * the pixel width of the map's bitmap. A pull parser walks the document's events. The document
 * start creates the result list, the svg element sets the scale from its viewBox width and the
 * bitmap's decoded width, and each rect then uses whichever scale is current. A rect that comes
 * before the svg start tag keeps scale 1. An invalid viewBox or bitmap aborts with null, while
 * parse and I/O errors end the walk and return the shapes gathered so far.
 */
package com.valletec.match.matchtemplate.common.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.util.Xml;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapSvgParser {
    private static final String TAG_EXCEPTION = "MapSvgParserException";
    private static final String TAG = "MapSvgParser";

    private static final String XML_ELEMENT_SVG = "svg";
    private static final String XML_ATTRIBUTE_VIEWBOX = "viewBox";
    private static final String XML_ELEMENT_RECT = "rect";
    private static final String XML_ATTRIBUTE_ID = "id";
    private static final String XML_ATTRIBUTE_X = "x";
    private static final String XML_ATTRIBUTE_Y = "y";
    private static final String XML_ATTRIBUTE_WIDTH = "width";
    private static final String XML_ATTRIBUTE_HEIGHT = "height";

    public static ArrayList<MapShape> getShapesFromSvgFile(Integer mapId, String filePath, Context context) {
        InputStream inputStream = null;
        XmlPullParser parser = Xml.newPullParser();
        ArrayList<MapShape> shapes = null;
        // Stays 1 until an svg element replaces it.
        float scale = 1.0f;

        try {
            inputStream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            Log.e(TAG_EXCEPTION,"File Not Found: " + filePath + " - " + e.getStackTrace());
        }

        // A missing file has already been logged; it yields null rather than an empty list.
        if (inputStream == null) {
            return null;
        }

        try {
            // With namespaces off, tag names compare exactly as written and attributes are looked
            // up by plain name with a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(inputStream, null);


            int xmlEventType = parser.getEventType();
            while (xmlEventType != XmlPullParser.END_DOCUMENT) {

                String name;
                switch (xmlEventType){
                    case XmlPullParser.START_DOCUMENT:
                        // The list is created here, before any start tag is seen, so rects always
                        // have a list to join.
                        shapes = new ArrayList<MapShape>();
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if (name.equals(XML_ELEMENT_SVG)) {
                            String viewBox = parser.getAttributeValue(null, XML_ATTRIBUTE_VIEWBOX);
                            // The viewBox is "min-x min-y width height" separated by single
                            // spaces. "0 0 800 600" passes, but comma separators or doubled spaces
                            // change the part count and return null.
                            String[] viewBoxValues = viewBox == null ? null : viewBox.split(" ");
                            if (viewBoxValues == null || viewBoxValues.length != 4) {
                                return null;
                            }

                            int viewBoxWidth;
                            try {
                                // Integer parsing rejects a fractional width such as "800.5",
                                // which also returns null.
                                viewBoxWidth = Integer.valueOf(viewBoxValues[2]);
                            } catch (NumberFormatException e) {
                                return null;
                            }
                            // Guards the division that computes the scale below.
                            if (viewBoxWidth == 0) {
                                return null;
                            }

                            File mapImageFile = Utils.getImageFile(mapId.toString(), context.getString(R.string.maps_dir_name), context);
                            if (mapImageFile == null) {
                                return null;
                            }
                            // Only read the image bounds to scale the SVG coordinates to the bitmap size
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(mapImageFile.getAbsolutePath(), options);
                            // For example, a bitmap 1600 pixels wide over a viewBox width of 800
                            // gives a scale of 2.0. A zero or negative outWidth, or a negative
                            // viewBox width, makes the scale non-positive and returns null.
                            scale = (float) options.outWidth / (float) viewBoxWidth;
                            if (scale <= 0) {
                                return null;
                            }
                        }

                        if (name.equals(XML_ELEMENT_RECT)) {
                            String id = parser.getAttributeValue(null, XML_ATTRIBUTE_ID);
                            String x = parser.getAttributeValue(null, XML_ATTRIBUTE_X);
                            String y = parser.getAttributeValue(null, XML_ATTRIBUTE_Y);
                            String widthStr = parser.getAttributeValue(null, XML_ATTRIBUTE_WIDTH);
                            String heightStr = parser.getAttributeValue(null, XML_ATTRIBUTE_HEIGHT);

                            // x and y default to 0 when absent.
                            Float xFloat = (x == null ? 0f : Float.valueOf(x)) * scale;
                            Float yFloat = (y == null ? 0f : Float.valueOf(y)) * scale;
                            Float widthFloat = Float.valueOf(widthStr) * scale;
                            Float heightFloat = Float.valueOf(heightStr) * scale;

                            // intValue truncates toward zero: x 10.6 at scale 2 becomes 21.2 and
                            // then 21.
                            Integer xInt = xFloat.intValue();
                            Integer yInt = yFloat.intValue();
                            Integer widthInt = widthFloat.intValue();
                            Integer heightInt = heightFloat.intValue();

                            // Rect takes right and bottom edges, so the width is added to the left
                            // edge: x 21 and width 40 give right 61.
                            Rect contour = new Rect(xInt, yInt, xInt + widthInt, yInt + heightInt);
                            MapShape ms = new MapShape(id, contour, mapId);
                            shapes.add(ms);
                        }

                        break;
                }
                xmlEventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            // After a logged error the loop is left and whatever shapes were collected are
            // returned.
            Log.e(TAG_EXCEPTION,"Unable to parse XML: " + e.getStackTrace());
        } catch (IOException e) {
            Log.e(TAG_EXCEPTION,"Unable to parse XML: " + filePath + " - " + e.getStackTrace());
        } finally {
            // The finally block also runs on the early returns inside the try, so the stream is
            // closed on those paths as well.
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG_EXCEPTION,"Unable to close file: " + filePath + " - " + e.getStackTrace());
            }
        }
        return shapes;
    }
}
