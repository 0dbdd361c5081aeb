/*
 * Checks that TarExtractor.extractTarGz unpacks a gzip tar built in memory with jtar into a target
 * folder, here an archive whose first entry names the target folder itself.
 */
package net.norvetro.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

public class TarExtractorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An archive packed from inside its folder (tar -C dir .) starts with the entry ./ for the target itself */
	@Test
	public void extractsArchiveWithRootEntry() throws Exception {
		File source = folder.newFolder("source");
		File page = new File(source, "index.html");
		Files.write(page.toPath(), "<p>banner</p>".getBytes(StandardCharsets.UTF_8));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(bytes));
		// The folder entry goes first and the file follows under the same ./ prefix.
		tar.putNextEntry(new TarEntry(source, "./"));
		tar.putNextEntry(new TarEntry(page, "./index.html"));
		tar.write(Files.readAllBytes(page.toPath()));
		// close writes the archive end and closes the gzip stream beneath it, so the bytes are
		// complete only after this.
		tar.close();

		File target = folder.newFolder("content");
		// The file must come out at the top of the target with the ./ prefix dropped.
		TarExtractor.extractTarGz(new ByteArrayInputStream(bytes.toByteArray()), target);
		assertEquals("<p>banner</p>",
				new String(Files.readAllBytes(new File(target, "index.html").toPath()), StandardCharsets.UTF_8));
	}
}
