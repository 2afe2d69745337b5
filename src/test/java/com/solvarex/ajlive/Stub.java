package com.solvarex.ajlive;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The server stand-in of stubs/, started for a test on a free port of this machine, serving a
 * copy of the sample content that the test may change.
 */
class Stub implements AutoCloseable
{
	final Process process;
	final int port;
	final File content;

	Stub(File content) throws IOException
	{
		this.content = content;
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Port 0 lets each test take a free port instead of the fixed 8765.
		process = new ProcessBuilder(java, "stubs/Server.java", content.getPath(), "0").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		// The first line is the only sign the server serves, and it carries the port that was
		// taken.
		if (line == null || !line.startsWith("listening on port "))
			throw new IOException("the server stand-in did not start: " + line);
		port = Integer.parseInt(line.substring("listening on port ".length()));
	}

	/** Starts the stand-in on a fresh copy of stubs/content. */
	static Stub start() throws IOException
	{
		// Each test gets its own copy, so changes to the content never touch stubs/content.
		Path copy = Files.createTempDirectory("content");
		Path sample = Paths.get("stubs/content");
		try (Stream<Path> files = Files.walk(sample))
		{
			// Files.walk gives a folder before its entries, so every folder exists before its
			// files are copied.
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Path target = copy.resolve(sample.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(target);
				else
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return new Stub(copy.toFile());
	}

	String url()
	{
		return "http://localhost:" + port + "/";
	}

	/** A brand ini that points the app at this server, with the given extra lines. */
	String ini(String extra)
	{
		return "Server=" + url() + "\nVideoQualities=auto,high,standard,download\n" + extra;
	}

	@Override
	public void close()
	{
		process.destroy();
	}
}
