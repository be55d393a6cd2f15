/*
 * Keeps, at instrumentation time, a static map from class name to the source lines that received a
 * probe. Instrumenter calls saveLine once per probe and dumpData once after all inputs, which
 * replaces the file with UTF-8 lines such as "com/a/B<TAB>3,7,".
 */
package com.tencent.mm.androidcov;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InstrumentPoint {

	static Map<String, Set<Integer>> lineMap;

	static {
		lineMap = new HashMap<String, Set<Integer>>();
	}

	/**
	 * A file that cannot be opened is skipped silently with nothing written; numbers within a
	 * class follow the set's order, not line order.
	 */
	public static void dumpData(String fileName) {
		PrintWriter pfout = null;
		try {
			pfout = new PrintWriter(fileName, "UTF-8");

			Iterator iter = lineMap.entrySet().iterator();
			while (iter.hasNext()) {

				Map.Entry<String, Set<Integer>> entry = (Map.Entry) iter.next();

				pfout.print(entry.getKey() + "\t");

				for (int num : entry.getValue()) {
					pfout.print(num + ",");
				}
				pfout.println();
			}

			pfout.flush();
			pfout.close();

		} catch (FileNotFoundException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveLine(String className, int line) {

		if (lineMap.containsKey(className)) {
			if (!lineMap.get(className).contains(line)) {
				lineMap.get(className).add(line);
			}
		} else {
			Set<Integer> set = new HashSet<Integer>();
			set.add(line);
			lineMap.put(className, set);
		}
	}
}
