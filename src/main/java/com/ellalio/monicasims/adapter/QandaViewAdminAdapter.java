/*
 * Lists user questions for the admin; each row shows the asker's name, avatar, request date,
 * question text and an icon for the question type. Tapping a row opens the answer screen for a
 * result, passing the question and its list position so the calling activity can match the result
 * to the row. The context must be an Activity, since it is cast to one to start that screen and
 * set the transition.
 */
package com.ellalio.monicasims.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellalio.monicasims.ActivityQandaAnswer;
import com.ellalio.monicasims.ActivityQandaViewAdmin;
import com.ellalio.monicasims.R;
import com.ellalio.monicasims.model.QandaViewModel;
import com.ellalio.monicasims.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class QandaViewAdminAdapter extends RecyclerView.Adapter<QandaViewAdminAdapter.ViewHolder> {
    private Context mContext;
    /**
     * The caller's list is kept by reference, so changes to it need an adapter notification before
     * they show.
     */
    private ArrayList<QandaViewModel> mList;

    public QandaViewAdminAdapter(Context context, ArrayList<QandaViewModel> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qanda_view_admin, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final QandaViewModel item = mList.get(position);
        holder.txt_qanda_username.setText(item.getUsername());
        holder.txt_qanda_content.setText(item.getRtext());
        holder.txt_qanda_data.setText(Utils.getDateForTimeline(item.getDaterequest()));
        Picasso.with(mContext).load(Utils.getAvatarURL(item.getUsername())).placeholder(R.drawable.ic_avatar_default).into(holder.img_qanda_avatar);

        // The text type shows the message icon and the photo type the camera icon; any other
        // value, including null or an unknown type, falls through to the video icon.
        if(QandaViewModel.QANDA_TYPE.text.toString().equals(item.getType())){
            Picasso.with(mContext).load(R.drawable.ic_message).into(holder.img_qanda_type);
        } else if(QandaViewModel.QANDA_TYPE.photo.toString().equals(item.getType())){
            Picasso.with(mContext).load(R.drawable.ic_camera).into(holder.img_qanda_type);
        } else {
            Picasso.with(mContext).load(R.drawable.ic_video).into(holder.img_qanda_type);
        }

        // The item and position are captured when the row is bound; the request code tags the
        // result that comes back to the starting activity.
        holder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question object travels as an extra, so the model must be serializable or
                // parcelable for putExtra to accept it.
                Intent i = new Intent(mContext, ActivityQandaAnswer.class);
                i.putExtra("qanda", item);
                i.putExtra("position", position);
                ((Activity)mContext).startActivityForResult(i, ActivityQandaViewAdmin.REQUEST_CODE_QA_ANSWER);
                ((Activity)mContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Caches the card and its five content views once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView card_view;
        ImageView img_qanda_type;
        ImageView img_qanda_avatar;
        TextView txt_qanda_username;
        TextView txt_qanda_data;
        TextView txt_qanda_content;

        ViewHolder(View v) {
            super(v);
            card_view = v.findViewById(R.id.card_view);
            img_qanda_type = v.findViewById(R.id.img_qanda_type);
            img_qanda_avatar = v.findViewById(R.id.img_qanda_avatar);
            txt_qanda_username = v.findViewById(R.id.txt_qanda_username);
            txt_qanda_data = v.findViewById(R.id.txt_qanda_data);
            txt_qanda_content = v.findViewById(R.id.txt_qanda_content);
        }
    }
}
