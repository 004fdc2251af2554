/*
 * A serializable shelf entry that is either a book or a folder whose subList holds child entries.
 * Its getters treat an unset checked flag as false and build a default file path on first use.
 */
package com.gardefen.shop.common;

import com.gardefen.shop.util.Constant;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class BookShelfVo implements Serializable
{
	private String id;
	private String name;
	private String imgurl;
	private String type;
	private List<BookShelfVo> subList;
	private String isTryRead;//试读图书为1
	private Boolean isChecked;
	private String filePath;
	private String ggkCode;
	private String isExitGroup;//是否存在目录
	
	
	
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getImgurl()
	{
		return imgurl;
	}
	public void setImgurl(String imgurl)
	{
		this.imgurl = imgurl;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public List<BookShelfVo> getSubList()
	{
		return subList;
	}
	public void setSubList(List<BookShelfVo> subList)
	{
		this.subList = subList;
	}
	public String getIsTryRead() {
		return isTryRead;
	}
	public void setIsTryRead(String isTryRead) {
		this.isTryRead = isTryRead;
	}
	public Boolean getIsChecked() {
		// A null flag reads as false, so callers never have to unbox a null.
		return isChecked==null?false:isChecked;
	}
	public void setIsChecked(Boolean isChecked) {
		this.isChecked = isChecked;
	}
	public String getFilePath() {
		// The path is built once and cached in the field. For example id 42 with isTryRead "1"
		// gives the save path plus 42_free.epub. A later change to isTryRead does not change a
		// path that is already set.
		if(filePath==null||"".equals(filePath)){
			if("1".equals(isTryRead)){
				this.filePath = Constant.getSavePath()+File.separator+id+"_free.epub";
			}else{
				this.filePath = Constant.getSavePath()+File.separator+id+".epub";
			}
		}
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getGgkCode() {
		return ggkCode;
	}
	public void setGgkCode(String ggkCode) {
		this.ggkCode = ggkCode;
	}
	
	
	public String getIsExitGroup() {
		return isExitGroup;
	}
	public void setIsExitGroup(String isExitGroup) {
		this.isExitGroup = isExitGroup;
	}
	
	
}
