/*
 * Gathers paged file-search results for one device into one shared list. A call with nStart at or
 * below 0 clears the list and records the device id; later calls append. Each entry is copied into
 * a new FileItem, but the time objects and handle arrays stay shared. GetSearchResult returns a
 * fresh SearchResult so callers can iterate without holding the lock.
 */
package com.example.valtalia.entity;

//回放的类
public class ReplayFileList {
    public static ReplayFileList m_fileList = new ReplayFileList();
    SearchResult m_searchResult;

    public ReplayFileList(){
        m_searchResult = new SearchResult();
    }

    public static ReplayFileList Instant() {
        return m_fileList;
    }

    public int SetSearchResult(String strDeviceID, short nStart, short nCount, FileItem[] fileItems ) {
        synchronized(this){
            // For example, start 0 with 20 items and then start 20 with 20 items give 40 entries.
            // A first call with start 20 appends to the old list and keeps the old device id.
            if(nStart <= 0) {
                m_searchResult.fileItem.clear();
                m_searchResult.strDeviceID = strDeviceID;
            }
            // Only the first nCount array entries are read, so nCount must not exceed
            // fileItems.length; a count of 0 or less adds nothing.
            for(int i = 0; i<  nCount; i++) {
                FileItem item = new FileItem() ;
                item.fileBeginTime = fileItems[i].fileBeginTime;
                item.fileEndTime = fileItems[i].fileEndTime;
                item.nFileSize = fileItems[i].nFileSize;
                item.strFileName = fileItems[i].strFileName;
                item.fileHandler = fileItems[i].fileHandler;
                m_searchResult.fileItem.add(item);
            }

        }
        // Returns 0 on every path.
        return 0;
    }

    public String GetSelectDevice() {
        synchronized(this){
            // Null until a call with nStart at or below 0 has stored an id.
            if(m_searchResult.strDeviceID == null) {
                return null;
            }
            return new String(m_searchResult.strDeviceID);
        }
    }

    public SearchResult GetSearchResult() {
        SearchResult ret = new SearchResult();
        synchronized(this){
            ret.strDeviceID = m_searchResult.strDeviceID;
            // The list is copied under the lock, so a page appended during the copy is either
            // fully in or fully out.
            for(int i = 0; i < m_searchResult.fileItem.size(); i++) {
                FileItem item = m_searchResult.fileItem.get(i);
                FileItem itemRet = new FileItem();
                itemRet.fileBeginTime = item.fileBeginTime;
                itemRet.fileEndTime = item.fileEndTime;
                itemRet.nFileSize = item.nFileSize;
                itemRet.strFileName = item.strFileName;
                itemRet.fileHandler = item.fileHandler;
                ret.fileItem.add(itemRet);
            }
        }
        return ret;
    }
}
