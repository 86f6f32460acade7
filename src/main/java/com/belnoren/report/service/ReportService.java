/*
 * Serves report requests over HTTP: looks up a Report in the ReportConfig by name, checks the
 * requested output type against the report's allowed list, compiles the report and its
 * sub-reports, builds a parameter map, opens a connection and fills the report with
 * JasperFillManager, then writes PDF or XHTML to the servlet response. Failures are rendered
 * through the separately configured errorReport as an HTML page carrying the exception message,
 * except that the first runReport answers an SQLException with HTTP 404. handleParams turns a
 * "(key,value)|(sort,field,desc)" string into a map suitable for the second runReport. Both
 * reportConfig and errorReport must be set before any report is run.
 */
package com.belnoren.report.service;

import com.belnoren.report.ReportConfig;
import com.belnoren.report.model.Report;
import com.belnoren.report.model.ReportParameter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRSortField;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignSortField;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXhtmlExporter;
import net.sf.jasperreports.engine.type.SortFieldTypeEnum;
import net.sf.jasperreports.engine.type.SortOrderEnum;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReportService {

	private final static Logger log = Logger.getLogger(ReportService.class);
	
	/**
	 * Matched case-insensitively in exportReport and prepareParameterMap, but the allowed-type
	 * check in runReport is an exact contains on the report's list.
	 */
	public static String PDF_REPORT_TYPE = "PDF";
	public static String HTML_REPORT_TYPE = "HTML";

	/** Report configuration */
	private ReportConfig reportConfig;

	/**
	 * Report used to render failures; it receives the exception text in its "Message" parameter
	 * and is always exported as HTML.
	 */
	private Report errorReport;

	/**
	 * Runs a report whose parameter map is built from the report's own
	 * report parameters
	 * @param reportName
	 * @param outputType
	 * @param response
	 * @throws Exception
	 */
	public void runReport(String reportName, String outputType, HttpServletResponse response) throws Exception {
		// This empty map is replaced by the result of prepareParameterMap before the fill.
		HashMap<String, Object> params = new HashMap<String, Object>();
		Report rep = reportConfig.getReport(reportName);
		log.debug("Got Report: " + rep.getReportName());
		Connection con = null;
		// Exact match: "pdf" is rejected when the list holds "PDF", even though exportReport would
		// accept either case.
		if (!rep.getReportOutputTypes().contains(outputType)) {
			log.error(MessageFormat.format("Report [{0}] does not support Output Type [{1}]", rep.getReportName(), outputType));
			// The error page is written and the method returns normally; no exception reaches the
			// caller.
			generateErrorReport(new RuntimeException(MessageFormat.format("Report [{0}] does not support Output Type [{1}]", rep.getReportName(), outputType)), response);
		} else {
			try {
				// Compiling before opening the connection means compile errors never leave a
				// connection to close.
				JasperReport jr = compileReport(rep);

				log.debug("Attempting to fill report.");
				//Prepare the parameter map
				params = this.prepareParameterMap(rep, outputType);
				con = rep.setupConnection();

				JasperPrint jasperPrint = JasperFillManager.fillReport(jr, params, con);
				log.debug("Report filled");

				log.debug("Exporting Results");

				exportReport(rep, jasperPrint, outputType, response);
			} catch (Exception e) {
				// SQLException from the LoV queries in getParameters, from setupConnection or from
				// the fill ends in a bare 404 with no error page; every other exception gets the
				// error report.
				if(e instanceof SQLException){
					log.error(e.getMessage());
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}else{
					log.error(e.getMessage());
					generateErrorReport(e, response);
				}
			}finally{
				// Runs on success and failure alike, so the connection opened at the fill step is
				// always released.
				if(con != null){
					con.close();
				}
			}
		}
	}
	/**
	 * Overloaded method that receives a prepared parameter map
	 * @param reportName
	 * @param params
	 * @param outputType
	 * @param response
	 * @throws Exception
	 */
	public void runReport(String reportName, Map params, String outputType, HttpServletResponse response) throws Exception {
		// The caller's map is used as is and also modified: IMAGE_DIR and SUBREPORT_DIR are put
		// into it, replacing any values the caller gave for those keys.
		Report rep = reportConfig.getReport(reportName);
		log.debug("Got Report: " + rep.getReportName());
		Connection con = null;
		if (!rep.getReportOutputTypes().contains(outputType)) {
			log.error(MessageFormat.format("Report [{0}] does not support Output Type [{1}]", rep.getReportName(), outputType));
			generateErrorReport(new RuntimeException(MessageFormat.format("Report [{0}] does not support Output Type [{1}]", rep.getReportName(), outputType)), response);
		} else {
			try {
				JasperReport jr = compileReport(rep);

				log.debug("Attempting to fill report.");

				// Unlike prepareParameterMap, this path adds no IS_IGNORE_PAGINATION or
				// validationQuery entry and ignores the values stored on the report's parameters.
				if (outputType.equalsIgnoreCase(PDF_REPORT_TYPE)) {
					log.debug(MessageFormat.format("Adding PDF Image Directory Parameter [{0}] to Parameter Map.", rep.getReportPDFImgDirectory()));
					params.put(Report.IMAGE_DIRECTORY_PARAM, rep.getReportPDFImgDirectory());
				} else {
					log.debug(MessageFormat.format("Adding Image Directory Parameter [{0}] to Parameter Map.", rep.getReportImgDirectory()));
					params.put(Report.IMAGE_DIRECTORY_PARAM, rep.getReportImgDirectory());
				}

				// SUBREPORT_DIR is taken from the first sub-report only, so every sub-report is
				// expected to live in that directory.
				if (rep.getSubReports() != null && rep.getSubReports().size() > 0) {
					log.debug(MessageFormat.format("Adding Sub-Report Directory Parameter [{0}] to Parameter Map.", rep.getSubReports().get(0).getReportDirectory()));
					params.put(Report.SUBREPORT_DIR_PARAM, rep.getSubReports().get(0).getReportDirectory());
				}
				
				con = rep.setupConnection();

				JasperPrint jasperPrint = JasperFillManager.fillReport(jr, params, con);
				log.debug("Report filled");

				log.debug("Exporting Results");

				exportReport(rep, jasperPrint, outputType, response);
			} catch (Exception e) {
				// Here SQLException is handled like any other exception and produces the error
				// page.
				log.error(e.getMessage());
				generateErrorReport(e, response);
			}finally{
				if(con != null){
					con.close();
				}
			}
		}
	}
	/**
	 * Prepare the report's parameter hash map
	 * @param rep
	 * @param outputType
	 * @return
	 * @throws Exception
	 */
	private HashMap<String, Object> prepareParameterMap(Report rep, String outputType) throws Exception{
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		// PDF keeps page breaks (false); any other type, such as HTML, is rendered as one
		// continuous page (true).
		if (outputType.equalsIgnoreCase(PDF_REPORT_TYPE)) {
			log.debug(MessageFormat.format("Adding PDF Image Directory Parameter [{0}] to Parameter Map.", rep.getReportPDFImgDirectory()));
			params.put(Report.IMAGE_DIRECTORY_PARAM, rep.getReportPDFImgDirectory());
			log.debug(MessageFormat.format("Adding Is_IGNORE_PAGINATION [{0}] to Parameter Map.", false));
			params.put(Report.IGNORE_PAGINATION, false);
		} else {
			log.debug(MessageFormat.format("Adding Image Directory Parameter [{0}] to Parameter Map.", rep.getReportImgDirectory()));
			params.put(Report.IMAGE_DIRECTORY_PARAM, rep.getReportImgDirectory());
			log.debug(MessageFormat.format("Adding IS_IGNORE_PAGINATION [{0}] to Parameter Map.", true));
			params.put(Report.IGNORE_PAGINATION, true);
			
		}
		params.put("validationQuery", rep.getValidationQuery());
		if (rep.getSubReports() != null && rep.getSubReports().size() > 0) {
			log.debug(MessageFormat.format("Adding Sub-Report Directory Parameter [{0}] to Parameter Map.", rep.getSubReports().get(0).getReportDirectory()));
			params.put(Report.SUBREPORT_DIR_PARAM, rep.getSubReports().get(0).getReportDirectory());
		}
		// take any incoming parameters and add them to our hash map
		for (ReportParameter rp : rep.getParameters()){
			// Parameters whose value is empty are left out of the map entirely.
			if(!rp.getValue().isEmpty()){
				if (StringUtils.equalsIgnoreCase(rp.getInputClass(), "List")) {
					ArrayList<String> input = new ArrayList<String>();
					// StringUtils.split drops empty tokens, so "a, b,,c" becomes [a, b, c] after
					// trimming.
					String[] results = StringUtils.split(rp.getValue(), ',');
					for (int i = 0; i < results.length; i++) {
						input.add(results[i].trim());
					}
					log.debug(MessageFormat.format("Adding Value [{0}] to Parameter Map for Report Parameter [{1}]",input,rp.getName()));
					params.put(rp.getName(), input);
					// Each consumed value is cleared, so a later call on the same Report omits the
					// parameter unless its value is set again.
					rp.setValue("");
				} else if (StringUtils.equalsIgnoreCase(rp.getInputClass(), "Integer")) {
					// isNumeric accepts digits only, so "-5" and "1.0" are rejected; a digit
					// string beyond int range, such as "3000000000", passes here but
					// Integer.valueOf throws NumberFormatException.
					if (StringUtils.isNumeric(rp.getValue())) {
						log.debug(MessageFormat.format("Adding Value [{0}] to Parameter Map for Report Parameter [{1}]",Integer.valueOf(rp.getValue()),rp.getName()));
						params.put(rp.getName(), Integer.valueOf(rp.getValue()));
						rp.setValue("");
					} else {
						log.error(MessageFormat.format("Report Parameter [{0}] expects Integer value, Non-Numeric Input found [{1}].",rp.getName(),rp.getValue()));
						// Parameters processed earlier in the loop have already been cleared when
						// this is thrown; runReport catches it and shows the error page.
						throw new RuntimeException(MessageFormat.format("Report Parameter [{0}] expects Integer value, Non-Numeric Input found [{1}].",rp.getName(),rp.getValue()));
					}
				} else if (StringUtils.equalsIgnoreCase(rp.getInputClass(), "String")) {
					log.debug(MessageFormat.format("Adding Value [{0}] to Parameter Map for Report Parameter [{1}]",rp.getValue(),rp.getName()));
					params.put(rp.getName(), rp.getValue());
					rp.setValue("");
				} else {
					log.error(MessageFormat.format("Report Parameter [{0}] input class [{1}] not supported.",rp.getName(),rp.getInputClass()));
					// Only List, Integer and String are matched, case-insensitively; any other
					// input class stops the whole map build.
					throw new RuntimeException(MessageFormat.format("Report Parameter [{0}] input class [{1}] not supported at this time.",rp.getName(),rp.getInputClass()));
				}
			}
		}
		return params;
	}
	/**
	 * Writes the filled report to the response as PDF or HTML
	 * @param report
	 * @param jasperPrint
	 * @param outputType
	 * @param response
	 * @throws IOException
	 * @throws JRException
	 */
	private void exportReport(Report report, JasperPrint jasperPrint, String outputType, HttpServletResponse response) throws IOException, JRException {
		if (outputType.equalsIgnoreCase(PDF_REPORT_TYPE)) {
			try {
				// Content type and inline disposition are set before any bytes are written to the
				// response.
				response.setContentType("application/pdf");
				response.setHeader("Content-Disposition", "inline");

				JRPdfExporter jrPdfExporter = new JRPdfExporter();
				jrPdfExporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				jrPdfExporter.setParameter(JRExporterParameter.OUTPUT_STREAM, response.getOutputStream());

				jrPdfExporter.exportReport();
			} catch (JRException e) {
				throw new JRException("Error occurred exporting PDF report ", e);
			}
		} else if (outputType.equalsIgnoreCase(HTML_REPORT_TYPE)) {
			try {

				ServletOutputStream outputStream = response.getOutputStream();
				JRXhtmlExporter exporter = new JRXhtmlExporter();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				// Turns off spacer images, so layout is done with markup alone.
				exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
				exporter.exportReport();
			} catch (JRException e) {
				throw new JRException("Error occurred exporting HTML report ", e);
			}

		} else {
			// Reached only for a type that passed the report's allowed list yet is neither PDF nor
			// HTML.
			throw new RuntimeException(MessageFormat.format("Report Type [{0}] is not supported at this time.", outputType));
		}
	}

	/**
	 * Writes the error report with the exception message as HTML to the response
	 * @param exc
	 * @param response
	 * @throws SQLException
	 */
	private void generateErrorReport(Exception exc, HttpServletResponse response) throws SQLException {
		Map<String, Object> params = new HashMap<String, Object>();
		Connection con = null;
		try {

			// Uses errorReport's own image directory, and its own connection settings below,
			// whatever report failed.
			log.debug(MessageFormat.format("Adding Image Directory Parameter [{0}] to Parameter Map.", this.errorReport.getReportImgDirectory()));
			params.put(Report.IMAGE_DIRECTORY_PARAM, this.errorReport.getReportImgDirectory());
			params.put("Message", exc.getMessage());

			JasperReport jr = compileReport(errorReport);
			con = this.errorReport.setupConnection();

			JasperPrint jasperPrint = JasperFillManager.fillReport(jr, params, con);
		
			ServletOutputStream outputStream = response.getOutputStream();
			JRXhtmlExporter exporter = new JRXhtmlExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
			exporter.exportReport();
		} catch (Exception e) {
			log.error(e.getMessage());
		}finally{
			if(con != null){
				con.close();
			}
		}
	}

	/**
	 * Parses "(key,value)|(sort,field,desc)" style parameters into a parameter map
	 * @param params
	 * @return
	 */
	public Map handleParams(String params) {

		// Example: "(id,5)|(sort,name,desc)" yields {id=5, SORT_FIELDS=[name DESCENDING]}; a null
		// string yields an empty map.
		Map parameters = new HashMap();
		List<JRSortField> sortList = new ArrayList<JRSortField>();
		try {
			if (params != null) {
				// Empty segments between bars are dropped by StringUtils.split.
				String[] splitParams = StringUtils.split(params, "|");
				for (String p : splitParams) {
					// Parentheses are removed anywhere in the segment, including inside values.
					p = p.replace("(", "");
					p = p.replace(")", "");
					String[] keyValueSplit = StringUtils.split(p, ",");
					// handle sorting seperately
					String key = keyValueSplit[0].trim();
					// Values cannot contain commas: tokens after the second are ignored for plain
					// keys, and a segment with one token throws ArrayIndexOutOfBoundsException,
					// which ends as the RuntimeException below.
					String value = keyValueSplit[1].trim();
					if (key.equalsIgnoreCase("sort")) {
						JRDesignSortField sortField = new JRDesignSortField();
						// The third token is not trimmed, so "(sort,name, desc)" compares " desc"
						// and sorts ascending; a sort entry with no third token fails the whole
						// parse.
						if (keyValueSplit[2].equalsIgnoreCase("desc")) {
							sortField.setName(value);
							sortField.setOrder(SortOrderEnum.DESCENDING);
							sortField.setType(SortFieldTypeEnum.FIELD);
						} else {
							sortField.setName(value);
							sortField.setOrder(SortOrderEnum.ASCENDING);
							sortField.setType(SortFieldTypeEnum.FIELD);
						}
						sortList.add(sortField);
					} else {
						// A repeated key keeps its last value.
						parameters.put(key, value);
					}
				}
			}
			// If we have sort fields add them to the param map
			if (sortList != null && sortList.size() > 0) {
				// SORT_FIELDS is the built-in parameter name JasperReports reads sort fields from
				// during the fill.
				parameters.put("SORT_FIELDS", sortList);
			}
			return parameters;
		} catch (Exception e) {
			// Any parse failure, whatever its cause, is reported with this fixed message.
			throw new RuntimeException("Failed to Set Parameter Map, Invalid Parameter Syntax");
		}
	}

	/**
	 * Handles compiling sub-reports and the main report
	 * 
	 * @param report
	 * @return
	 * @throws JRException
	 */
	private JasperReport compileReport(Report report) throws JRException {
		JasperReport jr = null;

		// Compile sub-reports

		log.debug("Compile all sub-reports");
		// Sub-reports are compiled first, recursively, writing their .jasper files next to their
		// .jrxml sources.
		report.compileSubReports();
		log.debug("All sub-reports ares compiled, compiling main report.");
		// Compile main report
		if (report.isReportCompiled() && !report.isForceReportCompile()) {
			log.debug(MessageFormat.format("Main Report previously compiled. Using Previously Compiled report at [{0}{1}.jasper]", report.getReportDirectory(), report.getReportName()));
			// Paths are joined by plain concatenation, so reportDirectory must end with a
			// separator: "/reports/" and "sales" give "/reports/sales.jasper".
			jr = (JasperReport) JRLoader.loadObject(new File(report.getReportDirectory() + report.getReportName() + ".jasper"));
		} else {
			// compileReport compiles in memory and writes no .jasper file, so without an existing
			// file the main report is compiled again on every run.
			jr = JasperCompileManager.compileReport(report.getReportDirectory() + report.getReportName() + ".jrxml");
			log.debug("Main Report compiled.");
		}
		return jr;
	}

	public ReportConfig getReportConfig() {
		return reportConfig;
	}

	public void setReportConfig(ReportConfig reportConfig) {
		this.reportConfig = reportConfig;
	}

	public Report getErrorReport() {
		return errorReport;
	}

	public void setErrorReport(Report errorReport) {
		this.errorReport = errorReport;
	}
}
