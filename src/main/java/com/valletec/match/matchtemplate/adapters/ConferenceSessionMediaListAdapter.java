/*
 * Builds one row per session material, showing its title and an icon picked by media type, and
 * passes the material's URL and type to UrlHelper when the row is tapped.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.YouTubePlayerActivity;
import com.valletec.match.matchtemplate.fragments.PdfDialogFragment;
import com.valletec.match.matchtemplate.fragments.YouTubeDialogFragment;
import com.valletec.match.matchtemplate.helpers.UrlHelper;
import com.valletec.match.matchtemplate.models.Material;
import com.valletec.match.matchtemplate.models.Media;

import java.util.List;

public class ConferenceSessionMediaListAdapter extends ArrayAdapter<Material> {

    private Context context;
    private static FragmentManager fragmentManager;
    private List<Media> mediaList;
    private List<Material> materialsList;
    private PdfDialogFragment pdfDialogFragment;
    private YouTubePlayerActivity youTubePlayerActivity;
    private YouTubeDialogFragment youTubeDialogFragment;

    public ConferenceSessionMediaListAdapter(Context context, int textViewResourceId,
                                      List<Material> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.materialsList = objects;


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        Material material = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is not reused, so nothing from a
        // previous row carries over.
        view = mInflater.inflate(R.layout.conference_session_media_item, null);

        LinearLayout mediaContainer = (LinearLayout) view.findViewById(R.id.container);
        ImageView image = (ImageView) view.findViewById(R.id.session_media_icon);
        TextView titleText = (TextView) view.findViewById(R.id.session_media_title);

        final String type = material.getMediaType();
        String title = material.getTitle();

        // A null title leaves the text the layout defines.
        if (title != null) {
            titleText.setText(title);
        }
        final String url = material.getUrl();

        // Video
        if (type != null && type.equalsIgnoreCase("video")) {
            Drawable drawable = view.getResources().getDrawable(R.drawable.ic_material_video);
            image.setImageDrawable(drawable);
        }
        // Pdf
        else if (type != null && type.equalsIgnoreCase("pdf")) {
            Drawable drawable = view.getResources().getDrawable(R.drawable.ic_material_pdf);
            image.setImageDrawable(drawable);
        }

        // url and type are final locals, so each row's listener captures that row's own material
        // values.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlHelper.view(url, type);
            }
        };

        mediaContainer.setOnClickListener(listener);

        return view;
    }

    /**
     * Writes a static field, so the manager set through any instance is the one every instance
     * sees.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        ConferenceSessionMediaListAdapter.fragmentManager = fragmentManager;
    }
}
