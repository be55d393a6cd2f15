/*
 * Declares an empty final class with no fields or methods.
 */
package com.britenia.zanplayer.main;

public final class PlaceholderMarkerA {
}
