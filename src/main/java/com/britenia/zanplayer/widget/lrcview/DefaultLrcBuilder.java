package com.britenia.zanplayer.widget.lrcview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses LRC text. A line such as "[00:12.50][01:30.00]text" gives one row per leading time tag,
 * all with the same text. Lines without a leading time tag ([ti:...], plain text) are skipped.
 * Rows come back sorted by time; null input gives an empty list.
 */
public class DefaultLrcBuilder {

    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d+))?\\]");

    public List<LrcRow> parse(String rawLrc) {
        List<LrcRow> rows = new ArrayList<>();
        if (rawLrc == null) {
            return rows;
        }
        for (String line : rawLrc.split("\\r?\\n|\\r")) {
            line = line.trim();
            Matcher m = TIME_TAG.matcher(line);
            List<Long> times = new ArrayList<>();
            int end = 0;
            while (m.find() && m.start() == end) {
                long ms = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000;
                String frac = m.group(3);
                if (frac != null) {
                    frac = frac.length() > 3 ? frac.substring(0, 3) : frac;
                    ms += Long.parseLong(frac) * (frac.length() == 1 ? 100 : frac.length() == 2 ? 10 : 1);
                }
                times.add(ms);
                end = m.end();
            }
            String text = line.substring(end).trim();
            for (long t : times) {
                rows.add(new LrcRow(t, text));
            }
        }
        Collections.sort(rows, (a, b) -> Long.compare(a.time, b.time));
        return rows;
    }
}
