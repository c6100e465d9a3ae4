package com.torvator.qchat.Model;

/**
 * One setting of the current user; applyFor is null for a global setting.
 */
public class QSetting {

	private String id;
	private String value;
	/**
	 * Null for a global setting; the database keeps one row per id and applyFor.
	 */
	private String applyFor;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getApplyFor() {
		return applyFor;
	}

	public void setApplyFor(String applyFor) {
		this.applyFor = applyFor;
	}
}
