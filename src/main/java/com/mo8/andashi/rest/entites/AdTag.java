/*
 * Database entity for the AdTag table holding an ad platform string and a tag string, with id and
 * timestamp columns inherited from EntityBase.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "AdTag")
public class AdTag extends EntityBase {

	@Column(column = "adplatform")
	private String adplatform;

	@Column(column = "tag")
	private String tag;

	public String getAdplatform() {
		return adplatform;
	}

	public void setAdplatform(String adplatform) {
		this.adplatform = adplatform;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
