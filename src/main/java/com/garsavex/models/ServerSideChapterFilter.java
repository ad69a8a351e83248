package com.garsavex.models;

import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.ServerSideChapterFilterDao;

/**
 * A chapter row read through ServerSideChapterFilterDao's raw query.
 */
@DatabaseTable(daoClass = ServerSideChapterFilterDao.class)
public class ServerSideChapterFilter extends ServerSideChapter {

    private static final long serialVersionUID = 1960417163094453128L;
}
