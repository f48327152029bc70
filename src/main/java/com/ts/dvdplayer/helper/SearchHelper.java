/*
 * Filters a media list by a search query against each item's file name, compared in lower case.
 * Items are tested in list order against a series of rules, and each item is added at most once,
 * on the first rule it meets. An empty query returns an empty list.
 */
package com.ts.dvdplayer.helper;

import android.text.TextUtils;

import com.ts.dvdplayer.media.MediaWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchHelper {

	public static List<MediaWrapper> getSearchResults(String query, List<MediaWrapper> mediaList) {
		List<MediaWrapper> results = new ArrayList<>();
		query = query.toLowerCase(Locale.getDefault());
		if (TextUtils.isEmpty(query)) {
			return results;
		}
		String checkName;
		MediaWrapper media;
		int size= mediaList.size();
		int dotPos;
		for (int i = 0; i < size; i++) {
			media = mediaList.get(i);
			checkName = MediaRetriever.getPlayName(media);
			checkName = checkName.toLowerCase(Locale.getDefault());
			if (TextUtils.isEmpty(checkName)) {
				continue;
			}
			dotPos = checkName.lastIndexOf(".");
			// An exact match on the whole name, or on the name without its last extension, always
			// counts. For example, the query "a" matches "a.mp3".
			if (checkName.equalsIgnoreCase(query) || (dotPos != -1 && checkName.substring(0, dotPos).equalsIgnoreCase(query))) {
				results.add(media);
				continue;
			}
			// Queries of two or more characters match any name that starts with or contains them.
			// A one-character query matches only names of at most three characters, so "b" matches
			// "abc" but "o" does not match "song.mp3".
			if (query.length() >= 2 && checkName.startsWith(query)) {
				results.add(media);
				continue;
			}
			if (query.length() >= 4 && checkName.contains(query)) {
				results.add(media);
				continue;
			}
			if (checkName.length() <= 3 && checkName.contains(query)) {
				results.add(media);
				continue;
			}
			if (checkName.length() > 3 && checkName.contains(query) && query.length()>=2) {
				results.add(media);
				continue;
			}
		}
		return results;
	}

}
