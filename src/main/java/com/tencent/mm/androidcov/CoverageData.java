/*
 * Collects line-coverage hits in static maps from class name to line-number sets and writes them
 * as tab-separated text with comma-terminated line lists. Instrumented code calls
 * saveLineIncremental, which records each probe id once into newLineCov; a daemon thread started
 * at class load checks that map about every 100 ms and, holding its lock, appends it with the
 * revision to covFilePath and clears it. saveLine and saveLineInstant fill lineCov instead, the
 * latter also appending each new line to the file at once.
 */
package com.tencent.mm.androidcov;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CoverageData {

	/**
	 * Loops forever with a 100 ms pause; an interrupt is only printed, so the loop goes on.
	 */
	public class DumpCoverageThread extends Thread {

		@Override
		public void run() {
			while (true) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Holding newLineCov's lock through the dump stops saveLineIncremental from adding
				// lines between writing and clearing, which would lose them.
				synchronized (newLineCov) {
					if (newLineCov.size() > 0) {
						dumpData(covFilePath, revision, true);
					}
				}
			}
		}		
	}
	
	static Map<String, Set<Integer>> lineCov;

	// 增量代码覆盖率
	static Map<String, Set<Integer>> newLineCov;

	static long prevTime = System.currentTimeMillis();

	/**
	 * Indexed by probe id, so ids must lie in 0..499999; once a flag is set, later hits of that id
	 * return at once without taking the lock.
	 */
	static boolean[] lineFlag = new boolean[500000];

	static Integer newnum = 0;

	/**
	 * Taken from the first saveLineIncremental call; revisions passed later are ignored.
	 */
	static String revision = null;
	
	// coverage file save path
	static String covFilePath = "/sdcard/cov.txt";
	
	static {
		lineCov = new HashMap<String, Set<Integer>>();
		newLineCov = new HashMap<String, Set<Integer>>();
		// The thread class is an inner class, so a throwaway CoverageData instance serves as its
		// enclosing object.
		DumpCoverageThread dumpCoverageThread = (new CoverageData()).new DumpCoverageThread();
		// Daemon, so this endless loop does not keep the process alive.
		dumpCoverageThread.setDaemon(true);
		dumpCoverageThread.start();
	}

	/**
	 * Appends one line "class<TAB>line" per call, reopening the file each time; a file that cannot
	 * be opened is ignored silently.
	 */
	public static void appendData(String className, int line) {
		String fileName = "/sdcard/cov.txt";
		PrintWriter pfout = null;

		try {
			pfout = new PrintWriter(new BufferedWriter(new FileWriter(fileName,
					true)));
			pfout.print(className + "\t");
			pfout.print(line);
			pfout.println();
			pfout.flush();
			pfout.close();

		} catch (FileNotFoundException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites fileName with all of lineCov, one line per class such as "A<TAB>3,7,"; numbers
	 * come in the set's iteration order, not sorted.
	 */
	public static void dumpData(String fileName) {
		PrintWriter pfout = null;
		try {
			pfout = new PrintWriter(fileName, "UTF-8");
			Iterator iter = lineCov.entrySet().iterator();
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
		}
	}

	public static void saveLine(String className, int line) {
		if (lineCov.containsKey(className)) {
			if (!lineCov.get(className).contains(line)) {
				lineCov.get(className).add(line);
			}
		} else {
			Set<Integer> set = new HashSet<Integer>();
			set.add(line);
			lineCov.put(className, set);
		}

	}

	// 将产生的新代码覆盖率写入内存，后台线程每隔100ms判断，如果有覆盖率，直接写到文件中，并清空数据
	public static void saveLineIncremental(int lineid, String className,
			int line, String rev) {
		if (!lineFlag[lineid]) {
			lineFlag[lineid] = true;
			if (CoverageData.revision == null) {
				CoverageData.revision = rev;
			}

			synchronized (newLineCov) {
				if (newLineCov.containsKey(className)) {
					if (!newLineCov.get(className).contains(line)) {
						newLineCov.get(className).add(line);
					}
				} else {
					Set<Integer> set = new HashSet<Integer>();
					set.add(line);
					newLineCov.put(className, set);
				}
			}
		}
	}

	/**
	 * Like saveLine, but a line new to lineCov is also appended to the file at once, so each
	 * class/line pair is written once per process.
	 */
	public static void saveLineInstant(String className, int line) {
		if (lineCov.containsKey(className)) {
			if (!lineCov.get(className).contains(line)) {
				lineCov.get(className).add(line);
				appendData(className, line);
			}
		} else {
			Set<Integer> set = new HashSet<Integer>();
			set.add(line);
			lineCov.put(className, set);
			appendData(className, line);
		}

	}

	public static void dumpData(String fileName, String revision, Boolean append) {

		PrintWriter pfout = null;
		try {

			pfout = new PrintWriter(
					new BufferedWriter(new FileWriter(fileName, append)));
			Iterator iter = newLineCov.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Set<Integer>> entry = (Map.Entry) iter.next();
				// Each line reads revision, tab, class, tab, then comma-terminated lines, e.g.
				// "0<TAB>com/a/B<TAB>12,15,".
				pfout.print(revision + "\t" + entry.getKey() + "\t");
				for (int num : entry.getValue()) {
					pfout.print(num + ",");
				}
				pfout.print("\n");
			}
			pfout.flush();
			pfout.close();
			// Clearing comes only after the write; if the FileWriter cannot open, the map is kept
			// and the next tick retries it.
			newLineCov.clear();
		} catch (FileNotFoundException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
