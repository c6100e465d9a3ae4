/*
 * Backs a sticky-header contact list with fast-scroll sections and an avatar, presence icon and
 * favorite star on each row. It keeps three lists: a copy of every contact, the subset chosen by
 * presence mode, and the shown list, which is the subset narrowed by a name search and sorted by
 * display name. filterContactByPresence rebuilds the subset and then calls filterContact, which
 * rebuilds the shown list, re-sorts it, recomputes the section starts and letters, and notifies
 * the view. Header ids and section lookups both rely on the shown list being sorted, so that names
 * sharing a first character sit together.
 */
package com.torvator.qchat.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.torvator.qchat.CustomViews.CircleNetworkImageView;
import com.torvator.qchat.Model.QContact;
import com.torvator.qchat.R;
import com.torvator.qchat.Utils.GlobalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{

	/**
	 * Presence modes for filterContactByPresence.
	 */
	final int SHOW_ALL = 0;
	final int SHOW_ONLINE = 1;
	final int SHOW_OFFLINE = 2;
	final int SHOW_FAVORITE = 3;
	
	Context mContext;
	LayoutInflater inflater;
	/**
	 * Shown list. getCount, getItem, headers and sections all index into it.
	 */
	ArrayList<QContact> lstContacts;
	/**
	 * Contacts left after the presence filter. It is the base that a text search narrows.
	 */
	ArrayList<QContact> lstContactsByPresence;
	/**
	 * Full copy of the contacts handed to the constructor. Presence filters always start from it.
	 */
	ArrayList<QContact> lstAllContacts;
	
	//Volley image loader
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	
	//Indexer 
	private int[] mSectionIndices;
	private String[] mSectionLetters;
	
	public ContactAdapter(Context mContext, ArrayList<QContact> lstContacts){
		this.mContext = mContext;
		// All three lists get their own ArrayList, so later changes to the caller's list do not
		// reach the adapter.
		this.lstAllContacts = new ArrayList<QContact>(); lstAllContacts.addAll(lstContacts);
		this.lstContactsByPresence = new ArrayList<QContact>(); this.lstContactsByPresence.addAll(lstContacts);
		this.lstContacts = new ArrayList<QContact>(); this.lstContacts.addAll(this.lstContactsByPresence);
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		this.inflater = ((Activity)mContext).getLayoutInflater();
		// Sorting has to come before the section scan, which only finds a group boundary where the
		// first character changes between neighbours.
		sortContactsByAlphabet();
		//Lay vi tri cac phan tu phan cach
		mSectionIndices = getSectionIndices();
		// Section data is computed here and again after each filter, so indices follow the shown list.
		mSectionLetters = getSectionLetters();
		
		//Volley loader
		mRequestQueue = Volley.newRequestQueue(mContext);
		// Volley keeps images in memory through this cache. An LruCache built with 10 and default
		// sizing holds at most 10 bitmaps, keyed by URL.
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
	
	/**
	 * Matches a contact when the lowercased query appears anywhere in its lowercased display name.
	 * For example, "an" keeps both "Lan" and "Andy". A null query throws at toLowerCase.
	 */
	public void filterContact(String s){
		s = s.toLowerCase();
		// The shown list is cleared in place, so the section data stays out of date until it is
		// recomputed below.
		lstContacts.clear();
		//Neu dang loc ma de trong -> hien tat ca
		if(s.length() == 0){
			lstContacts.addAll(lstContactsByPresence);
		}
		else{
			for(QContact q : lstContactsByPresence){
				if(q.getDisplayName().toLowerCase().contains(s)){
					lstContacts.add(q);
				}
			}
		}
		sortContactsByAlphabet();
		mSectionIndices = getSectionIndices();
		// The letters read mSectionIndices, so they have to be built after it.
		// notifyDataSetChanged comes last, so the view redraws against consistent data.
		mSectionLetters = getSectionLetters();
		notifyDataSetChanged();
	}
	
	/**
	 * A mode outside 0..3 matches no case and leaves the presence subset empty, so nothing shows.
	 */
	public void filterContactByPresence(int mode, String search){
		// The search text is applied again at the end, so a mode change keeps the current search
		// in effect.
		lstContactsByPresence = new ArrayList<QContact>();
		switch (mode) {
		case SHOW_ALL:
			lstContactsByPresence.addAll(lstAllContacts);
			break;
		case SHOW_ONLINE:
			for(QContact q : lstAllContacts){
				if(q.isOnline())
					lstContactsByPresence.add(q);
			}
			break;
		case SHOW_OFFLINE:
			for(QContact q : lstAllContacts){
				if(!q.isOnline())
					lstContactsByPresence.add(q);
			}
			break;
		case SHOW_FAVORITE:
			for(QContact q : lstAllContacts){
				if(q.isFavorite())
					lstContactsByPresence.add(q);
			}
			break;
		}
		filterContact(search);
	}

	public void sortContactsByAlphabet(){
		// SORT BY NAME
		if(lstContacts != null && lstContacts.size() > 0){
			// String.compareTo orders by UTF-16 code, which is case-sensitive. "Zed" sorts before
			// "adam", and the two get separate sections. A null display name throws here.
			Collections.sort(lstContacts, new Comparator<QContact>() {
	            @Override
	            public int compare(QContact  object1, QContact  object2)
	            {
	                return  object1.getDisplayName().compareTo(object2.getDisplayName());
	            }
	        });
		}
	}
	
	//INDEX SECTION BAR
	private int[] getSectionIndices() {
        // Sorted ["An","Anh","Binh","Bo","Chi"] gives [0,2,4]. An empty list makes get(0) throw,
        // and an empty display name makes charAt(0) throw. Either exception is swallowed, and the
        // result stays the empty array.
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
        int[] results = new int[0];
        try
        {
	        char lastFirstChar = lstContacts.get(0).getDisplayName().charAt(0);
	        sectionIndices.add(0);
	        for (int i = 1; i < lstContacts.size(); i++) {
	            if (lstContacts.get(i).getDisplayName().charAt(0) != lastFirstChar) {
	                lastFirstChar = lstContacts.get(i).getDisplayName().charAt(0);
	                sectionIndices.add(i);
	            }
	        }
	        results = new int[sectionIndices.size()];
	        for (int i = 0; i < sectionIndices.size(); i++) {
	        	results[i] = sectionIndices.get(i);
	        }
        }
        catch(Exception e)
        {
        }
        return results;
        
    }
    
    private String[] getSectionLetters() {
        String[] letters = new String[ mSectionIndices.length ];
        for (int i = 0; i < mSectionIndices.length; i++) {
            // Takes the first character of the contact that opens each section. For starts [0,2,4]
            // in the example above, this gives ["A","B","C"].
            letters[i] = lstContacts.get(mSectionIndices[i]).getDisplayName().substring(0, 1);
        }
        return letters;
    }
	
	@Override
	public int getCount() {
		return lstContacts.size();
	}

	@Override
	public QContact getItem(int pos) {
		return lstContacts.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Ids are just positions, so an id changes whenever the list is filtered or re-sorted.
		return pos;
	}

	public void setFavorite(QContact q){
		// The new value is taken once, since both lists may hold the same object.
		boolean favorite = !q.isFavorite();
		// indexOf matches through equals. The list is not filtered again, so a contact whose
		// favorite flag is cleared while in favorite mode stays visible until the next filter
		// call.
		int index = lstAllContacts.indexOf(q);
		if(index > -1)
			lstAllContacts.get(index).setFavorite(favorite);
		
		index = lstContacts.indexOf(q);
		if(index > -1)
			lstContacts.get(index).setFavorite(favorite);
		
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup group) {

		QContact q = getItem(pos);
		ContactViewHolder holder;
		
		if(convertView == null) {
			// A recycled row keeps its old state, which is why every field below is set on each
			// call.
			convertView = inflater.inflate(R.layout.contact_item, group, false);
			holder = new ContactViewHolder();
			holder.ivAvatar = (CircleNetworkImageView) convertView.findViewById(R.id.contactitem_ivAvatar);
			holder.tvContactName = (TextView) convertView.findViewById(R.id.contactitem_tvContactName);
			holder.ivFavorite = (ImageView) convertView.findViewById(R.id.contactitem_ivFavorite);
			holder.ivPresence = (ImageView) convertView.findViewById(R.id.contactitem_presence);
			convertView.setTag(holder);
		}else{
			holder = (ContactViewHolder) convertView.getTag();
		}

		//Get Id profile picture of Facebook user
		String id = GlobalUtils.getFacebookIdOnly(q.getId());
		// The avatar URL is the Graph picture endpoint for the id taken from the contact id. It
		// goes through the shared ImageLoader and its cache.
		holder.ivAvatar.setImageUrl(
				"https://graph.facebook.com/" + id + "/picture?type=large&width=100&height=100",
				mImageLoader);
		holder.ivAvatar.setDefaultImageResId(R.drawable.noavatar);
		holder.ivAvatar.setErrorImageResId(R.drawable.noavatar);
		
		//Online, Offline icon
		if(q.isOnline())
			holder.ivPresence.setImageResource(R.drawable.ic_online);
		else
			holder.ivPresence.setImageResource(R.drawable.ic_offline);
		
		//Favorite star icon
		if(q.isFavorite())
			holder.ivFavorite.setVisibility(View.VISIBLE);
		else
			holder.ivFavorite.setVisibility(View.GONE);
		
		holder.tvContactName.setText(q.getDisplayName());

		return convertView;
	}
	
	@Override
	public int getPositionForSection(int section) {
		int pos;
        // With no sections, every section maps to position 0.
        if (mSectionIndices.length == 0) {
            pos = 0;
        } else {
            // Out-of-range sections are clamped. With starts [0,2,4], section 7 becomes 2 and
            // returns 4, and section -1 becomes 0 and returns 0.
            if (section >= mSectionIndices.length) {
            	section = mSectionIndices.length - 1;
            } else if (section < 0) {
            	section = 0;
            }
            pos = mSectionIndices[section];
        }
        return pos;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Finds the first section that starts after the position and returns the section before
		// it. With [0,2,4], position 3 stops at i=2 and returns 1, and position 5 gets past the
		// loop and returns 2. An empty array returns -1.
		for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
            	return i - 1;
            }
        }
        return mSectionIndices.length - 1;
	}

	@Override
	public Object[] getSections() {
		return mSectionLetters;
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		ContactHeaderViewHolder holder;
		// The header text is the first character of the row's display name, the same key that
		// getHeaderId uses.
		CharSequence c = lstContacts.get(position).getDisplayName().subSequence(0, 1);
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.contact_item_header, parent, false);
			holder = new ContactHeaderViewHolder();
			holder.tvHeader = (TextView) convertView.findViewById(R.id.contact_item_header_tv);	
			convertView.setTag(holder);
		}
		else
			holder = (ContactHeaderViewHolder) convertView.getTag();
		
		holder.tvHeader.setText(c);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The header id is the first character's code, so 'A' gives 65. Neighbouring rows with the
		// same first character share one sticky header.
		return lstContacts.get(position).getDisplayName().subSequence(0, 1).charAt(0);
	}

	public class ContactHeaderViewHolder {
		TextView tvHeader;
	}
	
	public class ContactViewHolder 
	{
		CircleNetworkImageView ivAvatar;
		TextView tvContactName;
		ImageView ivFavorite;
		ImageView ivPresence;
	}
	
	public void changeContactStatus(QContact q){
		//set isOnline trong list isAll
		int i1 = lstAllContacts.indexOf(q);
		int i2 = lstContacts.indexOf(q);
		if(i1 > -1){
			lstAllContacts.get(i1).setOnline(q.isOnline());
		}
		if(i2 > -1){
			lstContacts.get(i2).setOnline(q.isOnline());
		}
		notifyDataSetChanged();
	}
}
