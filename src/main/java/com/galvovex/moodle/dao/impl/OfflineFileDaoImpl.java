/*
 * Tracks files offered for offline use, keyed by file_id, with local_path marking whether a local
 * copy exists. insertOrUpdate matches incoming files on file_id and overwrites the stored row.
 * queryAllUnDownloadFile and isHasDownload select rows whose local_path is null.
 */
package com.galvovex.moodle.dao.impl;

import com.galvovex.moodle.entities.OfflineFile;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.List;

public class OfflineFileDaoImpl extends BaseDaoImpl<OfflineFile, String, Integer> {
	private static OfflineFileDaoImpl instance = null;

	private OfflineFileDaoImpl() {
		super();
	}

	public static OfflineFileDaoImpl getInstance() {
		if (instance == null) {
			instance = new OfflineFileDaoImpl();
		}
		return instance;
	}

	@Override
	public void delete(String where, String column) {

		try {
			// Deletes only the first matching row.
			mDbUtils.delete(query(OfflineFile.class, where, column));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteAll() {
		try {
			mDbUtils.deleteAll(OfflineFile.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public OfflineFile queryById(int fileId) {

		OfflineFile file = null;
		try {
			file = mDbUtils.findFirst(Selector.from(OfflineFile.class).where(
					"file_id", "=", fileId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	@Override
	public List<OfflineFile> queryAll() {
		List<OfflineFile> fileList = null;
		try {
			fileList = mDbUtils.findAll(Selector.from(OfflineFile.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileList;
	}

	/**
	 * 判断文件在OfflineFile表中是否已经存在，存在则更新，不存在则插入
	 * 
	 * @param fileList
	 */
	public void insertOrUpdate(List<OfflineFile> fileList) {
		if (fileList != null && fileList.size() != 0) {
			for (OfflineFile file : fileList) {
				OfflineFile quereFile = null;
				try {
					// A failed lookup leaves quereFile null, so the file is inserted as a new row.
					quereFile = mDbUtils
							.findFirst(Selector.from(OfflineFile.class).where(
									"file_id", "=", file.fileId));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (quereFile != null) {
					// Copying the stored id makes update overwrite that row; for example, file_id
					// 40 stored under id 9 gives the incoming file id 9.
					file.id = quereFile.id;
					update(file);
				} else {
					insert(file);
				}
			}
		}
	}
	
	/**
	 * 获取没有下载到本地的文件列表
	 * @return
	 */
	public List<OfflineFile> queryAllUnDownloadFile() {

		List<OfflineFile> fileList = null;
		try {
			// Returns null, not an empty list, when the query fails.
			fileList = mDbUtils.findAll(Selector.from(OfflineFile.class).where("local_path", "=", null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileList;
	}
	
	/**
	 * 查询fileId对应的文件记录是否存在且local_path为空
	 * @param fileId
	 * @return
	 */
	public boolean isHasDownload(int fileId) {
		OfflineFile quereFile = null;
		try {
			quereFile = mDbUtils
					.findFirst(Selector.from(OfflineFile.class).where(
							"file_id", "=", fileId).and("local_path", "=", null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// False when the file is unknown, already has a local_path, or the query fails.
		if (quereFile != null) {
			return true;
		} else {
			return false;
		}
	}
}
