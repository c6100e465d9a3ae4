/*
 * Renders a single conversation as chat bubbles. It is backed directly by the list the caller
 * passes in, so the caller's list and this adapter change together. New messages are appended at
 * the end, and loaded history is inserted at the front. getView lays out outgoing messages on the
 * right without an avatar and incoming ones on the left. Through isLastMessage, only the final
 * message of a run from one sender gets the "last" bubble style and a visible time, and only an
 * incoming one gets an avatar.
 */
package com.torvator.qchat.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.torvator.qchat.CustomViews.CircleNetworkImageView;
import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.R;
import com.torvator.qchat.Service.QHistoryService;
import com.torvator.qchat.Utils.DateTimeUtils;
import com.torvator.qchat.Utils.GlobalUtils;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter{

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Stored by reference, not copied. getListItems hands the same list back.
	 */
	private ArrayList<QMessage> lstMessage;

	//Volley image loader
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	public MessageAdapter(Context context, ArrayList<QMessage> arrayList){
		this.lstMessage = arrayList;
		this.mContext = context;
		this.inflater = ((Activity)mContext).getLayoutInflater();

		//Volley loader
		mRequestQueue = Volley.newRequestQueue(mContext);
		// In-memory cache for avatar bitmaps, holding at most 10 URLs under LruCache's default
		// sizing.
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			private final LruCache<String, Bitmap>
			mCache = new LruCache<String, Bitmap>(10);
			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}
			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}
		});
	}
	
	public ArrayList<QMessage> getListItems(){
		return lstMessage;
	}

	public void addMessage(QMessage m){
		lstMessage.add(m);
		this.notifyDataSetChanged();
	}
	
	public void addAll(ArrayList<QMessage> arrayList){
		// Inserts at index 0, so a batch of older messages goes above what is already shown, in
		// the batch's own order.
		this.lstMessage.addAll(0, arrayList);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lstMessage.size();
	}

	@Override
	public QMessage getItem(int pos) {
		return lstMessage.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	public void deleteMessage(QMessage m){
		lstMessage.remove(m);
		// Beyond the in-memory removal, the message is passed to the history service for deletion.
		// notifyDataSetChanged runs after both steps.
		QHistoryService.getInstance(null, null).deleteMessage(m);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup group) {
		QMessage m = getItem(pos);
		ChatItemViewHolder holder;
		boolean isOutgoing;

		if(convertView == null){
			convertView = inflater.inflate(R.layout.chat_item, group, false);
			holder = new ChatItemViewHolder();

			holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.chatitem_mainLayout);
			holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.chatitem_contentLayout);
			holder.tvContent = (EmojiconTextView) convertView.findViewById(R.id.chatitem_tvContent);
			holder.tvTime = (TextView) convertView.findViewById(R.id.chatitem_tvTime);
			holder.ivAvatar = (CircleNetworkImageView) convertView.findViewById(R.id.chatitem_ivAvatar);

			convertView.setTag(holder);
		}else{
			holder = (ChatItemViewHolder) convertView.getTag();
		}
		// Rows are recycled, so each branch below sets gravity, colors, background and the
		// visibility of the time and avatar, overwriting whatever the reused row showed before.
		isOutgoing = m.getStatus() == QMessage.Status.Outgoing;

		if(isOutgoing){
			//Avatar
			holder.ivAvatar.setVisibility(View.GONE);
			//Layout gravity
			holder.mainLayout.setGravity(Gravity.RIGHT);
			holder.tvContent.setTextColor(Color.WHITE);
			//Show time
			holder.tvTime.setTextColor(mContext.getResources().getColor(R.color.little_little_gray));
			//Background
			if(isLastMessage(pos)){
				// The "last" background marks the end of a sender's run, and only that bubble
				// shows its time.
				holder.contentLayout.setBackgroundResource(R.drawable.chat_item_outgoing_last_selector);
				//Hien thoi gian
				holder.tvTime.setVisibility(View.VISIBLE);
				String time = DateTimeUtils.getChatTimeInString(m.getTimeStamp(), mContext);
				holder.tvTime.setText(time);
			}
			else{
				holder.contentLayout.setBackgroundResource(R.drawable.chat_item_outgoing_selector);
				holder.tvTime.setVisibility(View.GONE);
			}
		}
		else{
			holder.tvContent.setTextColor(Color.BLACK);
			//Show time
			holder.tvTime.setTextColor(mContext.getResources().getColor(R.color.gray));
			//Avatar incoming default
			holder.ivAvatar.setDefaultImageResId(R.drawable.ic_contacts);
			//Layout gravity
			holder.mainLayout.setGravity(Gravity.LEFT);
			//Background
			if(isLastMessage(pos)){
				holder.ivAvatar.setVisibility(View.VISIBLE);
				holder.contentLayout.setBackgroundResource(R.drawable.chat_item_incoming_last_selector);
				//Load avatar facebook
				String id = GlobalUtils.getFacebookIdOnly(m.getSender());
				// Only the last incoming bubble of a run loads the sender's picture. The sender id
				// is reduced to its Graph id first.
				holder.ivAvatar.setImageUrl(
						"https://graph.facebook.com/" + id + "/picture?type=large&width=100&height=100",
						mImageLoader);
				holder.ivAvatar.setDefaultImageResId(R.drawable.noavatar);
				holder.ivAvatar.setErrorImageResId(R.drawable.noavatar);
				//Hien thoi gian
				holder.tvTime.setVisibility(View.VISIBLE);
				String time = DateTimeUtils.getChatTimeInString(m.getTimeStamp(), mContext);
				holder.tvTime.setText(time);
			}
			else{
				holder.contentLayout.setBackgroundResource(R.drawable.chat_item_incoming_selector);
				holder.tvTime.setVisibility(View.GONE);
				holder.ivAvatar.setVisibility(View.GONE);
			}
		}
		holder.tvContent.setText(m.getContent());

		return convertView;
	}
	
	/**
	 * Returns true for the final item, or when the next message has a different sender. With
	 * senders A, A, B, positions 0, 1 and 2 give false, true and true. Any exception, such as a
	 * null sender, gives false.
	 */
	private boolean isLastMessage(int i){
		try {
			if(i == getCount()-1)
				return true;
			QMessage m0, m1;
			m0 = getItem(i);
			m1 = getItem(i+1);
			// ArrayList can hold null elements, so a null next message falls through to false.
			if (m1 != null){
				return !m0.getSender().equals(m1.getSender());
			}
		} catch (Exception e) {
		}

		return false;
	}

	public class ChatItemViewHolder
	{
		CircleNetworkImageView ivAvatar;
		EmojiconTextView tvContent;
		TextView tvTime;
		LinearLayout contentLayout, mainLayout;
	}
}
