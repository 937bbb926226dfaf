/*
 * Checks the promote task end to end: each test writes a 2.5.3 version file into a temporary
 * folder, runs the task through a real Ant project with a scripted input handler, and then checks
 * the property it sets, the prompt it showed and the file it saved. The helper promote sets
 * attributes the way a build file would, so string-to-type conversion happens as it does in Ant.
 * Every call uses "v" as addproperty, which is why results are read back from that property.
 */
package obritix.javautils.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.IntrospectionHelper;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the promote task in a real Ant project, on a copy of a version file holding 2.5.3.
 */
public class PromoteTest {
	/**
	 * Written as ISO-8859-1 bytes, the encoding Properties.load reads, so the byte comparison in
	 * the unparsed-answer test matches exactly.
	 */
	private static final String VERSION_FILE = "major-version=2\nminor-version=5\nrelease-version=3\n"
			+ "version-date=2020-01-02\nrelease-date=2020-03-04\ndate-format=yyyy-MM-dd\n"
			+ "format=<MAJORVERSION>.<MINORVERSION>.<RELEASEVERSION> <VERSIONDATE>\nseparator=.\n";
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File versionFile;
	private Project project;
	/**
	 * Holds the last prompt the handler received; JUnit makes a new instance per test, so it
	 * starts null in every test.
	 */
	private String prompt;

	@Before
	public void setUp() throws IOException {
		versionFile = folder.newFile("version.properties");
		write(VERSION_FILE);
		project = new Project();
		project.init();
		project.addTaskDefinition("promote", Promote.class);
	}

	private void write(String text) throws IOException {
		Files.write(versionFile.toPath(), text.getBytes("ISO-8859-1"));
	}

	/** Runs the task as a build file does, answering the prompt with answer; a null value leaves the attribute out. */
	private String promote(String update, String answer, String showreleaseversion, String addproperty) {
		// The handler is replaced on each call so that it answers with that call's answer and
		// records the prompt text.
		project.setInputHandler(request -> {
			prompt = request.getPrompt();
			request.setInput(answer);
		});
		Task task = project.createTask("promote");
		// The helper converts each string to its setter's type, so "true" and "false" reach
		// showreleaseversion as they would from XML.
		IntrospectionHelper helper = IntrospectionHelper.getHelper(project, Promote.class);
		String[][] attributes = { { "versionfile", versionFile.getPath() }, { "update", update },
				{ "addproperty", addproperty }, { "showreleaseversion", showreleaseversion } };
		for (String[] attribute : attributes)
			if (attribute[1] != null)
				helper.setAttribute(project, task, attribute[0], attribute[1]);
		task.perform();
		return project.getProperty("v");
	}

	private void assertSaved(String major, String minor, String release, String versionDate, String releaseDate)
			throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(versionFile)) {
			p.load(in);
		}
		assertEquals(major + "." + minor + "." + release + " " + versionDate + " " + releaseDate,
				p.getProperty("major-version") + "." + p.getProperty("minor-version") + "."
						+ p.getProperty("release-version") + " " + p.getProperty("version-date") + " "
						+ p.getProperty("release-date"));
		assertEquals("<MAJORVERSION>.<MINORVERSION>.<RELEASEVERSION> <VERSIONDATE>", p.getProperty("format"));
		assertEquals("yyyy-MM-dd", p.getProperty("date-format"));
		assertEquals(".", p.getProperty("separator"));
	}

	@Test
	public void majorBumpAcceptedWithEmptyAnswer() throws IOException {
		// A major bump resets minor and release to 0; the suggested default in the prompt, 3.0,
		// omits the release number even though showreleaseversion is true.
		assertEquals("3.0.0 " + TODAY, promote("major-version", "", "true", "v"));
		assertEquals("Digite a nova vers\u00e3o [3.0]", prompt);
		assertSaved("3", "0", "0", TODAY, TODAY);
	}

	@Test
	public void minorBumpHidesReleaseAndItsSeparator() throws IOException {
		// With showreleaseversion false, the output 2.6 drops both the release number and its
		// separator, while the file still stores release 0.
		assertEquals("2.6 " + TODAY, promote("minor-version", "", "false", "v"));
		assertEquals("Digite a nova vers\u00e3o [2.6]", prompt);
		assertSaved("2", "6", "0", TODAY, TODAY);
	}

	@Test
	public void releaseBumpKeepsVersionDate() throws IOException {
		// Only a release bump keeps version-date; release-date is set to today in every accepted
		// case.
		assertEquals("2.5.4 2020-01-02", promote("release-version", "", "true", "v"));
		assertEquals("Digite a nova vers\u00e3o [2.5.4]", prompt);
		assertSaved("2", "5", "4", "2020-01-02", TODAY);
	}

	@Test
	public void typedVersionReplacesNumbers() throws IOException {
		assertEquals("4.1.7 2020-01-02", promote("release-version", "4.1.7", "true", "v"));
		assertSaved("4", "1", "7", "2020-01-02", TODAY);
		// Restores 2.5.3 because the first promote saved 4.1.7.
		write(VERSION_FILE);
		assertEquals("4.1 2020-01-02", promote("release-version", "4.1", "true", "v"));
	}

	@Test
	public void unparsedAnswerIsKeptAsTypedAndFileNotWritten() throws IOException {
		// An answer that isn't numeric is echoed unchanged and the file stays byte-for-byte the
		// same.
		assertEquals("x.y", promote("minor-version", "x.y", "true", "v"));
		assertEquals(VERSION_FILE, new String(Files.readAllBytes(versionFile.toPath()), "ISO-8859-1"));
	}

	private BuildException failure(String update, String addproperty) {
		try {
			promote(update, "", "true", addproperty);
		}
		catch (BuildException e) {
			return e;
		}
		// Reached only if promote returned normally.
		throw new AssertionError("no BuildException");
	}

	@Test
	public void missingAttributeEndsTaskBeforePrompt() {
		assertEquals("Atributo update \u00e9 obrigat\u00f3rio", failure(null, "v").getMessage());
		assertEquals("Atributo addproperty \u00e9 obrigat\u00f3rio", failure("minor-version", null).getMessage());
		// Both failures happen before the input handler runs.
		assertNull(prompt);
	}

	@Test
	public void badUseAndBadFilesEndTheBuild() throws IOException {
		// Checks, in order, an unknown update value, a non-numeric minor-version and a file with
		// no separator key.
		assertEquals("Atributo update inv\u00e1lido.", failure("patch", "v").getMessage());
		write(VERSION_FILE.replace("minor-version=5", "minor-version=five"));
		assertEquals("Formato inv\u00e1lido", failure("major-version", "v").getMessage());
		write(VERSION_FILE.replace("separator=.\n", ""));
		assertTrue(failure("major-version", "v").getCause() instanceof NullPointerException);
		assertNull(prompt);
	}
}
