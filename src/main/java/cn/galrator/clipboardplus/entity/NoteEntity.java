package cn.galrator.clipboardplus.entity;

import org.litepal.crud.DataSupport;

/**
 * 剪贴板记录: one copied text, stored by LitePal in table "noteentity" (columns content,
 * iscollection 0/1, time in milliseconds).
 */
public class NoteEntity extends DataSupport {

    private String content;
    private boolean isCollection;   // 收藏
    private long time;

    /**
     * Used by LitePal when loading rows.
     */
    public NoteEntity() {
    }

    public NoteEntity(String content, boolean isCollection, long time) {
        this.content = content;
        this.isCollection = isCollection;
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setCollection(boolean isCollection) {
        this.isCollection = isCollection;
    }
}
