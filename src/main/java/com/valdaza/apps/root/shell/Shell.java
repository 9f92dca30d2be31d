package com.valdaza.apps.root.shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs commands in a shell and hands back what they printed and whether they succeeded.
 */
public class Shell {

	public static class CommandResult {

		public final String stdout;
		public final String stderr;
		public final int exitValue;

		public CommandResult(String stdout, String stderr, int exitValue) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.exitValue = exitValue;
		}

		public boolean success() {
			return exitValue == 0;
		}
	}

	public static class RootShell {

		/**
		 * Writes the command to a root shell (su) and waits for it to end. When su cannot be
		 * started, the result holds the error and fails.
		 */
		public static CommandResult execute(String cmd) {
			try {
				// Each call starts a new su process; nothing carries over between commands.
				Process process = new ProcessBuilder("su").start();
				OutputStream stdin = process.getOutputStream();
				stdin.write((cmd + "\n").getBytes());
				// Closing stdin ends the shell's input, so su exits after this one command and the
				// reads below reach end of stream.
				stdin.close();
				String stdout = read(process.getInputStream());
				String stderr = read(process.getErrorStream());
				return new CommandResult(stdout, stderr, process.waitFor());
			} catch (IOException e) {
				// An exit value of -1 makes success() false.
				return new CommandResult("", e.toString(), -1);
			} catch (InterruptedException e) {
				return new CommandResult("", e.toString(), -1);
			}
		}

		private static String read(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			// Trimmed, so the trailing newline of the output is dropped.
			return out.toString().trim();
		}
	}

}
