/*
 * Record for a downloaded course file, stored in offline_file and linked to its Course and Chapter
 * through foreign keys. The column-name constants feed the annotations below. A separate selected
 * flag sits on the same object beside the mapped columns.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 离线文件详细列表的Model.
 */


@Table(name = "offline_file")
public class OfflineFile {

    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static final String ID_FIELD_NAME = "_id";
    public static final String DOWNLOAD_PATH_FIELD_NAME = "download_path";
    public static final String FILE_NAME_FIELD_NAME = "file_name";
    public static final String FILE_LENGTH_FIELD_NAME = "file_length";
    public static final String CREATE_TIME_FIELD_NAME = "create_time";
    public static final String UPDATE_TIME_FIELD_NAME = "update_time";
    public static final String IS_DELETE = "is_delete";
    public static final String FILE_HASH_FIELD_NAME = "file_hash";
    public static final String LOCAL_PATH_FIELD_NAME = "local_path";
    public static final String FILE_ICON_FIELD_NAME = "type_icon";
    public static final String FILE_ID_FIELD_NAME = "file_id";

    @Id(column = ID_FIELD_NAME)
    public int id;// 主键
    @Column(column = DOWNLOAD_PATH_FIELD_NAME)
    public String downloadPath;// 下载地址
    @Column(column = CREATE_TIME_FIELD_NAME)
    public int createTime;// 创建时间
    @Column(column = UPDATE_TIME_FIELD_NAME)
    public int updateTime;// 更新时间
    @Column(column = IS_DELETE)
    public int isDelete;// 是否删除
    /**
     * Both foreign keys use literals: course_id must match Course's column, and chapter_id must
     * match Chapter.CHAPTER_ID_FIELD_NAME, not Chapter's _id key.
     */
    @Foreign(column = "course_id", foreign = "course_id")
    public Course course;// 所属课程
    @Foreign(column = "chapter_id", foreign = "chapter_id")
    public Chapter chapter;// 所属章节
    @Column(column = FILE_NAME_FIELD_NAME)
    public String fileName;// 所对应文件的名称
    /**
     * As an int it can hold lengths only up to 2147483647.
     */
    @Column(column = FILE_LENGTH_FIELD_NAME)
    public int fileLength;// 文件长度
    @Column(column = FILE_HASH_FIELD_NAME)
    public String fileHash;// 下载文件的哈希值
    @Column(column = LOCAL_PATH_FIELD_NAME)
    public String localPath;// 本地文件路径
    @Column(column = FILE_ICON_FIELD_NAME)
    public String typeIconUrl; // 文件类型图标
    @Column(column = FILE_ID_FIELD_NAME)
    public int fileId; // 文件id

}
