/*
 * Turns a template XML file into a table of Template objects keyed by their ukey, acting as its
 * own SAX handler. parse() sets up per-call state in fields (file, stack, templates) and hands the
 * file to the SAX parser, which then drives the callbacks. startElement pushes a Template for each
 * application, an And or Or for combinators, or an empty StringBuffer for text-bearing elements.
 * characters fills the buffer on top of the stack, and endElement pops the finished item and
 * attaches it to the item below. Because this state lives in fields, one instance can only run one
 * parse at a time.
 */
package com.hp.amgr.core;

import com.hp.amgr.core.template.And;
import com.hp.amgr.core.template.Cmdline;
import com.hp.amgr.core.template.Env;
import com.hp.amgr.core.template.Expr;
import com.hp.amgr.core.template.Group;
import com.hp.amgr.core.template.Or;
import com.hp.amgr.core.template.Path;
import com.hp.amgr.core.template.User;

import java.io.File;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a template xml file.
 */
public class TemplateFileParser extends DefaultHandler {

	/* java.util.logging based logging */
	static Logger logger = Logger.getLogger("am.template");

	/* constants */
	static final String SEPARATOR = System.getProperty("file.separator");
	static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/* saxparser related fields */
	SAXParserFactory factory = null;
	SAXParser saxParser = null;
	/**
	 * Result table of the current parse; it is non-null only while parse() is running.
	 */
	Hashtable templates = null;
	/**
	 * Work stack holding Template, And, Or and StringBuffer items. Each end tag pops exactly what
	 * its start tag pushed.
	 */
	Stack stack = null;
	File file = null;
	/**
	 * Supplied by the SAX parser so that parse exceptions thrown from the handlers carry the file
	 * position.
	 */
	Locator locator = null;

	/** 
	 * Creates a template parser.
	 */
	public TemplateFileParser() {
		String rootName = Properties.getProperties().getProperty("execroot");
		String fileName = rootName + SEPARATOR + "lib" + SEPARATOR + "template.dtd";

		/* initialize SAXParser */
		factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);

		try {
			/* do not resolve external entities */
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature can throw if the underlying parser does not support a feature; that lands
			// in the catch below.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = factory.newSAXParser();
			saxParser.getXMLReader();
		}
		catch (Exception e) {
			logger.severe("failed to initialize SAXParser: " + e );
			// Any setup failure ends the JVM with status 1, so saxParser is never left null for
			// parse().
			System.exit(1);
		}
	}

	/** 
	 * Parses a data file 
	 * @param file The data file to parse
	 * @return Templates parsed, keyed by their ukey
	 */
	public Hashtable parse(File file) throws Exception {
		try {
			this.file = file;
			this.stack = new Stack();
			this.templates = new Hashtable();
			// Callbacks run synchronously during this call and fill this.templates through the
			// stack.
			this.saxParser.parse(file, this);
		}
		catch (org.xml.sax.SAXParseException e) {
			// Parse errors, including the ones the handlers below throw for unknown elements or
			// bad scope values, raise a template error event naming the file before the state is
			// cleared and the exception is rethrown.
			Event.create(EventType.Type.TEMPLATE_ERROR_PARSE, file.getAbsolutePath());
			this.file = null;
			this.stack = null;
			this.templates = null;
			throw e;
		}
		catch (Exception e) {
			// Other failures, such as I/O errors, are only logged. The fields are still reset, so
			// a later parse() starts fresh.
			logger.warning("TemplateFileParser.parse() caught " + e);
			this.file = null;
			this.stack = null;
			this.templates = null;
			throw e;
		}

		// On success the fields are cleared and the table is handed over, so the parser keeps no
		// reference to the result.
		this.file = null;
		this.stack = null;
		Hashtable h = this.templates;
		this.templates = null;
		return h;
	}

	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/**
	 * Rethrowing makes even recoverable errors abort the parse and reach the SAXParseException
	 * handler in parse().
	 */
	public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXParseException {
		logger.info("error parsing " + this.file.getAbsolutePath() + " " + e);
		throw e;
	}

	public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXParseException {
		logger.info("error parsing " + this.file.getAbsolutePath() + " " + e);
		throw e;
	}

	public void startElement(String uri, String lName, String qName, Attributes attr) throws org.xml.sax.SAXParseException {

		logger.fine("xml element start " + qName);

		/* container elements, nothing to do */
		if (qName.equals("applications") || qName.equals("process-scan") || qName.equals("port-scan")) {
		}

		/* template related */
		else if (qName.equals("application")) {
			// Each template is stamped with the file's last-modified time. The file field is set
			// by parse() before parsing begins.
			Template template = new Template(this.file.lastModified());

			String ostype = attr.getValue("ostype");
			String osversion = attr.getValue("osversion");
			String arch = attr.getValue("arch");

			// An empty attribute counts the same as a missing one: ostype="" and no ostype both
			// pass null to setPlatform.
			String empty = "";
			if (empty.equals(ostype)) { ostype = null; }
			if (empty.equals(osversion)) { osversion = null; }
			if (empty.equals(arch)) { arch = null; }
			template.setPlatform(ostype, osversion, arch);

			// The template stays on the stack until its end tag, so nested elements can reach it
			// with peek().
			this.stack.push(template);
		}
		else if (qName.equals("name") || qName.equals("title") || qName.equals("description")
			|| qName.equals("version") || qName.equals("inherits") ) {
			// The empty buffer collects this element's text. The matching end tag pops it and
			// hands the trimmed string to the template below.
			this.stack.push(new StringBuffer());
		}

		/* and/or */
		else if (qName.equals("and")) {
			And and = new And();
			// Pushed so that terms nested inside it find it on top of the stack when their end
			// tags arrive.
			this.stack.push(and);
		}
		else if (qName.equals("or")) {
			Or or = new Or();
			this.stack.push(or);
		}

		/* expression terms */
		else if (qName.equals("user") || qName.equals("group") || qName.equals("path") || qName.equals("cmdline") || qName.equals("env")) {
			this.stack.push(new StringBuffer());
		}

		else if (qName.equals("user-scope") || qName.equals("pid-scope") || qName.equals("pidtree")) {
			this.stack.push(new StringBuffer());
		}

		/* unknown start element, throw a parse error */
		else {
			logger.info("unknown start element " + qName);
			// Any element not listed above stops the whole parse, with the locator giving the
			// position.
			throw new org.xml.sax.SAXParseException("unknown start element " + qName, this.locator);
		}
	}

	public void endElement(String uri, String lName, String qName) throws org.xml.sax.SAXParseException {

		logger.fine("xml element end " + qName);

		/* container elements, nothing to do */
		if (qName.equals("applications") || qName.equals("process-scan") || qName.equals("port-scan")) {
		}

		/* template related */
		else if (qName.equals("application")) {
			// A later application with the same ukey replaces the earlier one in the table, so
			// only the last one is kept.
			Template template = (Template)(this.stack.pop());
			this.templates.put(template.getUkey(), template);
		}

		/* and/or */
		else if (qName.equals("and")) {
			And and = (And)(this.stack.pop());

			// A combinator goes to its parent. A Template gets it through setPatterns, while an
			// enclosing Expr gets it through addPattern.
			if (this.stack.peek() instanceof Template) {
				Template template = (Template)(this.stack.peek());
				template.setPatterns(and);
			} else if (this.stack.peek() instanceof Expr) {
				Expr expr = (Expr)(this.stack.peek());
				expr.addPattern(and);
			} else {
				// Reached when the parent is anything else, for example a text buffer.
				logger.info("unexpected and parent " + this.stack.peek().getClass().getName());
				throw new org.xml.sax.SAXParseException("unexpected and parent " + this.stack.peek().getClass().getName(), this.locator);
			}
		}
		else if (qName.equals("or")) {
			Or or = (Or)(this.stack.pop());

			if (this.stack.peek() instanceof Template) {
				Template template = (Template)(this.stack.peek());
				template.setPatterns(or);
			} else if (this.stack.peek() instanceof Expr) {
				Expr expr = (Expr)(this.stack.peek());
				expr.addPattern(or);
			} else {
				logger.info("unexpected or parent " + this.stack.peek().getClass().getName());
				throw new org.xml.sax.SAXParseException("unexpected or parent " + this.stack.peek().getClass().getName(), this.locator);
			}
		}

		/* name, title, description, version and inherits elements */
		else if (qName.equals("name")) {
			StringBuffer str = (StringBuffer)(this.stack.pop());
			// name must be a direct child of application. If anything else lies below the buffer,
			// this cast fails.
			Template template = (Template)(this.stack.peek());
			template.setName(str.toString().trim());
		}
		else if (qName.equals("title")) {
			StringBuffer str = (StringBuffer)(this.stack.pop());
			Template template = (Template)(this.stack.peek());
			template.setTitle(str.toString().trim());
		}
		else if (qName.equals("description")) {
			StringBuffer str = (StringBuffer)(this.stack.pop());
			Template template = (Template)(this.stack.peek());
			template.addDescription(str.toString().trim());
		}
		else if (qName.equals("version")) {
			StringBuffer str = (StringBuffer)(this.stack.pop());
			Template template = (Template)(this.stack.peek());
			// AmExceptionIdentityChange is swallowed, so a version change never stops the parse.
			try { template.setVersion(str.toString().trim()); } catch (AmExceptionIdentityChange e) { }
		}
		else if (qName.equals("inherits")) {
			StringBuffer str = (StringBuffer)(this.stack.pop());
			Template template = (Template)(this.stack.peek());
			template.addInherits(str.toString().trim());
		}

		/* expression terms */
		/* user and group elements */
		else if (qName.equals("user")) {
			StringBuffer token = (StringBuffer)(this.stack.pop());

			// A term placed directly under application becomes the template's pattern. Inside
			// and/or it is added to that combinator.
			if (this.stack.peek() instanceof Template) {
				Template template = (Template)(this.stack.peek());
				template.setPatterns(new User(token.toString().trim()));
			} else if (this.stack.peek() instanceof Expr) {
				Expr expr = (Expr)(this.stack.peek());
				expr.addPattern(new User(token.toString().trim()));
			} else {
				logger.info("user element out of context");
				throw new org.xml.sax.SAXParseException("user element out of context", this.locator);
			}
		}
		else if (qName.equals("group")) {
			StringBuffer token = (StringBuffer)(this.stack.pop());

			if (this.stack.peek() instanceof Template) {
				Template template = (Template)(this.stack.peek());
				template.setPatterns(new Group(token.toString().trim()));
			} else if (this.stack.peek() instanceof Expr) {
				Expr expr = (Expr)(this.stack.peek());
				expr.addPattern(new Group(token.toString().trim()));
			} else {
				logger.info("group element out of context");
				throw new org.xml.sax.SAXParseException("group element out of context", this.locator);
			}
		}

		/* path and cmdline elements */
		else if (qName.equals("path")) {
			StringBuffer token = (StringBuffer)(this.stack.pop());

			if (this.stack.peek() instanceof Template) {
				Template template = (Template)(this.stack.peek());
				template.setPatterns(new Path(token.toString().trim()));
			} else if (this.stack.peek() instanceof Expr) {
				Expr expr = (Expr)(this.stack.peek());
				expr.addPattern(new Path(token.toString().trim()));
			} else {
				logger.info("path element out of context");
				throw new org.xml.sax.SAXParseException("path element out of context", this.locator);
			}
		}
		else if (qName.equals("cmdline")) {
			StringBuffer token = (StringBuffer)(this.stack.pop());

			if (this.stack.peek() instanceof Template) {
				Template template = (Template)(this.stack.peek());
				template.setPatterns(new Cmdline(token.toString().trim()));
			} else if (this.stack.peek() instanceof Expr) {
				Expr expr = (Expr)(this.stack.peek());
				expr.addPattern(new Cmdline(token.toString().trim()));
			} else {
				logger.info("cmdline element out of context");
				throw new org.xml.sax.SAXParseException("cmdline element out of context", this.locator);
			}
		}

		/* env element: variable name followed by a regex */
		else if (qName.equals("env")) {
			StringBuffer token = (StringBuffer)(this.stack.pop());
			// The text is split on whitespace into a variable name and a regex. For "PATH
			// /usr/.*", name is PATH and value is /usr/.*; for "A b c", the third token is
			// ignored. Fewer than two tokens makes nextToken throw NoSuchElementException.
			StringTokenizer strtok = new StringTokenizer(token.toString().trim());
			String name = strtok.nextToken();
			String value = strtok.nextToken();

			if (this.stack.peek() instanceof Template) {
				Template template = (Template)(this.stack.peek());
				template.setPatterns(new Env(name.toString().trim(), value.toString().trim()));
			} else if (this.stack.peek() instanceof Expr) {
				Expr expr = (Expr)(this.stack.peek());
				expr.addPattern(new Env(name.toString().trim(), value.toString().trim()));
			} else {
				logger.info("env element out of context");
				throw new org.xml.sax.SAXParseException("env element out of context", this.locator);
			}
		}

		/* user scope element */
		else if (qName.equals("user-scope")) {
			StringBuffer str = (StringBuffer)(this.stack.pop());
			String userScope = str.toString().trim();
			Template template = (Template)(this.stack.peek());
			// setUserScope reports an unaccepted value by returning false, which is turned into a
			// parse error here.
			if (! template.setUserScope(userScope)) {
				throw new org.xml.sax.SAXParseException("invalid user scope value", this.locator);
			}
		}

		/* pid scope element */
		else if (qName.equals("pid-scope")) {
			StringBuffer str = (StringBuffer)(this.stack.pop());
			String pidScope = str.toString().trim();
			Template template = (Template)(this.stack.peek());
			if (! template.setPidScope(pidScope)) {
				throw new org.xml.sax.SAXParseException("invalid pid scope value", this.locator);
			}
		}

		/* pid tree */
		else if (qName.equals("pidtree")) {
			StringBuffer str = (StringBuffer)(this.stack.pop());
			String pidtree = str.toString().trim();
			Template template = (Template)(this.stack.peek());
			// Only "true", in any letter case, enables the pid tree. Values such as "yes" or "1"
			// set it to false.
			template.setPidTree("true".equalsIgnoreCase(pidtree));
		}

		/* unknown end element, throw a parse error */
		else {
			logger.info("unknown end element " + qName);
			throw new org.xml.sax.SAXParseException("unknown end element " + qName, this.locator);
		}
	}

	public void characters(char[] ch, int start, int length) {
		// The parser may deliver one element's text in several calls, and each call covers only
		// the given slice of ch.
		String s = new String(ch, start, length);
		logger.fine("xml element cdata: " + s);

		/* text may arrive in several chunks, so it is appended untrimmed */
		if (this.stack.size() > 0 && this.stack.peek() instanceof StringBuffer) {
			StringBuffer sb = (StringBuffer)(this.stack.peek());
			sb.append(s);
		}
	}
}
