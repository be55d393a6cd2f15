package com.britenia.zanplayer;

/** Marker for the app's entity holders. */
public interface IEntity {
}
