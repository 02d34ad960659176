/*
 * Holds one rectangular region of a map as a label, a pixel contour and the id of the map it
 * belongs to. MapSvgParser builds these from SVG rect elements, and getCenter derives the region's
 * midpoint from the contour.
 */
package com.valletec.match.matchtemplate.common.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class MapShape implements Parcelable {
    private String displayLocation;
    private Rect contour;
    private Integer mapId;

    public MapShape(String displayLocation, Rect contour, Integer mapId) {
        this.displayLocation = displayLocation;
        this.contour = contour;
        this.mapId = mapId;
    }

    public String getDisplayLocation() {
        return displayLocation;
    }

    public Rect getContour() {
        return contour;
    }

    /**
     * A new Point is built on each call and needs a non-null contour. Rect.centerX halves with
     * integer arithmetic, so left 10 and right 15 give a center x of 12.
     */
    public Point getCenter() {
        return new Point(contour.centerX(), contour.centerY());
    }

    public Integer getMapId() {
        return mapId;
    }

    public static final Parcelable.Creator<MapShape> CREATOR = new Parcelable.Creator<MapShape>() {
        public MapShape createFromParcel(Parcel in) {
            return new MapShape(in);
        }

        public MapShape[] newArray(int size) {
            return new MapShape[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    private MapShape(Parcel in) {}
}
