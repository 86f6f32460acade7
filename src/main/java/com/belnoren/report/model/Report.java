package com.belnoren.report.model;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.log4j.Logger;

/**
 * Report describes one report definition: its name, the directory holding its .jrxml and .jasper
 * files, its sub-reports and its parameters, with connection and directory settings inherited from
 * SuperReport.
 */
public class Report extends SuperReport{

	/**
	 * JNDI takes precedence whenever it is non-blank; whitespace-only counts as unset, so driver,
	 * url, user and password are then used.
	 */
	private static final Logger log = Logger.getLogger(Report.class);	
	
	private String reportName;
	private String reportLabel;
	private String reportDescription;
	private List<Report> subReports;
	private List<ReportParameter> parameters;
	
	/**
	 * Compiles the sub-reports of this report (and their own sub-reports)
	 * to .jasper files
	 * @throws JRException
	 */
	public void compileSubReports() throws JRException{
		if(this.subReports != null){
			log.debug(MessageFormat.format("Compiling Sub-Reports, Found [{0}] sub-reports", this.subReports.size()));
			for(Report sub: this.subReports){
				log.debug(MessageFormat.format("Attempting to Compile SubReport: [{0}] at [{1}]", sub.getReportName(), sub.getReportDirectory() + sub.getReportName() +".jrxml"));
				//Check to see if sub report has its own sub reports
				sub.compileSubReports();
				// Nested sub-reports have already been compiled by the recursive call above. An
				// existing .jasper is reused unless this sub-report's own forceReportCompile is
				// set; file age is not compared with the .jrxml.
				if(this.isReportCompiled(sub)){
					//Check to see if it is forced compiled
					if(!sub.isForceReportCompile()){
						continue;
					}
				}
				log.debug(MessageFormat.format("SubReport not compiled, compiling subreport [{0}{1}.jrxml]", sub.getReportDirectory(), sub.getReportName()));
				// Paths are plain concatenation, so the directory must end with a separator:
				// "/reports/" + "sales" + ".jrxml" gives "/reports/sales.jrxml". The .jasper is
				// written beside it, where isReportCompiled looks.
				JasperCompileManager.compileReportToFile(sub.getReportDirectory() + sub.getReportName() + ".jrxml");
			}
		}else{
			log.debug(MessageFormat.format("No SubReports for Report: [{0}]", this.reportName));
		}
	}
	
	/**
	 * Checks to see if specified report has already been compiled
	 * @param sub
	 * @return
	 */
	public boolean isReportCompiled(Report sub){
		// Only the existence of the sub-report's .jasper file in its own directory is checked.
		File reportFile = new File(sub.getReportDirectory()+sub.getReportName()+".jasper");
		if(!reportFile.exists()){
			return false;
		}
		return true;
	}
	
	/**
	 * Checks to see if main report has already been compiled
	 * @return
	 */
	public boolean isReportCompiled(){
		File reportFile = new File(this.getReportDirectory()+this.getReportName()+".jasper");
		if(!reportFile.exists()){
			return false;
		}
		return true;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportLabel() {
		return reportLabel;
	}

	public void setReportLabel(String reportLabel) {
		this.reportLabel = reportLabel;
	}

	public String getReportDescription() {
		return reportDescription;
	}

	public void setReportDescription(String reportDescription) {
		this.reportDescription = reportDescription;
	}
	
	@Override
	public String getReportDirectory() {
		return reportDirectory;
	}

	@Override
	public void setReportDirectory(String reportDirectory) {
		this.reportDirectory = reportDirectory;
	}

	public List<Report> getSubReports() {
		return subReports;
	}

	public void setSubReports(List<Report> subReports) {
		this.subReports = subReports;
	}

	/**
	 * Returns the report parameters, loading the list of values of
	 * dropdown parameters from their queries when needed
	 * @return
	 */
	public List<ReportParameter> getParameters() throws Exception{
		// A connection is opened on every call, even when no dropdown needs loading, and is closed
		// in the finally block.
		Connection c = this.setupConnection();
		try{
			for(ReportParameter rp: parameters){
				LinkedHashMap<String,String> values = new LinkedHashMap<String,String>();
				if(rp.getInputType().equalsIgnoreCase("DROPDOWN") && rp.getQueryLoV()!=null){
					//check to see if we have previously run this query
					if(rp.getListOfValues() == null || rp.getListOfValues().isEmpty() ||
							rp.isForceRefresh()){
						// The LoV query must return columns named RESULT and LABEL. RESULT becomes
						// the map key and LABEL its value, in row order; a repeated RESULT keeps
						// its first position but takes the last label.
						try{
							Statement st = c.createStatement();
							ResultSet rs = st.executeQuery(rp.getQueryLoV());
							
							while(rs.next()){
								values.put(rs.getString("RESULT"), rs.getString("LABEL"));
							}
							// The list is replaced only after every row is read, so a failing
							// query leaves the earlier list in place.
							rp.setListOfValues(values);
						}catch(Exception e){
							log.error(e.getMessage());
							throw(e);
						}
					}
				}
			}
		}finally{
			if(c != null){
				c.close();
			}
		}
		return parameters;
	}

	public void setParameters(List<ReportParameter> parameters) {
		this.parameters = parameters;
	}
}
