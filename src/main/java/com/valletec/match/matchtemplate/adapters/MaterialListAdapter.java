/*
 * Array adapter that shows a row for each material, with its title and an icon for its media type
 * (video, pdf, or a URL icon for anything else). Tapping the row's container passes the material's
 * URL and type to UrlHelper.view.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.helpers.UrlHelper;
import com.valletec.match.matchtemplate.models.Material;

import java.util.List;

public class MaterialListAdapter extends ArrayAdapter<Material> {

    private Context context;
    private List<Material> materialsList;
    /**
     * Static, so it is shared by every instance; a call to setFragmentManager on one adapter
     * replaces it for all of them.
     */
    private static FragmentManager fragmentManager;

    public MaterialListAdapter(Context context, int textViewResourceId, List<Material> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.materialsList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the material for this row
        final Material material = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call instead of reusing convertView, so each bind builds
        // its own views and listener.
        View view = mInflater.inflate(R.layout.conference_session_media_item, null);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.container);
        ImageView image = (ImageView) view.findViewById(R.id.session_media_icon);
        TextView titleText = (TextView) view.findViewById(R.id.session_media_title);

        final String type = material.getMediaType();
        final String url = material.getUrl();
        String title = material.getTitle();

        // A null title leaves the title view with whatever text the layout defines.
        if (title != null) {
            titleText.setText(title);
        }

        Drawable arrowDrawable;
        // Types are compared without case. Null and any type other than video or pdf get the URL
        // icon.
        if (type != null && type.equalsIgnoreCase("video")) {
            arrowDrawable = ContextCompat.getDrawable(context, R.drawable.ic_material_video);
        } else if (type != null && type.equalsIgnoreCase("pdf")) {
            arrowDrawable = ContextCompat.getDrawable(context, R.drawable.ic_material_pdf);
        } else {
            arrowDrawable = ContextCompat.getDrawable(context, R.drawable.ic_material_url);
        }
        image.setImageDrawable(arrowDrawable);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlHelper.view(url, type);
            }
        };

        // The listener is attached to the inner container, so only taps that land on it open the
        // material.
        container.setOnClickListener(clickListener);

        return view;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        MaterialListAdapter.fragmentManager = fragmentManager;
    }
}
