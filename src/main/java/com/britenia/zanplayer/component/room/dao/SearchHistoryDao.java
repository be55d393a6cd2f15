/*
 * Declares the reads and writes on the search history table; Room supplies the implementation.
 */
package com.britenia.zanplayer.component.room.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public interface SearchHistoryDao {

    @Query("SELECT * FROM table_search_history WHERE search_keywords = :keywords")
    List<SearchHistoryModel> findByKeywords(String keywords);

    /**
     * New rows receive a higher id than existing ones, so id DESC lists the ten latest insertions
     * first, and the Flowable emits again after each change to the table.
     */
    @Query("SELECT * FROM table_search_history ORDER BY id DESC limit 10")
    Flowable<List<SearchHistoryModel>> loadRecentHistories();

    /**
     * REPLACE means inserting a model whose id already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(SearchHistoryModel historyModel);

    @Delete
    int delete(SearchHistoryModel historyModel);

    @Delete
    int deleteList(List<SearchHistoryModel> historyModels);

    /**
     * Deletes every row, also those older than the ten that loadRecentHistories returns.
     */
    @Query("DELETE FROM table_search_history")
    int deleteAll();

}
