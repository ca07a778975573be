/*
 * Keeps FriendListAdapter2's count and item lookup but draws its own simpler row from
 * item_invitefriend, showing only a profile picture and a name. It holds its own references to the
 * list, context and an ImageLoader because the parent's fields are private. Both the parent and
 * this class hold the same list object, so counts and rows stay in step.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

public class InviteFriendAdapter extends FriendListAdapter2 {

    private ArrayList<InterestGroup> friends3 = new ArrayList<InterestGroup>();
    private Context context3;
    private ImageLoader imageLoader4;

    public InviteFriendAdapter(Context context, int resource, ArrayList<InterestGroup> items, ListView list) {
        super(context, resource, items, list);
        // A second loader, built the same way as the parent's, because the parent's loader cannot
        // be reached from here.
        imageLoader4 = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));

        this.friends3 = items;
        this.context3 = context;
    }

    @Override
    public View getView(int pos, View cv, ViewGroup parent){

        InviteHolder holder;
        // This override uses its own holder type; every row the list recycles comes from this
        // method, so the tag cast always finds an InviteHolder.
        if (cv == null) {

            LayoutInflater inflater = (LayoutInflater) context3.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cv = inflater.inflate(R.layout.item_invitefriend, null);
            holder = new InviteHolder();

            holder.picture = (ImageView) cv.findViewById(R.id.imageViewFriendProfilePict);
            holder.badge = (ImageView) cv.findViewById(R.id.imageViewFriendProfilePict);
            holder.name = (TextView) cv.findViewById(R.id.textViewFName);

            cv.setTag(holder);
        } else {
            holder = (InviteHolder) cv.getTag();
        }

        InterestGroup group = (InterestGroup)friends3.get(pos);

        // The person icon is set before loading so a recycled row does not keep the previous
        // friend's picture; null or empty URLs leave it in place.
        holder.picture.setImageResource(R.drawable.ic_person);

        if(group.getImageUrl() != null && !group.getImageUrl().equals(""))
            imageLoader4.display(group.getImageUrl(), holder.picture);
        holder.name.setText(group.getName());
        return cv;
    }

    protected class InviteHolder {

        TextView name;
        ImageView picture;
        ImageView badge;
    }
}
