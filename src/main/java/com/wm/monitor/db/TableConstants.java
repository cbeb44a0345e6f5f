/*
 * Names the WMPROCESSIMAGE table and four of its columns as shared objects for building a Query.
 * As interface fields they are implicitly static and final.
 */
package com.wm.monitor.db;

import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.Table;

public interface TableConstants
{
    Table TBL_PROCIMG = new Table("WMPROCESSIMAGE");
    Column PROCIMG_COL_IMG = new Column(TBL_PROCIMG, "PROCESSIMAGE");
    Column PROCIMG_COL_PROCKEY = new Column(TBL_PROCIMG, "PROCESSKEY");
    Column PROCIMG_COL_STEPID = new Column(TBL_PROCIMG, "STEPID");
    Column PROCIMG_COL_TYPE = new Column(TBL_PROCIMG, "TYPE");
}
