/*
 * Lists the latest message of each conversation on the home screen, one row per partner id, newest
 * first. addMessage replaces that partner's earlier row and moves the conversation to the top.
 * getView works out a display name, from the message itself or a contact lookup with a fixed
 * fallback. It also asks the history service for the partner's unread count and uses bold black
 * text when there are unread messages, light gray otherwise. Fonts come from assets once, in the
 * constructor, and avatars load through a small in-memory Volley cache.
 */
package com.torvator.qchat.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.torvator.qchat.CustomViews.CircleNetworkImageView;
import com.torvator.qchat.Model.QContact;
import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.R;
import com.torvator.qchat.Service.QContactService;
import com.torvator.qchat.Service.QHistoryService;
import com.torvator.qchat.Utils.DateTimeUtils;
import com.torvator.qchat.Utils.GlobalUtils;
import com.torvator.qchat.Utils.StringUtils;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class ScreenHomeMessageAdapter extends BaseAdapter
{
	Context mContext;
	LayoutInflater inflater;
	ArrayList<QMessage> lstMessage; 
	/**
	 * Loaded from assets when the adapter is built and reused for every row.
	 */
	Typeface rBold, rLight;
	//Volley image loader
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	public ScreenHomeMessageAdapter(Context mContext, ArrayList<QMessage> lstMessage)
	{
		this.mContext = mContext;
		// Stored by reference, so addMessage and deleteItem also change the caller's list.
		this.lstMessage = lstMessage;
		//Volley loader
		mRequestQueue = Volley.newRequestQueue(mContext);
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
		this.inflater = ((Activity)mContext).getLayoutInflater();
		rBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/bold.ttf");
		rLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/light.ttf");
	}
	
	public void addMessage(QMessage m){
		//Xoa tin nhan cu
		for(QMessage old : lstMessage){
			// Partner ids are compared exactly, and only the first match is removed.
			if(m.getPartnerId().equals(old.getPartnerId())){
				lstMessage.remove(old);
				// Leaving the loop right after the remove is needed: carrying on with the for-each
				// over a changed ArrayList would throw ConcurrentModificationException.
				break;
			}
		}
		//Add tin nhan moi
		lstMessage.add(0, m);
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
	
	public void deleteItem(int pos){
		// Removes only the row. Stored history is not touched.
		lstMessage.remove(pos);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup group) {
		QMessage q = getItem(pos);
		MessageViewHolder holder;
		int unseen;
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.message_item, group, false);
			holder = new MessageViewHolder();
			holder.tvSenderName = (TextView) convertView.findViewById(R.id.messageitem_tvDisplayName);
			holder.tvContent = (EmojiconTextView) convertView.findViewById(R.id.messageitem_tvContent);
			holder.tvTime = (TextView) convertView.findViewById(R.id.messageitem_tvTime);
			holder.ivAvatar = (CircleNetworkImageView) convertView.findViewById(R.id.messageitem_ivAvatar);
			holder.ivFavorite = (ImageView) convertView.findViewById(R.id.messageitem_ivFavorite);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (MessageViewHolder)convertView.getTag();
		}
		// Reset on every call because rows are recycled. The star can only be turned back on
		// through the contact lookup below, so a message that carries its own display name never
		// shows it.
		holder.ivFavorite.setVisibility(View.GONE);
		
		// The partner id, after passing through getIdWithoutResource, is the key for the contact
		// lookup, the unread count and the avatar.
		String senderId = GlobalUtils.getIdWithoutResource(q.getPartnerId());
		String senderName = q.getSenderDisplayName();
		if(StringUtils.isNullOrEmpty(senderName)){
			QContact c = null;
			try{
				// A failing lookup is swallowed and handled like a missing contact, which falls
				// back to the fixed name.
				c = QContactService.getInstance().getContactByID(senderId);
			}
			catch(Exception ex){}
			if(c != null){
				senderName = c.getDisplayName();
				if(c.isFavorite())
					holder.ivFavorite.setVisibility(View.VISIBLE);
				else
					holder.ivFavorite.setVisibility(View.GONE);
			}
			else
				senderName = "Facebook User";
		}
		//Tin chua doc
		unseen = QHistoryService.getInstance(null, null).getNumberUnseenMessageByFriendId(senderId);
		//Neu tin nhan chua xu li hoac co tin nhan moi
		if(unseen > 0){
			holder.tvSenderName.setTypeface(rBold);
			holder.tvContent.setTextColor(Color.BLACK);
			holder.tvTime.setTextColor(Color.BLACK);
		}
		else{
			holder.tvSenderName.setTypeface(rLight);
			holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.little_gray));
			holder.tvTime.setTextColor(mContext.getResources().getColor(R.color.little_gray));
		}
		
		// These are set whatever the unread count, so recycled rows always end up with the same
		// name color and content/time fonts.
		holder.tvSenderName.setTextColor(Color.BLACK);
		holder.tvContent.setTypeface(rLight);
		holder.tvTime.setTypeface(rLight);

		String time = DateTimeUtils.getChatTimeInString(q.getTimeStamp(), mContext);

		holder.tvSenderName.setText(senderName);
		holder.tvContent.setText(q.getContent());
		holder.tvTime.setText(time);
		
		//Read avatar
		String id = GlobalUtils.getFacebookIdOnly(senderId);
		// A row already laid out shows this default while its picture loads; a row not yet laid out
		// gets noavatar, set below, and so does a failed load.
		holder.ivAvatar.setDefaultImageResId(R.drawable.ic_contacts);
		holder.ivAvatar.setImageUrl(
				"https://graph.facebook.com/" + id + "/picture?type=large&width=100&height=100",
				mImageLoader);
		holder.ivAvatar.setDefaultImageResId(R.drawable.noavatar);
		holder.ivAvatar.setErrorImageResId(R.drawable.noavatar);
		
		return convertView;
	}

	public class MessageViewHolder
	{
		CircleNetworkImageView ivAvatar;
		TextView tvSenderName;
		EmojiconTextView tvContent;
		ImageView ivFavorite;
		TextView tvTime;
	}
}
