package com.belnoren.report;

import java.util.List;

import com.belnoren.report.model.Report;

/**
 * Report configuration: the configured reports, found by their reportName
 */
public class ReportConfig {

	private List<Report> reports;

	/**
	 * Returns the configured report of the given name, or null
	 * @param reportName
	 * @return
	 */
	public Report getReport(String reportName){
		// With duplicate names the first match in list order wins. A null name matches nothing and
		// returns null.
		for(Report rep: reports){
			if(rep.getReportName().equals(reportName)){
				return rep;
			}
		}
		return null;
	}

	public void setReports(List<Report> reports) {
		this.reports = reports;
	}
}
