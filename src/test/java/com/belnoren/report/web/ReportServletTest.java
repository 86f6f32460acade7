/*
 * Boots the web app's Spring context on a mock servlet context, with an in-memory H2 database
 * bound under the JNDI name the configuration uses, then drives ReportServlet through service()
 * and checks the responses. The context, servlet and service are built once in start and shared by
 * every test. Tests that change the shared "employees" configuration put it back in finally
 * blocks, so later tests see the original settings.
 */
package com.belnoren.report.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.belnoren.report.model.Report;
import com.belnoren.report.model.ReportParameter;
import com.belnoren.report.service.ReportService;

/**
 * Runs the report servlet on the context that web.xml loads, as Jetty does,
 * with the JNDI data source that jetty-env.xml declares bound here
 */
public class ReportServletTest {

	private static MockServletContext context;
	private static ReportServlet servlet;
	private static ReportService service;

	@BeforeClass
	public static void start() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// and INIT runs sample.sql when a connection is opened.
		dataSource.setURL("jdbc:h2:mem:sample;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:sample.sql'");
		dataSource.setUser("sa");
		// Bound before the Spring context loads, so any lookup from then on finds the data source.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/sample", dataSource);
		context = new MockServletContext("file:src/main/webapp");
		// Publishes the root application context on the mock context; it must run before
		// servlet.init, which looks that context up.
		new ContextLoaderListener().contextInitialized(new ServletContextEvent(context));
		servlet = new ReportServlet();
		servlet.init(new MockServletConfig(context));
		service = WebApplicationContextUtils.getRequiredWebApplicationContext(context).getBean(ReportService.class);
	}

	private static MockHttpServletResponse get(String... namesAndValues) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/report");
		request.setParameter("reportName", "employees");
		// Takes name/value pairs: get("outputType", "PDF") sends reportName=employees and
		// outputType=PDF; an odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			request.setParameter(namesAndValues[i], namesAndValues[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Dispatches GET to doGet; a ServletException reaches the caller, which the syntax test
		// relies on.
		servlet.service(request, response);
		return response;
	}

	private static ReportParameter parameter(String name) throws Exception {
		// Returns the configured instance itself, so setters called on it change what later
		// requests use.
		for (ReportParameter rp : service.getReportConfig().getReport("employees").getParameters()) {
			if (rp.getName().equals(name)) {
				return rp;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void pdf() throws Exception {
		MockHttpServletResponse response = get("outputType", "PDF");
		assertEquals("application/pdf", response.getContentType());
		assertTrue(response.getContentAsString().startsWith("%PDF"));
	}

	@Test
	public void htmlWithReportParameters() throws Exception {
		String html = get("outputType", "HTML", "title", "Staff", "minSalary", "3000", "dept", "ENG, OPS").getContentAsString();
		assertTrue(html.contains("Staff"));
		assertTrue(html.contains("Carol"));
		assertFalse(html.contains("Bob"));
		assertFalse(html.contains("Dave"));
		assertTrue(html.contains("Head count per department"));
		// Eight runs on four threads alternate minSalary 5000 and 2000; each result is prefixed
		// with its own minSalary, so Bob must appear exactly when the run asked for 2000. Values
		// leaking between requests through the shared parameters would break this pairing.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> runs = new ArrayList<Future<String>>();
		for (int i = 0; i < 8; i++) {
			final String minSalary = i % 2 == 0 ? "5000" : "2000";
			runs.add(pool.submit(() -> minSalary + get("outputType", "HTML", "minSalary", minSalary).getContentAsString()));
		}
		for (Future<String> run : runs) {
			assertEquals(run.get().startsWith("2000"), run.get().contains("Bob"));
		}
		pool.shutdown();
	}

	@Test
	public void paramsStringSortsAndRejectsBrokenSyntax() throws Exception {
		// The params string goes through handleParams; "desc" must give Frank, then Alice, then
		// Erin.
		String desc = get("outputType", "HTML", "params", "(title,Top)|(sort,SALARY,desc)").getContentAsString();
		assertTrue(desc.contains("Top"));
		assertTrue(desc.indexOf("Frank") < desc.indexOf("Alice") && desc.indexOf("Alice") < desc.indexOf("Erin"));
		// "up" is not "desc", and the asserted order is the reverse.
		String other = get("outputType", "HTML", "params", "(sort,SALARY,up)").getContentAsString();
		assertTrue(other.indexOf("Erin") < other.indexOf("Alice") && other.indexOf("Alice") < other.indexOf("Frank"));
		try {
			get("outputType", "HTML", "params", "(title)");
			fail();
		} catch (ServletException e) {
			assertTrue(e.getMessage().contains("Invalid Parameter Syntax"));
		}
	}

	@Test
	public void connectionFailureEndsInTheErrorReport() throws Exception {
		Report report = service.getReportConfig().getReport("employees");
		// An unbound JNDI name must yield an error page containing "not bound", not an exception.
		report.setJndi("java:comp/env/jdbc/missing");
		try {
			assertTrue(get("outputType", "HTML", "params", "(title,Top)").getContentAsString().contains("not bound"));
		} finally {
			report.setJndi("java:comp/env/jdbc/sample");
		}
	}

	@Test
	public void outputTypeRefused() throws Exception {
		assertTrue(get("outputType", "XLS").getContentAsString().contains("Report [employees] does not support Output Type [XLS]"));
	}

	@Test
	public void badParameterInput() throws Exception {
		assertTrue(get("outputType", "HTML", "minSalary", "abc").getContentAsString().contains("expects Integer value, Non-Numeric Input found [abc]"));
		parameter("title").setInputClass("Date");
		try {
			assertTrue(get("outputType", "HTML", "title", "Staff").getContentAsString().contains("input class [Date] not supported at this time"));
		} finally {
			parameter("title").setInputClass("String");
		}
	}

	@Test
	public void subReportCompiledOnceBesideItsSource() throws Exception {
		File compiled = new File("src/main/webapp/WEB-INF/reports/headcount.jasper");
		// Deleting the compiled subreport forces a compile; a fixed timestamp that survives the
		// second run shows it was not compiled again.
		compiled.delete();
		get("outputType", "HTML");
		assertTrue(compiled.exists());
		compiled.setLastModified(1000000000000L);
		get("outputType", "HTML");
		assertEquals(1000000000000L, compiled.lastModified());
	}

	@Test
	public void dropDownListOfValuesFromTheDatabase() throws Exception {
		assertEquals("{ENG=Engineering, OPS=Operations, SAL=Sales}", parameter("dept").getListOfValues().toString());
	}

	@Test
	public void failingListOfValuesQueryEndsIn404() throws Exception {
		ReportParameter dept = parameter("dept");
		String query = dept.getQueryLoV();
		dept.setQueryLoV("SELECT NOTHING FROM NOWHERE");
		// With forceRefresh set, the broken query runs on this request, and its SQLException
		// reaches doGet's catch, which answers 404.
		dept.setForceRefresh(true);
		try {
			assertEquals(404, get("outputType", "HTML").getStatus());
		} finally {
			dept.setQueryLoV(query);
			dept.setForceRefresh(false);
		}
	}
}
