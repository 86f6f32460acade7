/*
 * Plain bean holding one report parameter's settings and its current value. The servlet writes the
 * value onto the configured instance for each request, under a lock on the owning report, so all
 * requests share one copy.
 */
package com.belnoren.report.model;

import java.util.LinkedHashMap;

/**
 * A parameter of a report, its value taken from the request; a DROPDOWN
 * parameter's list of values (value to label) is read by its queryLoV
 */
public class ReportParameter {

	private String name;
	private String inputType;
	private String inputClass;
	private String queryLoV;
	/**
	 * A LinkedHashMap keeps entries in insertion order, so values are listed in the order they
	 * were put in; the test expects ENG, OPS, SAL.
	 */
	private LinkedHashMap<String,String> listOfValues;
	private boolean forceRefresh;
	/**
	 * Starts as an empty string rather than null, so reading a value that was never set gives "".
	 */
	private String value = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInputType() {
		return inputType;
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	public String getInputClass() {
		return inputClass;
	}

	public void setInputClass(String inputClass) {
		this.inputClass = inputClass;
	}

	public String getQueryLoV() {
		return queryLoV;
	}

	public void setQueryLoV(String queryLoV) {
		this.queryLoV = queryLoV;
	}

	public LinkedHashMap<String, String> getListOfValues() {
		return listOfValues;
	}

	public void setListOfValues(LinkedHashMap<String, String> listOfValues) {
		this.listOfValues = listOfValues;
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
