/*
 * Groups download tasks under one named section, either downloading or not, and exposes them as a
 * flat list whose first position is the section header itself.
 */
package com.mo8.andashi.model;

import com.mo8.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class DownloadCategory {
	private String mCategoryName;
	private boolean isDownloading;
	private List<DownloadTask> mCategoryItem = new ArrayList<DownloadTask>();
	
	public DownloadCategory(String categoryName,boolean isDownloading){
		this.mCategoryName = categoryName;
		this.isDownloading = isDownloading;
	}
	
	public String getmCategoryName() {
		return mCategoryName;
	}
	
	public boolean isDownloading() {
		return isDownloading;
	}

	/**
	 * Returns the live list, so changes made through it change this category.
	 */
	public List<DownloadTask> getmCategoryItem() {
		return mCategoryItem;
	}
	
	public void addItem(DownloadTask item){
		mCategoryItem.add(item);
	}
	
	public void addItemFirst(DownloadTask item){
		mCategoryItem.add(0, item);
	}
	
	public void removeItem(DownloadTask item){
		mCategoryItem.remove(item);
	}
	
	public void clearAllItem(){
		mCategoryItem.clear();
	}

	/**
	 * Position 0 is this category as its header and position n is task n-1, so getItem(1) is the
	 * first task. Valid positions run from 0 to getAllCount() - 1.
	 */
	public Object getItem(int pPosition){
		if(pPosition == 0)
			return this;
		return mCategoryItem.get(pPosition-1);
	}

	public boolean contains(DownloadTask item){
		return mCategoryItem.contains(item);
	}
	
	public int getItemCount(){
		return mCategoryItem.size();
	}
	
	public int getAllCount(){
		return 1 + mCategoryItem.size();
	}
}
