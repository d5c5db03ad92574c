/*
 * Binds a list of comments into RecyclerView rows, each inflated with both a user layout and an
 * admin layout, of which exactly one is shown. A comment counts as the admin's when its author
 * name equals the author passed to the constructor. Such rows show the celebrity's full name
 * instead of the author name. Both kinds load the avatar by author name, format the date for a
 * timeline and decode the rendered content. The adapter keeps the caller's list rather than a
 * copy, so the caller must notify the adapter after changing it.
 */
package com.ellalio.monicasims.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellalio.monicasims.R;
import com.ellalio.monicasims.model.CommentModel;
import com.ellalio.monicasims.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<CommentModel> mList;
    /**
     * Author name that marks a comment as the admin's; it must be non-null because equals is
     * called on it for every row.
     */
    private String mAuthor;
    /**
     * Shown in place of the author name on admin rows only.
     */
    private String mCelebCompleteName;

    public CommentsAdapter(Context context, ArrayList<CommentModel> list, String author, String celebCompleteName) {
        mContext = context;
        mList = list;
        mAuthor = author;
        mCelebCompleteName = celebCompleteName;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CommentModel item = mList.get(position);

        // Each branch sets the visibility of both layouts because a recycled holder may arrive
        // with the other layout showing.
        if(mAuthor.equals(item.getAuthor_name())){
            holder.rr_root_user.setVisibility(View.GONE);
            holder.rr_root_admin.setVisibility(View.VISIBLE);

            // The avatar URL is built from the author name even on admin rows, with the default
            // avatar shown while it loads.
            Picasso.with(mContext).load(Utils.getAvatarURL(item.getAuthor_name())).placeholder(R.drawable.ic_avatar_default).into(holder.img_comment_avatar_admin);
            holder.txt_comment_username_admin.setText(mCelebCompleteName);
            holder.txt_comment_data_admin.setText(Utils.getDateForTimeline(item.getDate()));
            // Content comes from the rendered field and is decoded before display, the same as on
            // user rows.
            holder.txt_comment_content_admin.setText(Utils.decodeString(item.getContent().getRendered()));
        } else {
            holder.rr_root_user.setVisibility(View.VISIBLE);
            holder.rr_root_admin.setVisibility(View.GONE);

            Picasso.with(mContext).load(Utils.getAvatarURL(item.getAuthor_name())).placeholder(R.drawable.ic_avatar_default).into(holder.img_comment_avatar);
            holder.txt_comment_username.setText(item.getAuthor_name());
            holder.txt_comment_data.setText(Utils.getDateForTimeline(item.getDate()));
            holder.txt_comment_content.setText(Utils.decodeString(item.getContent().getRendered()));
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Caches the views of both layouts once per inflated row, so binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rr_root_user, rr_root_admin;
        ImageView img_comment_avatar;
        TextView txt_comment_username, txt_comment_data, txt_comment_content, txt_comment_username_admin, txt_comment_data_admin, txt_comment_content_admin;
        ImageView img_comment_avatar_admin;

        ViewHolder(View v) {
            super(v);
            rr_root_user = v.findViewById(R.id.rr_root_user);
            rr_root_admin = v.findViewById(R.id.rr_root_admin);
            img_comment_avatar = v.findViewById(R.id.img_comment_avatar);
            txt_comment_username = v.findViewById(R.id.txt_comment_username);
            txt_comment_data = v.findViewById(R.id.txt_comment_data);
            txt_comment_content = v.findViewById(R.id.txt_comment_content);
            img_comment_avatar_admin = v.findViewById(R.id.img_comment_avatar_admin);
            txt_comment_username_admin = v.findViewById(R.id.txt_comment_username_admin);
            txt_comment_data_admin = v.findViewById(R.id.txt_comment_data_admin);
            txt_comment_content_admin = v.findViewById(R.id.txt_comment_content_admin);
        }
    }
}
