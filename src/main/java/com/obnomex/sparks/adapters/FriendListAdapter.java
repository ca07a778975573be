/*
 * Builds one list row per InterestGroup for a ListView. Each new row inflates cell_sparks_friend
 * once and caches its child views in a FriendHolder stored as the row's tag. getView fills the
 * photo, name, interests and groups text, then passes the holder to bindFriend, which wires the
 * email and SMS buttons to the FriendActionListener last given to setListener. Rows are read from
 * friends2, which holds the list reference given to the constructor. Click handlers read the
 * listener field when clicked rather than when bound, so setListener may be called before or after
 * the list is shown.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

public class FriendListAdapter extends FriendListAdapter2 {

    /**
     * The constructor replaces this initial list with its items argument, so positions in getView
     * index the caller's list.
     */
    private ArrayList<InterestGroup> friends2 = new ArrayList<InterestGroup>();
    private ImageLoader imageLoader3;
    private Context context2;
    private FriendActionListener listener;

    public FriendListAdapter(Context context, int layoutResourceId, ArrayList<InterestGroup> items, ListView listView) {
        super(context, layoutResourceId, items, listView);
        // This loader is given the park placeholder bitmap decoded from resources; the person icon
        // shown before a photo loads is set separately in getView.
        imageLoader3 = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
        friends2 = items;
        context2 = context;
    }

    public void setListener(FriendActionListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on every bind, including recycled rows, so the click handlers are replaced each time.
     * Each handler captures friend, so a click reports the email or phone of the item this row was
     * last bound to. The SMS handler is only installed when hasSms is true; otherwise the button
     * goes to AppUtils.concealView.
     */
    protected void bindFriend(FriendHolder holder, final InterestGroup friend) {
        holder.emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a click does nothing instead of throwing.
                if (listener != null) {
                    listener.onEmailClick(friend.getEmail());
                }
            }
        });

        if (friend.hasSms()) {
            AppUtils.showView(holder.smsButton);
            holder.smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSmsClick(friend.getPhone());
                    }
                }
            });
        } else {
            AppUtils.concealView(holder.smsButton);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendHolder holder = null;

        // Child views are looked up only when a row is first inflated; recycled rows reuse the
        // holder saved as the tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.cell_sparks_friend, null);

            holder = new FriendHolder();
            holder.photoView = (ImageView) convertView.findViewById(R.id.imageViewFriendProfilePict);
            holder.nameView = (TextView) convertView.findViewById(R.id.textViewFName);
            holder.interestsView = (TextView) convertView.findViewById(R.id.textViewFInterests);
            holder.interestGroupsView = (TextView) convertView.findViewById(R.id.textViewFInterestGroups);
            holder.emailButton = (ImageButton) convertView.findViewById(R.id.imageButtonFEmail);
            holder.smsButton = (ImageButton) convertView.findViewById(R.id.imageButtonFSMS);

            convertView.setTag(holder);
        } else {
            holder = (FriendHolder) convertView.getTag();
        }

        InterestGroup friend = friends2.get(position);
        // Reset to the generic person icon first, so a recycled row never keeps the previous
        // friend's photo; a null or empty URL leaves this icon in place.
        holder.photoView.setImageResource(R.drawable.ic_person);
        if (friend.getImageUrl() != null && !friend.getImageUrl().equals("")) {
            imageLoader3.display(friend.getImageUrl(), holder.photoView);
        }
        holder.nameView.setText(friend.getName());

        // Both branches are needed because a recycled row may arrive in the other state: empty
        // interests go to AppUtils.hideView, non-empty ones are set and passed to showView.
        if (AppUtils.isEmpty(friend.getInterests())) {
            AppUtils.hideView(holder.interestsView);
        } else {
            holder.interestsView.setText(friend.getInterests());
            AppUtils.showView(holder.interestsView);
        }
        holder.interestGroupsView.setText(friend.getInterestGroups());

        bindFriend(holder, friend);

        return convertView;
    }

    protected class FriendHolder {
        TextView nameView;
        TextView interestsView;
        TextView interestGroupsView;
        ImageView photoView;
        ImageButton emailButton;
        ImageButton smsButton;
    }

    /**
     * Receives the contact value of the clicked row; onSmsClick can only fire for friends whose
     * hasSms returned true when the row was bound.
     */
    public interface FriendActionListener {
        void onEmailClick(String email);
        void onSmsClick(String phone);
    }
}
