/*
 * Keeps the shopping cart as a JSON list of ShopCarVo entries in preferences under SHOPCAR_KEY.
 * Each change method first reloads the list through getList into bookList, copies it, edits the
 * copy and writes the whole list back. Entries are matched by book id and type: "1" is a paper
 * book with a count, and "0" is an e-book. Adding a paper book can also add a free e-book entry
 * marked as a gift.
 */
package com.gardefen.shop.common;

import android.content.Context;

import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.PreferenceUtil;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShopCarManager {

	private Context mContext;
	
	/**
	 * Holds the list last read by getList, or null when nothing is stored; the change methods read
	 * it right after refreshing it.
	 */
	private List<ShopCarVo> bookList;
	
	
	public ShopCarManager(Context context){
		this.mContext=context;
	}
	
	
	public List<ShopCarVo> getList(){
	
		 bookList = ShopCarManager.jsonToBookList(
			PreferenceUtil.getString(mContext,Constant.SHOPCAR_KEY,""));
		
		return bookList;
	}

	
	public String add(BookVo book){
		
		this.getList();
		
		List<ShopCarVo> resultList=new ArrayList<ShopCarVo>();
		
		boolean existBook=Boolean.FALSE;
		
		//如果已添加则更新购物车的记录
		if(bookList!=null&&bookList.size()>0){
			
			// The copy holds the same entry objects, so a count changed on book_s also shows in
			// resultList. Removals go to the copy so that the loop over bookList is not disturbed.
			resultList.addAll(bookList);
			
			Iterator<ShopCarVo> iter=bookList.iterator();
			
			while(iter.hasNext()){
				ShopCarVo book_s=iter.next();
		
				//判断是否已经加过纸质书
				if(book_s.getBookId().equals(book.getBookId())&&"1".equals(book_s.getBookType())){
					if("1".equals(book.getBookType())){
						book_s.setBookNum(book_s.getBookNum()+1);
						existBook=Boolean.TRUE;
						break;
					}else{
						// Adding an e-book when a paper entry for the same id exists returns
						// "exist" without saving anything.
						return "exist";
					}
				}else if(book_s.getBookId().equals(book.getBookId())&&"0".equals(book_s.getBookType())&&!"1".equals(book_s.getIsGift())){//添加纸质书,如果已添加电子书，则移除电子书
					// This branch matches a paid e-book entry, not a gift: a paper book replaces
					// it, and a second e-book is refused with "exist".
					if("1".equals(book.getBookType())){
						resultList.remove(book_s);
					}else{
						return "exist";
					}
				}
			}
		}
		
		//直接添加记录到购物车
		if(!existBook){
			// For example, a new paper book whose saleType is not "1" yields two entries: a paper
			// entry with count 1 and a gift e-book priced 0.0. A saleType of "1" adds only the
			// paper entry.
			if("1".equals(book.getBookType())){
				ShopCarVo sc_vo = new ShopCarVo();
				sc_vo.setBookId(book.getBookId());
				sc_vo.setTitle(book.getTitle());
				sc_vo.setBookNum(1);
				sc_vo.setBookType(book.getBookType());
				sc_vo.setCoverImgPath(book.getCoverImgPath());
				sc_vo.setPrice(book.getPrice());
				sc_vo.setIsGift("0");	
				sc_vo.setIsSelfSale(book.getIfSelfSale());
				resultList.add(sc_vo);	

				//同时添加电子书
				if(!"1".equals(book.getSaleType())){
					ShopCarVo sc_vo_pre = new ShopCarVo();	
					sc_vo_pre.setBookId(book.getBookId());
					sc_vo_pre.setTitle(book.getTitle());
					sc_vo_pre.setBookNum(1);
					sc_vo_pre.setBookType("0");
					sc_vo_pre.setCoverImgPath(book.getCoverImgPath());
					sc_vo_pre.setPrice(0.0);
					sc_vo_pre.setIsGift("1");
					sc_vo_pre.setIsSelfSale(book.getIfSelfSale());
					resultList.add(sc_vo_pre);
				}
				
			}else{
				// A plain e-book entry has count 1, full price and no gift flag; isSelfSale is not
				// set here.
				ShopCarVo sc_vo_pre = new ShopCarVo();	
				sc_vo_pre.setBookId(book.getBookId());
				sc_vo_pre.setTitle(book.getTitle());
				sc_vo_pre.setBookNum(1);
				sc_vo_pre.setBookType("0");
				sc_vo_pre.setCoverImgPath(book.getCoverImgPath());
				sc_vo_pre.setPrice(book.getPrice());
				sc_vo_pre.setIsGift("0");
				resultList.add(sc_vo_pre);
			}
		}
		
		String json = bookListToJson(resultList);
        PreferenceUtil.putString(mContext, Constant.SHOPCAR_KEY, json);		
        
        return "success";
        
	}
	
	/**
	 * Removes every entry with this id, whether paper, e-book or gift, and then saves. When
	 * nothing is stored, an empty list is written.
	 */
	public void delete(String bookId){
		
		this.getList();
		
		List<ShopCarVo> resultList=new ArrayList<ShopCarVo>();
		
		
		if(bookList!=null&&bookList.size()>0){
			
			resultList.addAll(bookList);
		}
		
		if(bookList!=null){
			Iterator<ShopCarVo> iter=bookList.iterator();
			
			while(iter.hasNext()){
				ShopCarVo book_s=iter.next();
		
				//判断是否删除该书
				if(book_s.getBookId().equals(bookId)){
					resultList.remove(book_s);
				}
			
			}
		}
		
		String json = bookListToJson(resultList);
        PreferenceUtil.putString(mContext, Constant.SHOPCAR_KEY, json);		
     
        
	}
	
	
	/**
	 * Sets the count only on the first paper entry with this id and leaves e-book entries alone.
	 */
	public void update(String bookId,Integer bookNum){
		
		this.getList();
		
		List<ShopCarVo> resultList=new ArrayList<ShopCarVo>();
		
		
		if(bookList!=null&&bookList.size()>0){
			
			resultList.addAll(bookList);
		}
		
		Iterator<ShopCarVo> iter=resultList.iterator();
		
		while(iter.hasNext()){
			ShopCarVo book_s=iter.next();
	
			//判断是否更新该书
			if(book_s.getBookId().equals(bookId)&&"1".equals(book_s.getBookType())){
				book_s.setBookNum(bookNum);
				break;
			}
		
		}
		
		String json = bookListToJson(resultList);
        PreferenceUtil.putString(mContext, Constant.SHOPCAR_KEY, json);		
     
        
	}
	
	public void clear(){
		
		// Stores an empty string, which getList then reads back as null.
		PreferenceUtil.putString(mContext,Constant.SHOPCAR_KEY,"");
				
	}
	
	
    /**
     * An empty or null input gives null rather than an empty list, so callers of getList must
     * check for null.
     */
    public static List<ShopCarVo> jsonToBookList(String json){
    	
    	if(json==null||"".equals(json)){
    		return null;
    	}
    	
    	JSONDeserializer bookList_d = new JSONDeserializer<List<ShopCarVo>>();
    	
    	List<ShopCarVo> bookList_r=null;
    	
    	bookList_r = (List<ShopCarVo>)bookList_d.deserialize(json);
    	
    	return bookList_r;
    	
    }
    
    public static String bookListToJson(List<ShopCarVo> bookList_s){
    	
    	JSONSerializer book_js = new JSONSerializer();
    	
    	String bookListJson=book_js.deepSerialize(bookList_s);
    	
    	return bookListJson;
    }
	
	
	
	
}
