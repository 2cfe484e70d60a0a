/*
 * Tests how FileList collects search replies for the selected device, and that both FileItem
 * classes clone their fields. The item helper builds an entry from 10:00:00 to 10:01:30 on one
 * day.
 */
package com.example.valtalia.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileListTest {

    private static FileList.FileItem item(String name) {
        FileList.FileItem item = new FileList.FileItem();
        item.strFileName = name;
        item.fileBeginTime = new FileList.FileTime(new int[]{2024, 5, 1, 10, 0, 0, 0});
        item.fileEndTime = new FileList.FileTime(new int[]{2024, 5, 1, 10, 1, 30, 0});
        return item;
    }

    @Test
    public void aReplyStartsOrExtendsTheResultSet() {
        FileList list = new FileList();
        // After a first reply of a and x, a reply for the same device with 1 as its second short
        // leaves two items with b at position 1, so x is not kept.
        list.SetSearchResult("cam1", (short) 0, (short) 1, new FileList.FileItem[]{item("a"), item("x")});
        list.SetSearchResult("cam1", (short) 1, (short) 1, new FileList.FileItem[]{item("b")});
        FileList.SearchResult result = list.GetSearchResult();
        assertEquals("cam1", result.strDeviceID);
        assertEquals(2, result.fileItem.size());
        assertEquals("b", result.fileItem.get(1).strFileName);
        // 90_000 is the 1 min 30 s between the helper's begin and end times, counted in
        // milliseconds.
        assertEquals(90_000, result.fileItem.get(0).getDuration());

        // A reply for another device starts a new set: only c remains, and cam2 becomes the
        // selected device.
        list.SetSearchResult("cam2", (short) 0, (short) 1, new FileList.FileItem[]{item("c")});
        assertEquals(1, list.GetSearchResult().fileItem.size());
        assertEquals("cam2", list.GetSelectDevice());
    }

    @Test
    public void fileItemsCanBeCopied() throws Exception {
        // clone returns Object, so each copy is cast back to its own FileItem class before the
        // name is read.
        assertEquals("a", ((FileList.FileItem) item("a").clone()).strFileName);
        com.example.valtalia.entity.FileItem entity = new com.example.valtalia.entity.FileItem();
        entity.strFileName = "b";
        assertEquals("b", ((com.example.valtalia.entity.FileItem) entity.clone()).strFileName);
    }
}
