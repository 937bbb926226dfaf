/*
 * Ant task that bumps one part of a version kept in a properties file, then lets the user confirm
 * or replace the proposed version. It builds a Version from the file, increments the part named by
 * the update attribute and shows the result as the default in an input prompt. Empty input keeps
 * the proposal, and other input is parsed as a dotted version. A valid result is rendered into the
 * named project property and written back to the file; invalid input goes into the property as
 * typed and the file is left as it was.
 */
package obritix.javautils.ant.taskdefs;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.input.InputHandler;
import org.apache.tools.ant.input.InputRequest;

public class Promote extends Task {
	private String update;
	private String versionfile;
	private String addproperty;
	private boolean showreleaseversion = false;
	/**
	 * Built anew on each execute, so it holds the incremented numbers and then any the user typed.
	 */
	private Version version;
	
	public void setAddproperty(String addproperty) {
		this.addproperty = addproperty;
	}
	
	public final void setVersionfile(String versionFile) {
		versionfile = versionFile;
	}

	public final void setShowreleaseversion(boolean showreleaseversion){
		this.showreleaseversion = showreleaseversion;
	}

	public final void setUpdate(String update){
		this.update = update;
	}

	/**
	 * All three attributes are required; showreleaseversion alone has a default (false).
	 */
	private void verifyInput() {
		String msgp = "Atributo {0} \u00e9 obrigat\u00f3rio";
		if (versionfile==null)
			throw new BuildException(MessageFormat.format(msgp, "versionfile"));
		if (update==null)
			throw new BuildException(MessageFormat.format(msgp, "update"));
		if (addproperty==null)
			throw new BuildException(MessageFormat.format(msgp,"addproperty"));
	}

	@Override
	public void execute() throws BuildException {
		verifyInput();
		// Reads and validates the file; a missing file, missing key or non-numeric number ends the
		// build here.
		version = new Version(versionfile);
		
		String newVersion;
		// The update value must exactly match one of three keys; for a file at 2.3.4,
		// "minor-version" proposes "2.4".
		if (update.equals("major-version")) {
			newVersion = version.incMajorVersion();
		}
		else if (update.equals("minor-version")) {
			newVersion = version.incMinorVersion();
		}
		else if (update.equals("release-version")) {
			newVersion = version.incReleaseVersion();
		}
		else {
			throw new BuildException("Atributo update inv\u00e1lido.");
		}
		
		// Get user input
		InputHandler handler = getProject().getInputHandler();
		InputRequest request = new InputRequest("Digite a nova vers\u00e3o ["+newVersion+"]");
		handler.handleInput(request);
		
		// Check user input
		boolean valid = true;
		// Typing "3.1" replaces the numbers and sets release to -1, which removes the release
		// segment from the formatted output.
		if (!request.getInput().equals(""))
			valid = version.parse(request.getInput());
		if (valid) {
			getProject().setProperty(addproperty, version.getFormattedVersion(showreleaseversion));
			version.updateProperties(); // Save new promote version to versionfile
		}
		else
			getProject().setProperty(addproperty, request.getInput());	
	}
}
