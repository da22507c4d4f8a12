/*
 * Scans the compiled classes of one package on the classpath and writes an HTML API document tree,
 * with sample clients, under docRoot. generate() starts index.html in the shared indexHTML buffer
 * and creates the output folders. A recursive walk then turns each .class file into a class name,
 * and genClDoc loads it. Only classes annotated SimpleXml get a page, and each of their RestMethod
 * methods goes to four writers: method page, HTML form, PHP sample and Smarty sample. indexHTML
 * must be created by generate() before the walk, since genClDoc appends index links to it.
 */
package generator;

import bellabex.core.annotation.RestMethod;
import bellabex.core.annotation.RestParam;
import bellabex.core.annotation.SimpleXml;
import bellabex.i18n.MessageResourceBundle;
import bellabex.i18n.ResourceBundleEx;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;

/**
 * documentation generator for bellabex
 */
public class DocGen {
	/**
	 * Defaults that main keeps for any positional argument not given.
	 */
	private String packageName = "";
	private String docRoot = "docs/";
	private String endPoint = "http://localhost:8080/bellabex";
	/**
	 * Platform line separator, so every generated file uses the running system's line endings.
	 */
	private static String lineSep = System.getProperty("line.separator");
	/**
	 * Stays null when the bundle cannot be loaded; every lookup checks for null and then falls
	 * back to the raw parameter name.
	 */
	private static MessageResourceBundle paramResource;
	
	static{
		try {
			// Any failure while loading the bundle is swallowed, which only turns off the
			// parameter descriptions.
			paramResource = new MessageResourceBundle(ResourceBundleEx.getBundle("resources/param_resource"));
		} catch (Exception x) {
			paramResource = null;
		}
	}

	/**
	 * Shared by generate() and genClDoc; it is replaced with a fresh buffer at each generate()
	 * call.
	 */
	private StringBuffer indexHTML = null;
	protected String schemaName = "";

	/**
	 * default-constructor
	 */
	public DocGen() {
	}

	/**
	 * constructor
	 * @param packageName target package name
	 * @param docRoot save root
	 * @param endPoint service end point
	 */
	public DocGen(String packageName, String docRoot, String endPoint) {
		this.packageName = packageName;
		// Adds the trailing slash that later concatenations rely on, e.g. "out" becomes "out/", so
		// "out/" + "form" gives "out/form". A null docRoot is stored unchanged.
		if (docRoot != null && !docRoot.endsWith("/"))
			docRoot += "/";
		this.docRoot = docRoot;
		this.endPoint = endPoint;
	}

	public static void main(String[] args) {
		DocGen defaults = new DocGen();
		String packageName = defaults.packageName;
		String docRoot = defaults.docRoot;
		String endpoint = defaults.endPoint;

		// Arguments are positional: package, doc root, endpoint. Any argument not given keeps the
		// field default.
		if (args.length > 0) {
			packageName = args[0];
		}
		if (args.length > 1) {
			docRoot = args[1];
		}
		if (args.length > 2) {
			endpoint = args[2];
		}

		// The constructor normalizes the root, e.g. arguments "com.example.api out" give docRoot
		// "out/". Exceptions from generate() are printed here, not rethrown.
		DocGen self = new DocGen(packageName, docRoot, endpoint);
		try {
			self.generate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void generate() {
		this.indexHTML = new StringBuffer("<html>" + lineSep);
		indexHTML.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head>" + lineSep
				+ "<body>");
		indexHTML.append("<h1>Bellabex API Document</h1>" + lineSep);
		indexHTML.append("<h2>Services</h2>" + lineSep);
		try {
			File tempFile = new File(docRoot);
			// mkdir creates only the last path segment, so the parent of docRoot has to exist
			// already; the subfolders below receive the per-method form, PHP and Smarty files.
			if (!tempFile.exists())
				tempFile.mkdir();

			tempFile = new File(docRoot + "form");
			if (!tempFile.exists()) {
				tempFile.mkdir();
			}
			tempFile = new File(docRoot + "php");
			if (!tempFile.exists()) {
				tempFile.mkdir();
			}
			tempFile = new File(docRoot + "smarty");
			if (!tempFile.exists()) {
				tempFile.mkdir();
			}

			tempFile = new File(docRoot + "schema");
			if (!tempFile.exists()) {
				tempFile.mkdir();
			}

			// Maps the package to a resource path, e.g. "com.example.api" to "com/example/api".
			// When it is not found, nothing is scanned and index.html holds only its headings.
			URL packageModel = this.getClass().getClassLoader().getResource(packageName.replace('.', '/'));
			if (packageModel != null) {
				// The URL's path is percent-encoded (a space is %20); the URI decodes it.
				File dir = new File(URI.create(packageModel.toString()).getSchemeSpecificPart());
				// The walk starts at the package folder with the full package name as parent; the
				// name check in the walk stops the last segment from being appended twice.
				generate(dir, this.packageName);
			}
		} finally {
			// Runs in finally so index.html is written with the links gathered so far, even when
			// scanning throws. Errors while writing it are printed.
			try {
				indexHTML
						.append("</body>" + lineSep + "</html>");
				String formFileName = docRoot + "index.html";
				FileOutputStream fos = new FileOutputStream(formFileName);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
				bw.write(indexHTML.toString());
				bw.close();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Recursive walk: a non-empty directory extends the package name and recurses into each child,
	 * then returns; any entry ending in ".class" becomes a fully qualified class name.
	 */
	private void generate(File file, String parentPackage) {
		String filename = file.getName();

		if (file.isDirectory()) {
			File[] flist = file.listFiles();
			String packname = null;
			// Trace: with parent "com.example.api" and folder "api", ".com.example.api" ends with
			// ".api", so the name stays; a child folder "impl" then gives "com.example.api.impl".
			// A folder named "classes" never adds a segment.
			if (!file.getName().equals("classes")
					&& (parentPackage == null || !("." + parentPackage).endsWith("." + file.getName()))) {
				packname = parentPackage.length() > 0 ? parentPackage + "." + file.getName() : file.getName();
			} else {
				packname = parentPackage;
			}
			// An empty or unlistable directory falls through to the ".class" name check below
			// instead of returning.
			if (flist != null && flist.length > 0) {
				for (File childFile : flist) {
					generate(childFile, packname);
				}
				return;
			}
		}

		if (file.getName().endsWith(".class")) {
			String clname = null;
			if (parentPackage != null && parentPackage.length() > 0) {
				// Strips the extension and prefixes the package, e.g. "UserService.class" under
				// "com.example.api" gives "com.example.api.UserService"; a nested class file keeps
				// its "$" binary name, which Class.forName accepts.
				clname = parentPackage + "." + filename.substring(0, filename.lastIndexOf('.'));
			} else {
				clname = filename.substring(0, filename.lastIndexOf('.'));
			}
			// Classes whose name ends with "Test" get no documentation.
			if (!clname.endsWith("Test")) {
				genClDoc(clname.replace('/', '.'));
			}
		}
	}

	private void genClDoc(String clName) {
		try {
			Class<?> cl;
			// The one-argument forName initializes the class, so its static initializers run here;
			// a class that cannot be found is printed and skipped.
			cl = Class.forName(clName);
			// Simple name after the last dot, e.g. "com.example.api.UserService" gives
			// "UserService". Classes with the same simple name in different packages therefore
			// write to the same file.
			String clFileName = cl.getName().substring(cl.getName().lastIndexOf('.') + 1);
			// Classes without SimpleXml return before touching indexHTML, so they get neither a
			// page nor an index link.
			if (!cl.isAnnotationPresent(SimpleXml.class)) {
				return;
			}
			indexHTML.append("<a href=\"" + clFileName + ".html\">" + clFileName + "</a><br>"
					+ lineSep);

			StringBuffer classDoc = new StringBuffer("<html>" + lineSep);
			classDoc.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head>"
					+ lineSep + "<body>" + lineSep);
			classDoc.append("<h1>" + clFileName + "</h1>" + lineSep);
			// getMethods returns public methods, inherited ones included, in no fixed order, so
			// link order on the class page can vary.
			Method[] methods = cl.getMethods();
			for (Method targetMethod : methods) {
				if (targetMethod.isAnnotationPresent(RestMethod.class)) {
					// Each writer builds and writes its own file; errors while writing are printed
					// inside each writer.
					genMethDoc(clFileName, targetMethod);
					genMethForm(clFileName, targetMethod);
					genPHP(clFileName, targetMethod);
					genSmarty(clFileName, targetMethod);
					classDoc.append("<a href=\"" + clFileName + "." + targetMethod.getName() + ".html\">"
							+ clFileName + "." + targetMethod.getName() + "</a>" + "<br>" + lineSep);
				}
			}

			classDoc.append("</body>" + lineSep + "</html>");
			String classDocName = docRoot + clFileName + ".html";
			FileOutputStream fos = new FileOutputStream(classDocName);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			bw.write(classDoc.toString());
			bw.close();
			fos.close();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the method page: endpoint, a parameter list with descriptions, links to the three
	 * sample files and a schema link, all in the same UTF-8 HTML frame as the other pages.
	 */
	private void genMethDoc(String clName, Method method) {
		StringBuffer methodDoc = new StringBuffer("<html>" + lineSep);
		methodDoc.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><style>h2{font-size:17px;margin-bottom:0;}</style></head>" + lineSep);
		methodDoc.append("<body>" + lineSep);
		methodDoc.append("<h1>" + clName + "." + method.getName() + "</h1>" + lineSep);
		methodDoc.append("<h2>エンドポイント</h2>" + lineSep);
		methodDoc.append(endPoint + "<br>" + lineSep);
		methodDoc.append("<h2>パラメータ</h2>" + lineSep);
		methodDoc.append("<strong>method</strong>: " + clName + "." + method.getName() + "<br>" + lineSep);
		// One row per method parameter; a parameter without RestParam adds no line.
		Annotation paramAnnotation[][] = method.getParameterAnnotations();
		for (int i = 0; i < paramAnnotation.length; i++) {
			for (int j = 0; j < paramAnnotation[i].length; j++) {
				if (paramAnnotation[i][j].annotationType() == RestParam.class) {
					RestParam restParam = (RestParam) paramAnnotation[i][j];
					String key = restParam.name();
					String keyDescription = key;
					if(paramResource != null){
						// Lookup key is "Class.method.param", e.g. "UserService.find.id"; a null
						// or empty text keeps the raw parameter name.
						String description = paramResource.getString(clName + "." + method.getName() + "." + key);
						if(description != null && description.length() > 0){
							keyDescription = description;
						}
					}
					methodDoc.append("<strong>" + key + "</strong>: " + keyDescription + "<br>"
							+ lineSep);
				}
			}
		}

		methodDoc.append("<h2>サンプル</h2>" + lineSep);

		methodDoc.append("<a href=\"form/" + clName + "." + method.getName() + ".html\">html</a><br>"
				+ lineSep);
		methodDoc.append("<a href=\"php/" + clName + "." + method.getName() + ".php.txt\">php</a><br>"
				+ lineSep);
		methodDoc.append("smarty(<a href=\"smarty/" + clName + "." + method.getName() + ".php.txt"
				+ "\">php</a>" + lineSep);
		methodDoc.append("<a href=\"smarty/" + clName + "." + method.getName() + ".tpl.txt"
				+ "\">template</a>)" + lineSep);
		methodDoc.append("<h2>レスポンス例</h2>" + lineSep);
		// Links by the fully qualified return type, e.g. "schema/java.lang.String.xsd"; that file
		// is only linked here.
		methodDoc.append("<a href=\"schema/" + method.getReturnType().getName() + ".xsd"
				+ "\">スキーマ</a>" + lineSep);
		methodDoc.append("<h2>エラー コード</h2>" + lineSep);
		methodDoc.append("</body>" + lineSep + "</html>");

		// Same "Class.method.html" name that genClDoc links to from the class page.
		String methodFileName = docRoot + clName + "." + method.getName() + ".html";
		try {
			FileOutputStream fos = new FileOutputStream(methodFileName);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			bw.write(methodDoc.toString());
			bw.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generate form method
	 * 
	 * @param clName
	 * @param method
	 */
	private void genMethForm(String clName, Method method) {
		RestMethod restMethod = method.getAnnotation(RestMethod.class);

		String[] allowMethods = restMethod.value();

		StringBuffer methodDoc = new StringBuffer("");
		methodDoc.append("<h1>" + clName + "." + method.getName() + "</h1>" + lineSep);
		// The first verb in the RestMethod value sets the form method, e.g. {"POST", "GET"} gives
		// method="post".
		methodDoc.append("<form action=\"" + endPoint + "\" method=\"" + allowMethods[0].toLowerCase()
				+ "\" target=\"_result\">" + lineSep);
		// Sends "Class.method" under the field name "method", the same value shown on the method
		// page.
		methodDoc.append("<input type=\"hidden\" name=\"method\" value=\"" + clName + "." + method.getName()
				+ "\"/>" + lineSep);
		Annotation paramAnnotation[][] = method.getParameterAnnotations();
		for (int i = 0; i < paramAnnotation.length; i++) {
			for (int j = 0; j < paramAnnotation[i].length; j++) {
				if (paramAnnotation[i][j].annotationType() == RestParam.class) {
					RestParam restParam = (RestParam) paramAnnotation[i][j];
					String key = restParam.name();
					String keyDescription = key;
					if(paramResource != null){
						String description = paramResource.getString(clName + "." + method.getName() + "." + key);
						if(description != null && description.length() > 0){
							keyDescription = description;
						}
					}
					methodDoc.append(keyDescription + ":" + "<input type=\"text\" name=\""
							+ key + "\" value=\"\"/><br>" + lineSep);
				}
			}
		}

		methodDoc.append("<input type=\"submit\" name=\"submit\"/>" + lineSep);

		methodDoc.append("</form>" + lineSep);

		StringBuffer htmlText = new StringBuffer("<html>" + lineSep);
		htmlText.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head>"
				+ lineSep + "<body>" + lineSep);
		// The same form markup is appended twice: once as the working form, then again inside a
		// plainText element.
		htmlText.append(methodDoc + lineSep);
		htmlText.append("<plainText>" + methodDoc + "</plainText>");
		htmlText.append("</body>" + lineSep + "</html>");

		String methodFileName = docRoot + "form/" + clName + "." + method.getName() + ".html";
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(methodFileName), "UTF-8")));
			pw.write(htmlText.toString());
			pw.flush();
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * generate php
	 * 
	 * @param clName
	 * @param method
	 */
	private void genPHP(String clName, Method method) {
		RestMethod restMethod = method.getAnnotation(RestMethod.class);

		String[] allowMethods = restMethod.value();
		
		StringBuffer phpDoc = new StringBuffer();
		phpDoc.append("<h1>" + clName + "." + method.getName() + "</h1>" + lineSep);
		phpDoc.append("<form action=\"\" method=\"" + allowMethods[0].toLowerCase() + "\">" + lineSep);
		StringBuffer phpFile = new StringBuffer();
		StringBuffer phpReqStr = new StringBuffer("if ($isSubmit) {");
		phpReqStr.append(lineSep);

		phpReqStr.append("$submiturl = REST_URL.\"?method=" + clName + "." + method.getName()
				+ "\";" + lineSep);
		phpReqStr.append("$queries = array(" + lineSep);
		phpFile.append("<?php" + lineSep + "require_once('common.php');" + lineSep + lineSep);
		Annotation paramAnnotation[][] = method.getParameterAnnotations();
		for (int i = 0; i < paramAnnotation.length; i++) {
			// The comma is written before each parameter after the first, so two annotated
			// parameters a and b give "'a'=>$a," then "'b'=>$b".
			if (i != 0) {
				phpReqStr.append("," + lineSep);
			}

			for (int j = 0; j < paramAnnotation[i].length; j++) {
				if (paramAnnotation[i][j].annotationType() == RestParam.class) {
					RestParam restParam = (RestParam) paramAnnotation[i][j];
					String key = restParam.name();
					String keyDescription = key;
					if(paramResource != null){
						String description = paramResource.getString(clName + "." + method.getName() + "." + key);
						if(description != null && description.length() > 0){
							keyDescription = description;
						}
					}
					
					// The field value echoes the submitted value through htmlspecialchars, so the
					// form redisplays the input after a submit.
					phpDoc.append(keyDescription + ":" + "<input type=\"text\" name=\"" + key
							+ "\" value=\"<?php echo htmlspecialchars($" + key + ");?>\"/><br>" + lineSep);

					phpFile.append("$" + key + " = get_param('" + key + "');" + lineSep);

					phpReqStr.append("'" + key + "'=>" + "$" + key);
				}
			}
		}

		phpDoc.append("<input type=\"submit\" name=\"submit\"/>" + lineSep);

		phpDoc.append("</form>" + lineSep);

		phpReqStr.append(");" + lineSep + lineSep);
		// The PHP helper name is built from the first verb, e.g. "GET" gives
		// simplexml_load_file_with_get.
		phpReqStr.append("$res = simplexml_load_file_with_" + allowMethods[0].toLowerCase()
				+ "($submiturl, $queries);" + lineSep);
		// On a response status of 0 the script redirects and exits; any other status falls through
		// to the form.
		phpReqStr.append("if ($res->status == 0) {" + lineSep);
		phpReqStr
				.append("header(\"Location: xxxx\". \"?\".htmlspecialchars( SID ));"
						+ lineSep);
		phpReqStr.append("exit;" + lineSep + "}" + lineSep + "}" + lineSep);

		phpFile.append("$isSubmit = get_param('submit');" + lineSep);
		phpFile.append(phpReqStr + lineSep);
		phpFile.append("?>" + lineSep + lineSep + "<html>" + lineSep
				+ "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head>" + lineSep
				+ "<body>" + phpDoc);
		phpFile.append("</body>" + lineSep + "</html>");

		// The ".php.txt" name matches the php link on the method page.
		String phpFileName = docRoot + "php/" + clName + "." + method.getName() + ".php.txt";
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(phpFileName), "UTF-8")));
			pw.write("" + phpFile);
			pw.flush();
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generate smarty-tempate
	 * 
	 * @param clName
	 * @param method
	 */
	private void genSmarty(String clName, Method method) {
		RestMethod restMethod = method.getAnnotation(RestMethod.class);

		String[] allowMethods = restMethod.value();

		StringBuffer assignStr = new StringBuffer("require_once('setup.php');" + lineSep);
		assignStr.append("$smarty = new Smarty_Cgm();" + lineSep);
		StringBuffer templateStr = new StringBuffer("<html>" + lineSep
				+ "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head>"
				+ lineSep + "<body>" + lineSep);

		templateStr.append("<h1>" + clName + "." + method.getName() + "</h1>" + lineSep);

		templateStr.append("{{if $errormsg}}<div>{{$errormsg}}</div>{{/if}}" + lineSep);
		templateStr.append("<form action=\"\" method=\"" + allowMethods[0].toLowerCase() + "\">"
				+ lineSep);
		StringBuffer phpFile = new StringBuffer();
		StringBuffer phpReqStr = new StringBuffer("if ($isSubmit) {");
		phpReqStr.append(lineSep);

		phpReqStr.append("$submiturl = REST_URL.\"?method=" + clName + "." + method.getName()
				+ "\";" + lineSep);
		phpReqStr.append("$queries = array(" + lineSep);
		phpFile.append("<?php" + lineSep + "require_once('common.php');" + lineSep + lineSep);
		Annotation paramAnnotation[][] = method.getParameterAnnotations();
		for (int i = 0; i < paramAnnotation.length; i++) {
			if (i != 0) {
				phpReqStr.append("," + lineSep);
			}

			for (int j = 0; j < paramAnnotation[i].length; j++) {
				if (paramAnnotation[i][j].annotationType() == RestParam.class) {
					RestParam restParam = (RestParam) paramAnnotation[i][j];
					String key = restParam.name();
					String keyDescription = key;
					if(paramResource != null){
						String description = paramResource.getString(clName + "." + method.getName() + "." + key);
						if(description != null && description.length() > 0){
							keyDescription = description;
						}
					}

					// Each parameter is assigned to the template, where its input redisplays it
					// through the escape modifier.
					assignStr.append("$smarty->assign('" + key + "', $" + key + ");" + lineSep);
					templateStr.append(keyDescription + ":" + "<input type=\"text\" name=\"" + key
							+ "\" value=\"{{$" + key + "|escape}}\"/><br>" + lineSep);

					phpFile.append("$" + key + " = get_param('" + key + "');" + lineSep);

					phpReqStr.append("'" + key + "'=>" + "$" + key);
				}
			}
		}

		// A non-zero status passes the response message to the template's errormsg block.
		assignStr.append("if ($res->status != 0) $smarty->assign('errormsg', $res->message);"
				+ lineSep);
		assignStr.append(lineSep + "$smarty->display('XXXXX.tpl');" + lineSep);

		templateStr.append("<input type=\"submit\" name=\"submit\"/>" + lineSep);

		templateStr.append("</form>" + lineSep);

		phpReqStr.append(");" + lineSep + lineSep);
		phpReqStr.append("$res = simplexml_load_file_with_" + allowMethods[0].toLowerCase()
				+ "($submiturl, $queries);" + lineSep);
		phpReqStr.append("if ($res->status == 0) {" + lineSep);
		phpReqStr
				.append("header(\"Location: xxxx\". \"?\".htmlspecialchars( SID ));"
						+ lineSep);
		phpReqStr.append("exit;" + lineSep + "}" + lineSep + "}" + lineSep);

		phpFile.append("$isSubmit = get_param('submit');" + lineSep);
		phpFile.append(phpReqStr + lineSep);
		// The assign block comes after the request block, so it runs after any submit has set
		// $res.
		phpFile.append(lineSep + assignStr + lineSep);
		phpFile.append("?>");

		templateStr.append("</body>" + lineSep + "</html>");

		// Both names end in ".txt" and match the Smarty php and template links on the method page.
		String phpFileName = docRoot + "smarty/" + clName + "." + method.getName() + ".php.txt";
		String templateFileName = docRoot + "smarty/" + clName + "." + method.getName()
				+ ".tpl.txt";
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(phpFileName), "UTF-8")));
			pw.write("" + phpFile);
			pw.flush();
			pw.close();

			pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(templateFileName), "UTF-8")));
			pw.write("" + templateStr);
			pw.flush();
			pw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
