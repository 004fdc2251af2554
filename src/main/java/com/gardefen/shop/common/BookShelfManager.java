/*
 * Static helpers that edit a two-level shelf: top-level entries of type "f" are books, and the
 * other entries are folders whose subList holds books. The add, delete and move methods rebuild or
 * mutate the list in memory and remove the book files of dropped entries through the platform
 * FileUtil. bookListToJson and jsonToBookList convert the shelf to and from JSON. openBook either
 * opens a book's local file or starts a download through DownBookService.
 */
package com.gardefen.shop.common;

import android.content.Context;
import android.widget.Toast;

import com.gardefen.platform.utils.FileUtil;
import com.gardefen.shop.download.DownBookService;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookShelfManager {

	/**
	 * 如果存在返回true
	 * @return
	 */
	public static boolean addBookToShelf(List<BookShelfVo> bookShelfList,BookShelfVo book) {
		// A matching entry whose isTryRead is "1" or "3" is replaced by the new book at the front
		// of its own list; a match with any other code is left as it is and the new book is not
		// added.
		boolean isExit = false;//是否存在
		if (bookShelfList == null) {
			bookShelfList = new ArrayList<BookShelfVo>();
		}
		for (int i = 0; i < bookShelfList.size(); i++) {
			BookShelfVo bookShelfVo = bookShelfList.get(i);
			if ("f".equals(bookShelfVo.getType())) {
				if (book.getId().equals(bookShelfVo.getId())) {
					if("1".equals(bookShelfVo.getIsTryRead())){//以前是试读图书
						// Removing an element while looping by index is harmless here because the
						// break below ends the loop right away.
						bookShelfList.remove(bookShelfVo);
						bookShelfList.add(0,book);
						if(!"1".equals(book.getIsTryRead())){//不是试读图书
							// The old trial file is deleted only when the incoming copy is not a
							// trial; the "3" branch below deletes the old file only when the
							// incoming copy is a trial.
							FileUtil.delFile(bookShelfVo.getFilePath());
						}
					}
					if("3".equals(bookShelfVo.getIsTryRead())){//过期图书
						bookShelfList.remove(bookShelfVo);
						bookShelfList.add(0,book);
						if("1".equals(book.getIsTryRead())){
							FileUtil.delFile(bookShelfVo.getFilePath());
						}
					}
					isExit = true;
					break;
				}
			} else {//文件夹里面的书籍
				// A folder with no subList is skipped without being searched.
				if (bookShelfVo.getSubList() == null) {
					continue;
				}
				for (int j = 0; j < bookShelfVo.getSubList().size(); j++) {
					BookShelfVo bookVo = bookShelfVo.getSubList().get(j);
					if (book.getId().equals(bookVo.getId())) {
						if("1".equals(bookVo.getIsTryRead())){//以前是试读图书
							bookShelfVo.getSubList().remove(bookVo);
							bookShelfVo.getSubList().add(0,book);
							if(!"1".equals(book.getIsTryRead())){//不是试读图书
								FileUtil.delFile(bookVo.getFilePath());
							}
						}
						if("3".equals(bookVo.getIsTryRead())){//过期图书
							bookShelfVo.getSubList().remove(bookVo);
							bookShelfVo.getSubList().add(0,book);
							if("1".equals(book.getIsTryRead())){//设置为试读图书的时候
								FileUtil.delFile(bookVo.getFilePath());
							}
						}
						isExit = true;
						break;
					}
				}
			}
		}

		// A book found nowhere goes to the front of the top level, not into a folder.
		if (!isExit) {
			bookShelfList.add(0, book);
		}

		return isExit;

	}

	/**
	 * 删除选中的图书
	 * 
	 * @param bookShelfList
	 * @param distinctBookIdMap
	 * @return
	 */
	public static List<BookShelfVo> deleteBookFromShelf(List<BookShelfVo> bookShelfList, Map<String, Map<String, String>> distinctBookIdMap) {
		// The keys of distinctBookIdMap are top-level ids: a book is dropped if its id is a key,
		// while a folder's key maps to the ids of the children to drop. For example {A:{x}} on
		// folder A holding x and y keeps A with [y] and deletes x's file.
		List<BookShelfVo> newBookShelfList = new ArrayList<BookShelfVo>();
		List<BookShelfVo> delList = new ArrayList<BookShelfVo>();
		for (BookShelfVo shelfVo : bookShelfList) {
			if ("f".equals(shelfVo.getType())) {// 顶级目录
				if (!distinctBookIdMap.containsKey(shelfVo.getId())) {
					newBookShelfList.add(shelfVo);
				}else{
					delList.add(shelfVo);
				}
			} else {
				if (!distinctBookIdMap.containsKey(shelfVo.getId())) {
					newBookShelfList.add(shelfVo);
				} else {
					List<BookShelfVo> subList = shelfVo.getSubList();
					if(subList == null)
					{
						continue;
					}
					List<BookShelfVo> newSubList = new ArrayList<BookShelfVo>();
					for (BookShelfVo vo : subList) {
						// If a folder's inner map is null, every child goes to delList.
						if(distinctBookIdMap.get(shelfVo.getId()) !=null && !distinctBookIdMap.get(shelfVo.getId()).containsKey(vo.getId())){
							newSubList.add(vo);
						}else{
							delList.add(vo);
						}
					}
					// A folder left with no children is dropped; the folder itself is never added
					// to delList, so no file is deleted for it.
					if (newSubList.size() > 0) {//如果在目录有
						shelfVo.setSubList(newSubList);
						newBookShelfList.add(shelfVo);
					}
				}
			}
		}
		
		//是书籍则删除
		for(BookShelfVo vo: delList)
		{
			// For entries with isTryRead "2", the image path is deleted instead of the book file.
			if (!"2".equals(vo.getIsTryRead())) {
				FileUtil.delFile(vo.getFilePath());
			}else{
				FileUtil.delFile(vo.getImgurl());
			}
		}
		
		return newBookShelfList;
	}

	/**
	 * 通过图书Id删除不显示的书籍
	 * @param bookShelfList
	 * @param ids
	 * @return
	 */
	public static List<BookShelfVo> deleteBooksByIds(List<BookShelfVo> bookShelfList,Map<String,String> ids)
	{
		// Here ids is one flat set checked against top-level books and against the children of
		// every folder; folder ids themselves are never matched. Folders left empty are dropped.
		List<BookShelfVo> newBookShelfList = new ArrayList<BookShelfVo>();
		List<BookShelfVo> delList = new ArrayList<BookShelfVo>();
		for(BookShelfVo shelfVo: bookShelfList)
		{
			if ("f".equals(shelfVo.getType())) {// 顶级目录
				if (!ids.containsKey(shelfVo.getId())) {
					newBookShelfList.add(shelfVo);
				}else{
					delList.add(shelfVo);
				}
			} else {
					List<BookShelfVo> subList = shelfVo.getSubList();
					if(subList == null)
					{
						continue;
					}
					List<BookShelfVo> newSubList = new ArrayList<BookShelfVo>();
					for (BookShelfVo vo : subList) {
						if(!ids.containsKey(vo.getId())){
							newSubList.add(vo);
						}else{
							delList.add(vo);
						}
					}
					if (newSubList.size() > 0) {//如果在目录有
						shelfVo.setSubList(newSubList);
						newBookShelfList.add(shelfVo);
					}
				}
			}
		
		//是书籍则删除
		for(BookShelfVo vo: delList)
		{
			// The book file path is deleted whatever isTryRead holds.
			FileUtil.delFile(vo.getFilePath());
		}
		
		return newBookShelfList;
	}
	/**
	 * 将list转成json
	 * 
	 * @param bookList
	 * @return
	 */
	public static String bookListToJson(List<BookShelfVo> bookList) {
		JSONSerializer serializer = new JSONSerializer();
		// deepSerialize also writes each entry's nested subList.
		String jsonData = serializer.deepSerialize(bookList);
		return jsonData;
	}

	/**
	 * 将json转成list
	 * 
	 * @param json
	 * @return
	 */
	public static List<BookShelfVo> jsonToBookList(String json) {
		// An empty string, null or the literal text "null" yields null, not an empty list, so
		// callers must handle null.
		if (json == null || "".equals(json) || "null".equals(json)) {
			return null;
		}
		// The "values.subList" path makes the deserializer build the subList of each list element
		// as an ArrayList.
		return new JSONDeserializer<List<BookShelfVo>>().use("values.subList", ArrayList.class).deserialize(json);
	}

	public static void openBook(Context mContext, BookShelfVo book, String orderNo) {
		//验证是否存在图书文件
		boolean isBookExist = com.gardefen.shop.util.FileUtil.isFileExist(book.getFilePath());
		String code = book.getGgkCode();
		if (isBookExist) {// 图书文件已经存在直接打开
			DownBookService bookService = new DownBookService(mContext);
			
			bookService.openFile(book.getFilePath(),book.getId(), orderNo,code);
		} else {
			// A missing file for an entry with isTryRead "2" is not downloaded again; only a toast
			// is shown.
			if("2".equals(book.getIsTryRead())){//图书图片
				
				Toast.makeText(mContext, "图书文件已丢失", Toast.LENGTH_SHORT).show();
				return;
				
				
			}
			
			if("4".equals(book.getIsTryRead())){
				// For code "4" the stored filePath is passed to downFile as its source, and the
				// saved name is the id plus ".epub".
				String filePath = book.getFilePath();
				new DownBookService(mContext).downFile(filePath, book.getId()+".epub",book.getId(), orderNo,code);
			}else{
				// Trial copies ("1") use the id with a "_free" suffix; for example id 42 gives the
				// file name 42_free.epub, while a non-trial copy gives 42.epub.
				String bookId = book.getId()+"_free";
				if(!"1".equals(book.getIsTryRead())){
					bookId = book.getId();
				}
				String url = "http://www.estore.example/upload/ebook/" + bookId + ".epub";
				new DownBookService(mContext).downFile(url, bookId, book.getId(), orderNo,code);
			}
		}
	}
	
	
	
	/**
	 * 检测图书更新文件夹有没存在
	 * @param bookShelfVoList
	 * @param bookShelfVo
	 * @return
	 */
	public static boolean checkExist( List<BookShelfVo> bookShelfVoList, BookShelfVo bookShelfVo)
	{
		// Returns true on the first matching entry, top-level or inside a folder, that is not a
		// trial ("1"); trial matches are skipped and the search goes on.
		for (BookShelfVo vo : bookShelfVoList) {
			
			if ("f".equals(vo.getType())) {
				if(bookShelfVo.getId().equals(vo.getId()))
				{
					if(!"1".equals(vo.getIsTryRead())){
						return true;
					}else{
						continue;
					}
				}
			} else {
				List<BookShelfVo> subList = vo.getSubList();
				if (subList != null) {
					for (BookShelfVo bookTag : subList) {
						if (bookShelfVo.getId().equals(bookTag.getId())) {
							if(!"1".equals(bookTag.getIsTryRead())){
								return true;
							}else{
								continue;
							}
						}
					}
				}
			}
			
		}
		return false;
	}
	
	/**
	 * 将书籍加到目录中去
	 * @param bookShelfVoList
	 * @param bookTag
	 */
	public static List<BookShelfVo>  moveBooksToGroup(List<BookShelfVo> bookShelfVoList,BookShelfVo bookTag)
	{
		// Checked books, whether top-level or inside other folders, are unchecked and moved to the
		// front of bookTag's subList. Because each one is inserted at index 0, checked a then b
		// ends up as [b, a, ...].
		if(bookTag == null){
			return null;
		}
		List<BookShelfVo> newBooks = new ArrayList<BookShelfVo>();
		List<BookShelfVo> bookSubList = bookTag.getSubList();
		if(bookSubList == null)
		{
			bookSubList = new ArrayList<BookShelfVo>();
		}
		boolean addTop = true;
		int tagIndex = 0;
		for (BookShelfVo vo : bookShelfVoList) 
		{
			// Entries whose type is neither "f" nor "d" match no branch and are not carried into
			// the result.
			if("f".equals(vo.getType()))
			{
				if(vo.getIsChecked()){
					vo.setIsChecked(false);
					bookSubList.add(0,vo);
				}else{
					newBooks.add(vo);
				}
			}
			if("d".equals(vo.getType()))
			{
				// The target folder keeps its place in the result; its own children are not
				// scanned for checked books.
				if(vo.getId().equals(bookTag.getId())){
					newBooks.add(vo);
					tagIndex = newBooks.size()-1;
					addTop = false;
				}else{
					List<BookShelfVo> subList = vo.getSubList();
					List<BookShelfVo> newSubList = new ArrayList<BookShelfVo>();
					if(subList == null)
					{
						// A folder with a null subList is skipped here and so does not appear in
						// the result.
						continue;
					}
					for (BookShelfVo bookTitle : subList) {
						if(bookTitle.getIsChecked())
						{
							bookTitle.setIsChecked(false);
							bookSubList.add(0,bookTitle);
						}else{
							newSubList.add(bookTitle);
						}
					}
					if (newSubList.size() > 0) {//如果在目录有
						vo.setSubList(newSubList);
						newBooks.add(vo);
					}
				}
			}
		}
		bookTag.setSubList(bookSubList);
		// If the target folder was not already on the shelf it goes first; otherwise bookTag
		// replaces the folder's entry at the index recorded during the scan.
		if(addTop){
			newBooks.add(0, bookTag);
		}else{
			newBooks.set(tagIndex, bookTag);
		}
		return newBooks;
	}
}
