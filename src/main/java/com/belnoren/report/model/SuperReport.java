/*
 * Holds the database settings and report file locations shared by report definitions, and opens
 * the JDBC connection that report queries and fills run on. setupConnection picks its source from
 * these fields: a non-blank jndi name is looked up as a DataSource, otherwise the driver class is
 * loaded and url, user and password go to DriverManager. A non-empty validationQuery is then
 * executed on the new connection. The caller receives the open Connection and must close it, as
 * Report.getParameters and ReportService do in finally blocks.
 */
package com.belnoren.report.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SuperReport {

	private static final Logger log = Logger.getLogger(SuperReport.class);	

	/** Where to look for Images **/
	public final static String IMAGE_DIRECTORY_PARAM = "IMAGE_DIR";
	
	/** Where to look for Sub Reports**/
	public final static String SUBREPORT_DIR_PARAM = "SUBREPORT_DIR";
	
	/**
	 * Key for the fill parameter that ReportService sets to false for PDF output and true for
	 * every other output type.
	 */
	public final static String IGNORE_PAGINATION ="IS_IGNORE_PAGINATION";

	
	
	// Database information
	protected String driver = "";

	protected String url = "";

	protected String user = "";

	protected String password = "";
	
	/**
	 * When not blank this takes precedence, and driver, url, user and password are not used for
	 * connecting.
	 */
	protected String jndi = "";

	//report information
	protected String reportDirectory = "";
	
	/**
	 * Passed as IMAGE_DIR for every output type except PDF, which uses reportPDFImgDirectory
	 * instead.
	 */
	protected String reportImgDirectory = "";
	
	protected String reportPDFImgDirectory = "";
	
	protected String validationQuery ="";
	
	/**
	 * When true, an existing .jasper file is ignored and the report is compiled again from its
	 * .jrxml.
	 */
	protected boolean forceReportCompile;
	
	/**
	 * ReportService accepts an output type only if this list contains it with exactly the same
	 * case.
	 */
	protected List<String> reportOutputTypes; 

	
	public Connection setupConnection() throws Exception {
		log.debug("Attempting Connection to Database");
		log.debug(MessageFormat.format("Using Driver: [{0}]", this.driver));
		log.debug(MessageFormat.format("URL : [{0}]", this.url));
		log.debug(MessageFormat.format("User : [{0}]", this.user));
		log.debug(MessageFormat.format("Password [**********]", this.password));
		log.debug(MessageFormat.format("JNDI : [{0}]", this.jndi));
		log.debug(MessageFormat.format("Validation Query : [{0}]", this.validationQuery));
		Connection con = null;
		try {
			// isNotBlank treats null, empty and whitespace-only names as unset, so such a value
			// takes the DriverManager branch.
			if (StringUtils.isNotBlank(jndi)) {
				Context initialContext = new InitialContext();
				DataSource datasource = (DataSource) initialContext.lookup(jndi);
				if (datasource != null) {
					con = datasource.getConnection();
				} else {
					// con stays null here; with no validation query configured, the method then
					// returns null.
					log.error("Failed to lookup datasource.");
				}
			} else {
				// A missing driver class raises ClassNotFoundException, which the last catch logs
				// and rethrows.
				Class.forName(driver);
				con = DriverManager.getConnection(url, user, password);
			}
			// A failing validation query throws SQLException here, so it surfaces as a connection
			// failure.
			if(this.validationQuery != null && !this.validationQuery.isEmpty()){
				PreparedStatement ps = con.prepareStatement(validationQuery);
				ResultSet rs = ps.executeQuery();
				log.debug(MessageFormat.format("Result Set: [{0}]",rs));
			}
		} catch (NamingException ex) {
			log.error("Cannot get connection: " + ex);
			throw(ex);
		} catch (SQLException ex) {
			log.error("Cannot get connection: " + ex);
			throw(ex);
		} catch (Exception e){
			log.error(e.getMessage());
			throw(e);
		}
		// The caller owns the connection from here and must close it.
		return con;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getReportDirectory() {
		return reportDirectory;
	}

	public void setReportDirectory(String reportDirectory) {
		this.reportDirectory = reportDirectory;
	}

	public String getReportImgDirectory() {
		return reportImgDirectory;
	}

	public void setReportImgDirectory(String reportImgDirectory) {
		this.reportImgDirectory = reportImgDirectory;
	}

	public boolean isForceReportCompile() {
		return forceReportCompile;
	}

	public void setForceReportCompile(boolean forceReportCompile) {
		this.forceReportCompile = forceReportCompile;
	}

	public List<String> getReportOutputTypes() {
		return reportOutputTypes;
	}

	public void setReportOutputTypes(List<String> reportOutputTypes) {
		this.reportOutputTypes = reportOutputTypes;
	}

	public String getReportPDFImgDirectory() {
		return reportPDFImgDirectory;
	}

	public void setReportPDFImgDirectory(String reportPDFImgDirectory) {
		this.reportPDFImgDirectory = reportPDFImgDirectory;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public String getJndi() {
		return jndi;
	}

	public void setJndi(String jndi) {
		this.jndi = jndi;
	}
}
