/*
 * Data holder for one chat message, with identity by uniqueId alone so that an edited copy still
 * equals its stored original; DBHelper maps every field to a column and back.
 */
package com.torvator.qchat.Model;

import java.io.Serializable;

/**
 * One chat message of the current user's history; it travels in intent extras, so it is
 * Serializable. Two messages are the same message when their unique ids are equal.
 */
public class QMessage implements Serializable {

	/**
	 * Kept fixed so serialized forms stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * DBHelper stores these constant names and reads them back with valueOf, so renaming one makes
	 * stored rows unreadable.
	 */
	public enum Status {
		Incomming, Outgoing
	}

	public enum Type {
		Text
	}

	private String content;
	private String sender;
	private String senderDisplayName;
	/**
	 * The other party of the conversation; DBHelper deletes a whole conversation by this id.
	 */
	private String partnerId;
	private String uniqueId;
	/**
	 * DBHelper orders the history by this value.
	 */
	private long timeStamp;
	private Status status;
	private Type type;
	private boolean seen;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSenderDisplayName() {
		return senderDisplayName;
	}

	public void setSenderDisplayName(String senderDisplayName) {
		this.senderDisplayName = senderDisplayName;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof QMessage)) {
			return false;
		}
		String otherId = ((QMessage) o).uniqueId;
		// Two messages without a unique id count as equal, and hashCode gives both 0 to match.
		return uniqueId == null ? otherId == null : uniqueId.equals(otherId);
	}

	@Override
	public int hashCode() {
		return uniqueId == null ? 0 : uniqueId.hashCode();
	}
}
