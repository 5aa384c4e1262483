/*
 * Shared base of the database entities, giving each an id column and an update time stamp.
 * Equality and hashCode depend on the id alone; subclasses add their own fields on top through
 * super.equals and super.hashCode.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;

public abstract class EntityBase{

	@Column(column = "id")
	protected              long   id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(column = "updateTimeStamp")
	protected long             updateTimeStamp;

	public void setUpdateTimeStamp(long updateTimeStamp) {
		this.updateTimeStamp = updateTimeStamp;
	}

	public long getUpdateTimeStamp() {
		// A zero stamp is replaced with the current time on first read and kept, so later reads
		// return that same value.
		if (updateTimeStamp == 0) {
			updateTimeStamp = System.currentTimeMillis();
		}
		return updateTimeStamp;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		EntityBase that = (EntityBase) o;

		if (id != that.id) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by xoring its upper and lower halves; id 5 gives 5.
		return (int) (id ^ (id >>> 32));
	}



}
