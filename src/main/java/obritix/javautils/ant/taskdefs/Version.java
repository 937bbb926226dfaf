/*
 * Holds a version record read from a properties file: two dates, major, minor and release numbers
 * kept as strings, and a format template, date pattern and separator. The constructor loads and
 * parses every key and then checks that the three numbers are integers. The increment methods
 * change the fields in place and return a short dotted string. parse overwrites the numbers from
 * user text, getFormattedVersion renders the template, and updateProperties writes the fields back
 * to the path given to the constructor. A release value of "-1" marks a version typed without a
 * release part.
 */
package obritix.javautils.ant.taskdefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

public class Version {
	private static final String VERSIONDATE_KEY = "version-date";
	private static final String RELEASEDATE_KEY	= "release-date";
	private static final String MAJORVERSION_KEY = "major-version";
	private static final String MINORVERSION_KEY = "minor-version";
	private static final String RELEASEVERSION_KEY = "release-version";
	private static final String FORMAT_KEY = "format";
	private static final String DATEFORMAT_KEY = "date-format";
	private static final String SEPARATOR_KEY = "separator";
	
	private Date versionDate;
	private Date releaseDate;
	private String majorVersion;
	private String minorVersion;
	private String releaseVersion;
	private String format;
	private String dateFormat;
	private String separator;
	
	private String filePath;
	/**
	 * Loaded once and stored again on save, so keys this class never writes, such as format and
	 * separator, are kept in the file.
	 */
	private Properties properties = new Properties();
	
	/**
	 * A missing key makes getProperty return null and trim throw; that exception, like parse
	 * errors, is wrapped in a BuildException.
	 */
	public Version(String versionPropertiesFile) throws BuildException{
		try {
			// Load version properties
			loadVersionProperties(versionPropertiesFile);
			
			// Parse values
			dateFormat = properties.getProperty(DATEFORMAT_KEY).trim();
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			versionDate = sdf.parse(properties.getProperty(VERSIONDATE_KEY).trim());
			releaseDate = sdf.parse(properties.getProperty(RELEASEDATE_KEY).trim());
			majorVersion = properties.getProperty(MAJORVERSION_KEY).trim();
			minorVersion = properties.getProperty(MINORVERSION_KEY).trim();
			releaseVersion = properties.getProperty(RELEASEVERSION_KEY).trim();
			format = properties.getProperty(FORMAT_KEY).trim();
			separator = properties.getProperty(SEPARATOR_KEY).trim();
		}
		catch (Exception e) {
			throw new BuildException(e);
		}
		
		if (!validate()) throw new BuildException("Formato inv\u00e1lido");
	}
	
	private void loadVersionProperties(String filePath) throws IOException {
		// Remembered so updateProperties rewrites the same file.
		this.filePath = filePath;
		try (InputStream is = new FileInputStream(new File(filePath))) {
			properties.load(is);
		}
	}
	
	public String getCurrentVersion() {
		return majorVersion+"."+minorVersion;
	}
	public String getCurrentRelease() {
		return majorVersion+"."+minorVersion+"."+releaseVersion;
	}
	
	/**
	 * Writes the dates with the file's own date pattern, so they parse again on the next load.
	 */
	public void updateProperties() throws BuildException {
		// Update info
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		properties.put(VERSIONDATE_KEY, sdf.format(versionDate));
		properties.put(RELEASEDATE_KEY, sdf.format(releaseDate));
		properties.put(MAJORVERSION_KEY, majorVersion);
		properties.put(MINORVERSION_KEY, minorVersion);
		properties.put(RELEASEVERSION_KEY, releaseVersion);
		
		// Save file
		try {
			OutputStream os = new FileOutputStream(new File(filePath));
			properties.store(os, "");
			os.close();
		}
		catch (IOException e) {
			throw new BuildException(e);
		}
	}
	
	/**
	 * Stamps both dates and resets minor and release; 2.3.4 becomes "3.0".
	 */
	public String incMajorVersion() {
		versionDate = new Date(); // current date
		releaseDate = new Date(); // current date
		majorVersion = Integer.toString(Integer.parseInt(majorVersion) + 1);
		minorVersion = "0";
		releaseVersion = "0";
		
		return getCurrentVersion();
	}
	
	/**
	 * Stamps both dates and resets release only; 2.3.4 becomes "2.4".
	 */
	public String incMinorVersion() {
		versionDate = new Date(); // current date
		releaseDate = new Date(); // current date
		minorVersion = Integer.toString(Integer.parseInt(minorVersion) + 1);
		releaseVersion = "0";
		return getCurrentVersion();
	}
	
	/**
	 * Stamps only the release date; 2.3.4 becomes "2.3.5".
	 */
	public String incReleaseVersion() {
		releaseDate = new Date(); // current date
		releaseVersion = Integer.toString(Integer.parseInt(releaseVersion) + 1);
		return getCurrentRelease();
	}
	
	/**
	 * Replaces placeholders in the template; with
	 * "<MAJORVERSION>.<MINORVERSION>.<RELEASEVERSION>", separator "." and showReleaseVersion
	 * false, ".<RELEASEVERSION>" is cut and the result is "2.4".
	 */
	private String format(boolean showReleaseVersion) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String v = format;
		v = v.replace("<VERSIONDATE>", sdf.format(versionDate));
		v = v.replace("<MAJORVERSION>", majorVersion);
		v = v.replace("<MINORVERSION>", minorVersion);
		// The -1 marker hides the release segment even when showReleaseVersion is true.
		if (releaseVersion.equals("-1") || !showReleaseVersion) { // need to remove from format
			v = v.replace(separator+"<RELEASEVERSION>", "");
			v = v.replace("<RELEASEVERSION>"+separator, "");
			v = v.replace(separator+"<RELEASEVERSION>"+separator, "");
		} else {
			v = v.replace("<RELEASEVERSION>", releaseVersion);
		}
		return v;
	}
	
	public String getFormattedVersion(boolean showReleaseVersion) {
		return format(showReleaseVersion);
	}
	
	/**
	 * Splits on a literal dot. Fewer than two parts makes parts[1] throw, which is caught and
	 * returns false. Exactly three parts sets the release, and any other count sets -1, which
	 * still passes validate.
	 */
	public boolean parse(String newVersion) {
		String[] parts = newVersion.split("\\.");
		boolean result;
		try {
			majorVersion = parts[0];
			minorVersion = parts[1];
			if (parts.length==3)
				releaseVersion = parts[2];
			else
				releaseVersion = "-1";
			result = validate();
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Only checks that each value parses as an int, so negative values, including the -1 marker,
	 * are accepted.
	 */
	private boolean validate() {
		boolean valid = true;
		try {
			Integer.parseInt(majorVersion);
			Integer.parseInt(minorVersion);
			Integer.parseInt(releaseVersion);
		}
		catch (NumberFormatException e) {
			valid = false;
		}
		return valid;
	}
}
