/*
 * One row of the search history table: an auto-assigned int id and the searched keyword, with the
 * keyword column indexed for lookup.
 */
package com.britenia.zanplayer.component.room.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "table_search_history", indices = {@Index(value = {"search_keywords"})})
public class SearchHistoryModel {
    // Stays 0 until set; an id of 0 tells the insert to let SQLite assign one, and reads fill it
    // in through setId.
    @PrimaryKey(autoGenerate = true)
    private int id;
    @ColumnInfo(name = "search_keywords")
    private String searchKeywords;

    public SearchHistoryModel(String searchKeywords) {
        this.searchKeywords = searchKeywords;
    }

    public int getId() {
        return this.id;
    }

    public String getSearchKeywords() {
        return this.searchKeywords;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSearchKeywords(String searchKeywords) {
        this.searchKeywords = searchKeywords;
    }
}
