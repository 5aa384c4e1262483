/*
 * Database entity for the CoreApp table describing an app by server id, label, a unique package
 * name and three description texts. PkgInfo extends it with version and advice columns. Two
 * instances are equal only when they are the same class with the same id and the same package
 * name, and hashCode mixes the same two values. toString returns the package name, so it can be
 * null.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Unique;

@Table(name = "CoreApp")
public class CoreApp extends EntityBase {

	/** 服务器端 id 字段    */
	@Column(column = "serverId", defaultValue = "0")
	protected long         serverId;

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	/** 应用标签字段 */
	@Column(column = "label")
	protected String       label;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** 应用 包名 */
	@Column(column = "pkgName")
	@Unique
	protected String pkgName;

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	/** 应用的描述 */
	@Column(column = "description")
	protected String           description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** 禁用应用的提示语 */
	@Column(column = "disableDescription")
	protected String           disableDescription;

	public String getDisableDescription() {
		return disableDescription;
	}

	public void setDisableDescription(String disableDescription) {
		this.disableDescription = disableDescription;
	}

	/** 删除残留数据的描述 */
	@Column(column = "deleteDescription")
	protected String deleteDescription;

	public String getDeleteDescription() {
		return deleteDescription;
	}

	public void setDeleteDescription(String deleteDescription) {
		this.deleteDescription = deleteDescription;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// EntityBase.equals compares ids, so two rows with the same pkgName but different ids are
		// not equal.
		if (!super.equals(o)) return false;

		CoreApp coreApp = (CoreApp) o;

		if (pkgName != null ? !pkgName.equals(coreApp.pkgName) : coreApp.pkgName != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Standard 31-multiplier combination of the id hash and the pkgName hash; a null pkgName
		// adds 0.
		result = 31 * result + (pkgName != null ? pkgName.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return pkgName;
	}
}
