/*
 * Builds one row per session speaker, showing the speaker's name, photo and latest job title with
 * company. Each row is inflated fresh on every call, and all its values come from the speaker's
 * Profile, so a speaker with no profile gets the layout as inflated.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.components.CustomHorizontalListView;
import com.valletec.match.matchtemplate.models.Employment;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.User;

import java.util.List;

public class ConferenceSessionSpeakerListAdapter extends ArrayAdapter<User> {

    /**
     * Overwritten by every getView call, so it holds only the most recently built row.
     */
    private View itemView;
    private Context context;
    private List<User> speakerList;
    private FragmentManager fragmentManager;
    private BadgeListAdapter badgeListAdapter;

    private CustomHorizontalListView badgeListView;
    private HorizontalScrollView badgeScrollView;

    public ConferenceSessionSpeakerListAdapter(Context context, int textViewResourceId,
                                      List<User> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.speakerList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User speaker = getItem(position);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemView = inflater.inflate(R.layout.conference_session_speaker_item, null);

        Profile profile = speaker.profile;

        if (profile != null) {
            TextView speakerNameView = (TextView) itemView.findViewById(R.id.session_speaker_name);
            speakerNameView.setText(profile.getFirstName() + " " + profile.getLastName());

            ImageView speakerImage = (ImageView) itemView.findViewById(R.id.session_speaker_image);
            // The photo URL is looked up as a drawable resource name in the app's own package;
            // getIdentifier returns 0 when no such drawable exists, and the image then stays as
            // the layout set it.
            int drawableId = itemView.getResources()
                            .getIdentifier(
                                    profile.getPhotoUrl(),
                                    "drawable",
                                    itemView.getContext().getPackageName());
            if (drawableId != 0) {
                Drawable drawable = itemView.getResources().getDrawable(drawableId);
                speakerImage.setImageDrawable(drawable);
            }

            TextView speakerTitle = (TextView) itemView.findViewById(R.id.session_speaker_title);
            // The last entry of the list is taken as the latest employment; a null or empty list
            // yields none, and the title text is then left unset.
            List<Employment> employments = profile.getEmployments();
            // Latest employment, if any
            Employment employment = employments != null && !employments.isEmpty()
                    ? employments.get(employments.size() - 1) : null;

            if (employment != null) {
                // A null job title starts the text empty; a company name is appended after the
                // company_at string with single spaces. So title T and company C give "T", a
                // space, the company_at text, a space, then "C", while a missing title with a
                // company gives text that begins with a space.
                StringBuffer titleString = new StringBuffer(
                        employment.getTitle() != null ? employment.getTitle() : "");

                if (employment.getCompanyName() != null) {
                    titleString.append(" " + getContext().getString(R.string.company_at)
                            + " " + employment.getCompanyName());
                }

                speakerTitle.setText(titleString.toString());
            }
        }

        return itemView;
    }

}
