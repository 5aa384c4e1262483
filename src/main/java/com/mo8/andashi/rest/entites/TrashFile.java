/*
 * Database entity for a file or folder path grouped by package name, with a label, description and
 * TrashType category. The count, size and checked fields are transient, so they live only in
 * memory and are not saved or loaded. The package receiver loads rows by pkgName, prefixes each
 * path with the SD root, measures it and separates MEDIA entries from the rest. Two instances are
 * equal when they share class, id and path.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.annotation.Unique;

/**
 * 本地文件记录
 */
@Table(name = "TrashFile")
public class TrashFile extends EntityBase {
	/**
	 * Each constant carries a fixed int code from 1 to 7, which TrashTypeConverter writes to the
	 * database.
	 */
	public enum TrashType {
		SYSTEM(1),
		APP(2),
		RESIDUAL(3),
		OTHER(4),
		IM(5),//聊天通讯工具垃圾
		MEDIA(6),
		SPECIAL(7);//特殊类型

		/**
		 * Maps codes 1 to 7 to their constants and returns null for any other int; the built-in
		 * valueOf(String) still looks up constants by name.
		 */
		public static TrashType valueOf(int value) {
			TrashType type = null;
			switch (value) {
				case 1:
					type = SYSTEM;
					break;
				case 2:
					type = APP;
					break;
				case 3:
					type = RESIDUAL;
					break;
				case 4:
					type = OTHER;
					break;
				case 5:
					type = IM;
					break;
				case 6:
					type = MEDIA;
					break;
				case 7:
					type = SPECIAL;
					break;
			}

			return type;
		}

		/**
		 * The default 0 is always replaced by the constructor argument.
		 */
		private int value = 0;

		private TrashType(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

	}

	/** 标签 */
	@Column(column = "label")
	private String label;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** 路径 */
	@Column(column = "path")
	@Unique
	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Column(column = "pkgName")
	protected String pkgName;

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	/**
	 * Not stored in the database.
	 */
	@Transient
	private int count;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Column(column = "description")
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 文件大小
	 */
	@Transient
	private long size;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Transient
	private boolean checked;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Column(column = "type")
	private TrashType type;

	public TrashType getType() {
		return type;
	}

	public void setType(TrashType type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// EntityBase.equals compares ids first, so rows need both the same id and the same path to
		// be equal.
		if (!super.equals(o)) return false;

		TrashFile trashFile = (TrashFile) o;

		if (path != null ? !path.equals(trashFile.path) : trashFile.path != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// A null path adds 0 to the hash.
		result = 31 * result + (path != null ? path.hashCode() : 0);
		return result;
	}
}
