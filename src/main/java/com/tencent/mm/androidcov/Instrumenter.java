/*
 * Command-line tool that rewrites compiled classes in place so every line-number entry also calls
 * CoverageData.saveLineIncremental with a fresh id, the class name, the line and the revision.
 * main walks each argument: directories are recursed, archives are rewritten entry by entry into a
 * temp file that then replaces the original, and single class files are overwritten. Rewriting
 * runs ASM's ClassReader through CoverageClassWriter and CoverageMethodWriter into a ClassWriter.
 * The visitors share the static curClass and lineId, so ids grow across all files of one run, and
 * each probe is also logged into InstrumentPoint, whose map main writes to bin//linemap.txt at the
 * end.
 */
package com.tencent.mm.androidcov;

import com.tencent.mm.androidcov.util.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.sourceforge.cobertura.util.IOUtil;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * 在代码的LineNumber处插入代码，为每一行分配编号，覆盖到的行由CoverageData记录并dump到文件里
 */

public class Instrumenter {
	/**
	 * Routes by kind: archives and class files as FileHelper judges their names, directories
	 * recursed child by child, anything else skipped; ids follow the order list() returns.
	 */
	private void addInstrumentation(final File file) {
		if (file.isFile()) {
			if (FileHelper.isArchive(file.getName())) {
				addInstrumentationToArchive(file);
			} else if (FileHelper.isClass(file.getName())) {
				addInstrumentationToSingleClass(file);
			}
		} else if (file.isDirectory()) {
			final String[] list = file.list();

			for (int i = 0; i < list.length; ++i) {
				addInstrumentation(new File(file.getAbsolutePath(), list[i]));
			}
		}
	}

	/**
	 * Copies every entry into outputArchive, rewriting only names ending in .class; a class that
	 * fails to transform is copied with its original bytes, while any other failure on an entry
	 * ends the copy with an IOException.
	 */
	private void addInstrumentationToArchive(File archiveFile, ZipInputStream archive, ZipOutputStream outputArchive) throws IOException {
		ZipEntry archiveEntry = null;
 
		while ((archiveEntry = archive.getNextEntry()) != null) {
			try {
				// A fresh entry keeps name, comment, extra field and time but no sizes or CRC, so
				// ZipOutputStream computes them for the rewritten bytes.
				ZipEntry outputEntry = new ZipEntry(archiveEntry.getName());
				outputEntry.setComment(archiveEntry.getComment());
				outputEntry.setExtra(archiveEntry.getExtra());
				outputEntry.setTime(archiveEntry.getTime());
				outputArchive.putNextEntry(outputEntry);

				byte[] data = IOUtil.createByteArrayFromInputStream(archive);

				if (archiveEntry.getName().endsWith(".class")) {
					try {
						// Holds the entry path only until CoverageClassWriter.visit replaces it
						// with the class's internal name.
						curClass = archiveEntry.getName();
						logger.debug(TAG, "Putting instrumented entry: " + archiveEntry.getName());
						final ClassReader reader = new ClassReader(data);
						// COMPUTE_MAXS recomputes max stack and locals, which the probes change
						// since each pushes four values.
						final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
						reader.accept(new CoverageClassWriter(Opcodes.ASM4, writer), 0);
						data = writer.toByteArray();
						// Only entries that were rewritten get the current time; copied ones keep
						// the source time.
						outputEntry.setTime(System.currentTimeMillis());
					} catch (Throwable e) {
						logger.debug(TAG, "Problems instrumenting archive entry: " + archiveEntry.getName(), e);
					}
				}

				outputArchive.write(data);
				outputArchive.closeEntry();
				archive.closeEntry();
			} catch (Exception e) {
				logger.debug(TAG, "Problems with archive entry: " + archiveEntry.getName(), e);
				throw new IOException("Problems with archive entry: " + archiveEntry.getName(), e);
			} catch (Throwable e) {
				logger.debug(TAG, "Problems with archive entry: " + archiveEntry.getName(), e);
				throw new IOException("Problems with archive entry: " + archiveEntry.getName(), e);
			}

			outputArchive.flush();
		}
	}

	/**
	 * Writes the instrumented copy to a temp file and moves it over the original only if opening
	 * and copying succeeded; a failure before that logs and returns, leaving the original archive
	 * in place, and the finally block closes both streams first.
	 */
	private void addInstrumentationToArchive(final File file) {
		logger.debug(TAG, "Instrumenting archive " + file.getAbsolutePath());
		ZipInputStream archiveToInstrument = null;
		ZipOutputStream outputArchive = null;
		File instrumentedArchive = null;

		try {
			try {
				archiveToInstrument = new ZipInputStream(new FileInputStream(file));
			} catch (final FileNotFoundException e) {
				logger.debug(TAG, "Cannot open archive file: " + file.getAbsolutePath(), e);
				return;
			}

			try {
				instrumentedArchive = File.createTempFile("InstrumentedArchive", "jar");
				instrumentedArchive.deleteOnExit();
				outputArchive = new ZipOutputStream(new FileOutputStream(instrumentedArchive));
			} catch (IOException e) {
				logger.debug(TAG, "Cannot open file for instrumented archive: " + file.getAbsolutePath(), e);
				return;
			}

			try {
				addInstrumentationToArchive(file, archiveToInstrument, outputArchive);
			} catch (final Throwable e) {
				logger.debug(TAG, "Cannot instrument archive: " + file.getAbsolutePath(), e);
				return;
			}
		} finally {
			archiveToInstrument = (ZipInputStream) IOUtil.closeInputStream(archiveToInstrument);
			outputArchive = (ZipOutputStream) IOUtil.closeOutputStream(outputArchive);
		}

		try {
			logger.debug(TAG, "Moving " + instrumentedArchive.getAbsolutePath() + " to " + file.getAbsolutePath());
			IOUtil.moveFile(instrumentedArchive, file);
		} catch (IOException e) {
			logger.debug(TAG, "Cannot instrument archive: " + file.getAbsolutePath(), e);
			return;
		}

		instrumentedArchive.delete();
	}

	/**
	 * Shared with the visitors: set per file or entry and overwritten in visit, it is the class
	 * name baked into every probe.
	 */
	static String curClass = "";
	/**
	 * Read once from the system property revision, default "0", and embedded as a constant in
	 * every probe.
	 */
	static String revision = System.getProperty("revision", "0");
	/**
	 * Grows across all files of one run; the first probe gets id 1, and ids must stay below 500000
	 * to fit CoverageData.lineFlag.
	 */
	static int lineId = 0;
	/**
	 * Reads and transforms the whole class before opening the file for writing, so a transform
	 * failure leaves the file unchanged.
	 */
	private void addInstrumentationToSingleClass(final File file) {
		logger.debug(TAG, "Instrumenting class " + file.getAbsolutePath());
		curClass = file.getAbsolutePath();
		OutputStream output = null;
		InputStream input = null;
		final ClassWriter writer;
		try {
			input = new FileInputStream(file);
			final ClassReader reader = new ClassReader(input);
			writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			reader.accept(new CoverageClassWriter(Opcodes.ASM4, writer), 0);
		} catch (Throwable e) {
			try {
				logger.debug(TAG, "Unable to instrument file " + file.getAbsolutePath(), e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			return;
		}
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			final File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}

			// Bytes are taken before FileOutputStream opens, since opening truncates the original
			// class file.
			final byte[] data = writer.toByteArray();
			output = new FileOutputStream(file);
			output.write(data);
		} catch (Throwable e) {
			try {
				logger.debug(TAG, "Unable to instrument file " + file.getAbsolutePath(), e);
			} finally {
				try {
					output.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return;
		}
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Logger logger = new Logger();

	String TAG = "instrument";

	/**
	 * ASM calls visit before any visitMethod, so curClass holds the internal name, e.g. com/a/B,
	 * by the time probes are emitted; each method visitor from the ClassWriter is wrapped to add
	 * them.
	 */
	public static class CoverageClassWriter extends ClassVisitor {
		private int api;
		public CoverageClassWriter(int api, ClassWriter writer) {
			super(api, writer);
			this.api = api;
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			curClass = name;
			super.visit(version, access, name, signature, superName, interfaces);
		}

		@Override
		public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
			final MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
			return new CoverageMethodWriter(api, methodVisitor, name, access, desc);
		}
	}

	public static class CoverageMethodWriter extends MethodVisitor {
		private String methodName;
		private boolean hascursor;
		private int access;
		private String desc;
		private int maxArgIndex;
		public CoverageMethodWriter(int api, final MethodVisitor methodVisitor, final String name, int access, final String desc) {
			super(api, methodVisitor);
			this.methodName = name;
			this.hascursor = false;
			this.access = access;
			this.desc = desc;
			this.maxArgIndex = Type.getArgumentTypes(this.desc).length - 1;
			if ((access | Opcodes.ACC_STATIC) != 0)
				maxArgIndex++;
		}

		@Override
		public void visitLineNumber (final int line, final Label start) {
			super.visitLineNumber(line,start);

			// 插入对CoverageData.saveLineIncremental(lineId, curClass, line, revision)的调用
			int sss = ++lineId;
			mv.visitLdcInsn(sss);

			mv.visitLdcInsn(curClass);
			// SIPUSH carries a signed 16-bit operand, so the line must be within -32768..32767.
			mv.visitIntInsn(Opcodes.SIPUSH, line);
			mv.visitLdcInsn(revision);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/tencent/mm/androidcov/CoverageData", "saveLineIncremental", "(ILjava/lang/String;ILjava/lang/String;)V");

			// Also records the probe at instrumentation time, which is what main later writes to
			// the line map.
			InstrumentPoint.saveLine(curClass, line);
		}
	}

	/**
	 * 入口参数是需要插桩的文件或文件夹
	 */
	public static void main(final String[] args) throws IOException {
		System.out.println("revision:" + revision );
		final Instrumenter instrumenter = new Instrumenter();
		// Each argument is instrumented in turn, sharing lineId so ids stay distinct across
		// arguments.
		for (String arg : args) {
			instrumenter.addInstrumentation(new File(arg));
		}
		
		System.out.println("start dump linemap");
		if (args.length > 0)
		{
			System.out.println(args[0]);
		}
		// Written only after all arguments, relative to the working directory, listing every
		// probed line of every class.
		InstrumentPoint.dumpData("bin//linemap.txt");
	}
}
