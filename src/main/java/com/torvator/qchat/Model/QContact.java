/*
 * Plain roster entry whose identity rests only on id; online and favourite can change without
 * changing equality or hash, so a contact stays findable in lists and hash sets.
 */
package com.torvator.qchat.Model;

/**
 * A roster contact; two contacts are the same contact when their ids are equal.
 */
public class QContact {

	private String id;
	private String displayName;
	private boolean online;
	/**
	 * The constructor does not set it, so every new contact starts as not favourite.
	 */
	private boolean favorite;

	public QContact(String id, String displayName, boolean isOnline) {
		this.id = id;
		this.displayName = displayName;
		this.online = isOnline;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof QContact)) {
			return false;
		}
		String otherId = ((QContact) o).id;
		// Two contacts with null ids are equal.
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
