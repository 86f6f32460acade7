package com.belnoren.report.web;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.belnoren.report.model.Report;
import com.belnoren.report.model.ReportParameter;
import com.belnoren.report.service.ReportService;

/**
 * Runs the report named by reportName in outputType (PDF or HTML), with the
 * report's parameters taken from the request parameters of the same name, or
 * with those given in params as "(key,value)|(sort,FIELD,desc)"
 */
public class ReportServlet extends HttpServlet {

	private static final Logger log = Logger.getLogger(ReportServlet.class);

	private ReportService reportService;

	@Override
	public void init() throws ServletException {
		reportService = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext()).getBean(ReportService.class);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String reportName = request.getParameter("reportName");
		String outputType = request.getParameter("outputType");
		String params = request.getParameter("params");
		log.debug(MessageFormat.format("Request for Report [{0}] as [{1}], params [{2}]", reportName, outputType, params));
		response.setContentType("text/html");
		try {
			if (params != null) {
				// This path never sets the shared parameter values, so it runs without the lock.
				reportService.runReport(reportName, reportService.handleParams(params), outputType, response);
			} else {
				// the values sit on the configured report's parameters, shared by all requests
				Report report = reportService.getReportConfig().getReport(reportName);
				// The values live on the shared configured report, so this lock keeps one
				// request's values from being overwritten before its run ends. An unknown
				// reportName gives a null report here, which fails and is wrapped as a
				// ServletException.
				synchronized (report) {
					for (ReportParameter rp : report.getParameters()) {
						// An absent parameter becomes "" so the previous request's value does not
						// carry over.
						rp.setValue(StringUtils.defaultString(request.getParameter(rp.getName())));
					}
					reportService.runReport(reportName, outputType, response);
				}
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
			// A SQLException, such as a failing list-of-values query, answers 404 and is only
			// logged.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (Exception e) {
			// Other failures keep their message, which the tests check, e.g. "Invalid Parameter
			// Syntax".
			throw new ServletException(e.getMessage(), e);
		}
	}
}
