/*
 * Dispatches each HTTP request to a service method picked by reflection from the "method"
 * parameter, and writes back its result or an error. The class must carry SimpleXml, and the
 * method must carry RestMethod and allow the HTTP verb. Each argument is read from the request
 * through its first RestParam annotation, converted with ConvertUtils and validated. The service
 * object comes from SingletonProvider and is called through an AspectChain that holds class-level
 * and then method-level advices. Exceptions map to numeric codes through ResponseGen, and one
 * AppContext per request is set as current and cleared in finally.
 */
package bellabex.core.servlet;

import bellabex.core.annotation.Aspect;
import bellabex.core.annotation.RestMethod;
import bellabex.core.annotation.RestParam;
import bellabex.core.annotation.SimpleXml;
import bellabex.core.aspect.AspectBase;
import bellabex.core.aspect.AspectChain;
import bellabex.core.exception.AuthenticationErrorException;
import bellabex.core.exception.AuthorizationRequiredException;
import bellabex.core.exception.DataEmptyException;
import bellabex.core.exception.DuplicationException;
import bellabex.core.exception.ForbiddenException;
import bellabex.core.exception.InternalServerErrorException;
import bellabex.core.exception.InvalidParameterException;
import bellabex.core.exception.NotSupportedMethodException;
import bellabex.core.exception.NotSupportedOperationException;
import bellabex.core.exception.ResponseCodeException;
import bellabex.core.provider.InstanceProvider;
import bellabex.core.provider.SingletonProvider;
import bellabex.core.provider.ThreadLocalProvider;
import bellabex.core.util.AppContext;
import bellabex.core.util.JaxbUtil;
import bellabex.core.util.ResponseGen;
import bellabex.core.validator.RestParamErrors;
import bellabex.core.validator.RestParamValidator;
import bellabex.core.validator.RestParamValidatorException;

import generator.DocGen;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class RestServlet extends HttpServlet
{
	private static Log log = LogFactory.getLog(RestServlet.class);
	
	/**
	 * Both default to UTF-8 and can be replaced by init parameters. They are applied at the start
	 * of every request, and a non-empty RestMethod.responseEncoding later overrides the response
	 * one.
	 */
	private String requestEncoding = "UTF-8";
	private String responseEncoding = "UTF-8";

	/**
	 * Prepended with a "." to the class part of "method". When it is null or empty, the class part
	 * is used as the full class name.
	 */
	private String rootPackage = null;

	/**
	 * Supplies the AspectBase instances for advices and is cleared in destroy.
	 */
	protected InstanceProvider instanceProvider = new InstanceProvider();
	protected SingletonProvider singletonProvider = new SingletonProvider();

	private static final long serialVersionUID = 6807245574600933798L;

	/*
	 * (非 Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig sc) throws ServletException
	{
		if(sc.getInitParameter("requestEncoding") != null){
			this.requestEncoding = sc.getInitParameter("requestEncoding");
		}
		if(sc.getInitParameter("responseEncoding") != null){
			this.responseEncoding = sc.getInitParameter("responseEncoding");
		}
		// May be null, which means class names are taken exactly as sent.
		this.rootPackage = sc.getInitParameter("package");
		
		String docGenStr = sc.getInitParameter("docgen");
		// Docs are generated when "docgen" is absent or exactly "true", so "TRUE" or "false" turn
		// generation off.
		if(docGenStr == null || docGenStr.equals("true"))
		{
			try{
				String docRoot = sc.getServletContext().getRealPath("");
				// The last path segment of the deployed directory is taken as the context path.
				// For example "/srv/webapps/shop" with servlet "api" gives the endpoint
				// "/shop/api".
				String contextPath = docRoot.substring(docRoot.lastIndexOf(System.getProperty("file.separator")) +1);
				String endPoint = "/" + contextPath + "/" + sc.getServletName();
				// Output goes to the "services" folder under the web root, which is the folder
				// requests without a "method" are redirected to.
				DocGen docGen = new DocGen(rootPackage,docRoot + "/services",endPoint);
				docGen.generate();
			}catch(Exception e){
				// Errors from doc generation are only printed, so the servlet still starts.
				e.printStackTrace();
			}
		}
		// Called last, after the fields above are set.
		super.init(sc);
	}

	/*
	 * (非 Javadoc)
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	@Override
	public void destroy()
	{
		// Clears the aspect instances, the static singletons and the thread-local values, so a
		// restarted servlet builds fresh ones.
		this.instanceProvider.clear();
		SingletonProvider.clear();
		ThreadLocalProvider.clear();
		this.rootPackage = null;
		super.destroy();
	}

	
	/**
	 * GET, POST, PUT and DELETE all share doRequest, which checks the verb against
	 * RestMethod.value.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		this.doRequest(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		this.doRequest(req, res);
	}

	protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		this.doRequest(req, res);
	}

	protected void doDelete(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		this.doRequest(req, res);
	}

	
	/*
	 * APIリクエスト処理
	 */
	protected void doRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// Must run before any parameter is read, or the request body is decoded with the container
		// default.
		req.setCharacterEncoding(this.requestEncoding);
		res.setCharacterEncoding(this.responseEncoding);

		String requestMethod = req.getMethod();

		AppContext appContext = new AppContext();
		appContext.setRequest(req);
		appContext.setResponse(res);
		// Makes the context reachable from services and aspects for this thread until the finally
		// block clears it.
		AppContext.setCurrentContext(appContext);
		boolean isBinary = false;
		String responseType = null;
		// Shared by all validator calls, so every failing parameter is reported together. It is
		// included in the code 1, 8 and 9 responses.
		RestParamErrors errors = new RestParamErrors();

		Object resultData = null;
		
		try
		{
			String msgLocale = appContext.getParameter("msg_loc");
			if(msgLocale != null && msgLocale.length() > 0){
				appContext.setMsgLocale(msgLocale);
			}

			//responseTypeが指定された場合は、それを使用する
			responseType = appContext.getParameter("response_type");
			
			String method = appContext.getParameter("method");
			if(method == null || method.length() <= 0){
				// A relative redirect, so the client lands on the generated docs next to the
				// servlet path.
				res.sendRedirect("services/index.html");
				return;
			}
			
			int lastIndex = method.lastIndexOf(".");
			// "method" is "<class>.<method>", e.g. package "com.x" and "svc.User.get" give class
			// "com.x.svc.User" and method "get". A value without "." is an unknown class, code 1.
			if(lastIndex < 0){
				// Handled like a class that Class.forName cannot find, giving code 1 with a fixed
				// message.
				throw new ClassNotFoundException(method);
			}
			String className = ( (this.rootPackage != null) && (this.rootPackage.length() > 0) )? this.rootPackage + "." + method.substring(0, lastIndex) : method.substring(0, lastIndex);
			String methodName = method.substring(lastIndex + 1);
			
			Class<?> cl = Class.forName(className);
			if(!cl.isAnnotationPresent(SimpleXml.class)){
				// Answers code 8, as does a missing or unannotated method below.
				throw new NotSupportedMethodException(cl.getName() + "is not SimpleXml Class.");
			}
			
			// getMethods lists public methods, inherited ones included. The first one with a
			// matching name is used, and its RestMethod alone is checked.
			Method[] ms = cl.getMethods();
			Method targetMethod = null;
			for(Method m : ms)
			{
				if(m.getName().equals(methodName)){
					targetMethod = m;
					break;
				}
			}
			if(targetMethod == null || !targetMethod.isAnnotationPresent(RestMethod.class)){
				throw new NotSupportedMethodException(methodName + " is not RestMethod.");
			}
			
			String contentType = targetMethod.getAnnotation(RestMethod.class).contentType();
			// Set before the service runs. The plain-result handling below reads it back to decide
			// whether to wrap a string.
			res.setContentType(contentType);
			
			String charset = targetMethod.getAnnotation(RestMethod.class).responseEncoding();
			// An empty annotation value keeps the encoding set at the start of the request.
			if(charset.length() > 0){
				res.setCharacterEncoding(charset);
			}
			
			// Compared case-sensitively with the request verb, such as "POST". No match throws
			// NotSupportedOperationException, which answers code 9.
			String[] allowMethods = targetMethod.getAnnotation(RestMethod.class).value();
			boolean isAccessible = false;
			for(String allowMethod : allowMethods)
			{
				if(allowMethod.equals(requestMethod))
				{
					isAccessible = true;
					break;
				}
			}
			if(!isAccessible){
				throw new NotSupportedOperationException();
			}
			
			Class[] paramTypes = targetMethod.getParameterTypes();
			// Parameters without a RestParam keep null.
			Object[] params = new Object[paramTypes.length];

			// バリデータ定義に基づき値をセットする
			Annotation[][] paramAnnotation = targetMethod.getParameterAnnotations();
			for(int i = 0; i < paramAnnotation.length; i++)
			{
				for(int j = 0; j < paramAnnotation[i].length; j++)
				{
					if(paramAnnotation[i][j].annotationType() != RestParam.class)
					{
						continue;
					}
					RestParam restParam = (RestParam)paramAnnotation[i][j];
					String key = restParam.name();
					String[] sufixs = restParam.suffix();
					
					// Binary parameters are read as bytes only for multipart requests. Otherwise
					// they fall through to the array or scalar handling.
					if(appContext.isMultipart() && restParam.binary()){
						// サーブレットリクエストから値を設定(バイナリ用)
						params[i] = appContext.getBytes(key);
					} else if(paramTypes[i].isArray()){
						// サーブレットリクエストから値を設定(複数用)
						String[] val = null;
						// Without suffixes, all values sent under the key are used. The default
						// applies when there are none or only one blank value.
						if(sufixs == null || sufixs.length <= 0 ||  sufixs[0] == null || sufixs[0].length() <= 0){
							val = appContext.getParameters(key);
							
							// デフォルトが指定されていたらそれを使用する。
							if( (val == null || (val.length == 1 && (val[0] == null || val[0].length() == 0))) && restParam.def().length() > 0){
								val = new String[1];
								val[0] = restParam.def();
							}
						} else {
							// With suffixes, one value is read per suffix. For example key "tel"
							// with suffixes {"1","2"} reads "tel1" and "tel2", and a missing one
							// stays null.
							val = new String[sufixs.length];
							for(int si = 0; si < sufixs.length; si++){
								val[si] = appContext.getParameter(key + sufixs[si]);
							}
						}
						if(val != null){
							// Converts the whole string array to the parameter's array type. For
							// an Integer[] parameter, {"5",""} becomes {5, null} after the loop
							// below.
							params[i] = ConvertUtils.convert(val, paramTypes[i]);
							// nullとBlankは同値かつnullなのでBlank=nullで展開する。
							// A primitive array keeps its converted value, as it cannot hold null.
							for(int k = 0; k < val.length; k++){
								if((val[k] == null || val[k].equals("")) && params[i] instanceof Object[]){
									((Object[])params[i])[k] = null;
								}
							}
						} else {
							params[i] = null;
						}
						// Array parameters are validated on the converted value, while scalars
						// below are validated on the raw string.
						RestParamValidator.validate(method, params[i], restParam, errors);
						
					} else {
						// サーブレットリクエストから値を設定
						String val = appContext.getParameter(key);
						// An empty string counts as missing. For example def "10" on an int
						// parameter gives 10, and with no default the argument is null.
						if(val != null && val.length() != 0){
							params[i] = ConvertUtils.convert(val, paramTypes[i]);
						} else if(restParam.def().length() > 0){
							val = restParam.def();
							params[i] = ConvertUtils.convert(val, paramTypes[i]);
						} else {
							params[i] = null;
						}
						// Receives the default string when the default was used, or null when
						// nothing was sent.
						RestParamValidator.validate(method, val, restParam, errors);
					}
					// 最初のRestParamのみを使用する
					break;
				}
			}

			// 入力検証結果チェック
			if(!errors.isEmpty()){
				// Raised only after every parameter is checked. It answers code 1 together with
				// all collected errors.
				throw new RestParamValidatorException(errors);
			}

			// 実行処理
			boolean validateOnly = Boolean.parseBoolean(appContext.getParameter("validate"));
			// "validate=true" (any case) returns code 0 after binding and validation, without
			// calling the service.
			if(validateOnly){
				// 入力検証だけを行う場合
				resultData = ResponseGen.generateXML(0, null);
			} else {
				// ターゲットサービス呼び出し
				Object restService = SingletonProvider.get(cl);
				
				AspectChain aspectChain = new AspectChain();
				// The service method is set as the end of the chain before any advice is added.
				aspectChain.setMainMethod(targetMethod, restService, params);
				
				// An annotation counts as an advice when its own type carries @Aspect. The
				// AspectBase class named there receives that annotation, and class-level advices
				// are added before method-level ones.
				Annotation[] as = cl.getAnnotations();
				for(Annotation a : as)
				{
					Class<?> aType = a.annotationType();
					if(aType != null && aType.isAnnotationPresent(Aspect.class)){
						Aspect aspectType = aType.getAnnotation(Aspect.class);
						Class<? extends AspectBase> aspectCl = aspectType.value();
						AspectBase aspect = (AspectBase)this.instanceProvider.get(aspectCl);
						aspectChain.addAdvice(aspect, a);
					}
				}
				Annotation[] methodAs = targetMethod.getAnnotations();
				for(Annotation methodA : methodAs)
                {
                    Class<?> aType = methodA.annotationType();
                    if(aType != null && aType.isAnnotationPresent(Aspect.class)){
                    	Aspect aspectType = aType.getAnnotation(Aspect.class);
						Class<? extends AspectBase> aspectCl = aspectType.value();
						AspectBase aspect = (AspectBase)this.instanceProvider.get(aspectCl);
                        aspectChain.addAdvice(aspect, methodA);
                    }
                }
				// Runs the advices and the service method. Exceptions thrown here reach the catch
				// blocks below.
				resultData = aspectChain.invoke();
				
				// A null result becomes an empty string and is then wrapped like any other plain
				// value, unless the service switched to binary output, where null answers 404.
				if(resultData == null && !appContext.isBinary()){
					resultData = "";
				}
				
				// A byte array result switches to binary output even if the service did not set
				// the flag itself.
				if(resultData instanceof byte[]){
					appContext.setIsBinary(true);
				}
				if(!appContext.isBinary() && !Document.class.isInstance(resultData)){
					if(!resultData.getClass().isAnnotationPresent(XmlType.class)){
						// text/html results are written raw. Any other content type gets the
						// string wrapped in a code 0 XML response. The container reports the charset
						// set above with it, e.g. "text/html;charset=utf-8".
						if(res.getContentType()!=null && !res.getContentType().startsWith("text/html")){
							// XML注釈の無い結果は文字列としてXMLレスポンスに包む
							resultData = ResponseGen.generateXML(0, null, resultData.toString());
						}
					}
				}
			}
		}
		catch(NotSupportedMethodException e)
		{
			// Codes 8 and 9 cover an unknown or non-REST method and a disallowed HTTP verb.
			resultData = ResponseGen.generateXML(8,  e.getMessage(), null, errors);
		}
		catch(NotSupportedOperationException e)
		{
			resultData = ResponseGen.generateXML(9,  e.getMessage(), null, errors);
		}
		catch(ResponseCodeException e)
		{
			// ステータスコードを返す例外
			log.warn(e.toString());
			// Sends the exception's HTTP status with no body. The finally block still clears the
			// context before returning.
			res.sendError(e.getResponseCode());
			return;
		}
		// アプリケーションエラー
		catch(RestParamValidatorException e)
		{
			// 入力検証エラー
			resultData = ResponseGen.generateXML(1, e.getMessage(), null, errors);
		}
		catch(InvalidParameterException e)
		{
			// 入力検証エラー
			resultData = ResponseGen.generateXML(1, e.getMessage());
			// The codes from here are 1 for invalid parameters, 2 for server errors, 3 for no
			// data, 4 and 5 for the two authentication failures, 6 for duplicates and 7 for
			// forbidden operations.
			log.warn(e.getMessage(), e);
		}
		catch(InternalServerErrorException e)
		{
			// サーバエラー
			resultData = ResponseGen.generateXML(2, e.getMessage());
			// Only server errors are logged at error level; the other application errors log as
			// warnings.
			log.error(e.getMessage(), e);
		}
		catch(DataEmptyException e)
		{
			// データ無しエラー
			resultData = ResponseGen.generateXML(3, e.getMessage());
			log.warn(e.getMessage(), e);
		}
		catch(AuthorizationRequiredException e)
		{
			// 認証情報不正エラー
			resultData = ResponseGen.generateXML(4, e.getMessage());
			log.warn(e.getMessage(), e);
		}
		catch(AuthenticationErrorException e)
		{
			// 認証済情報不正エラー
			resultData = ResponseGen.generateXML(5, e.getMessage());
			log.warn(e.getMessage(), e);
		}
		catch(DuplicationException e)
		{
			// データ重複エラー
			resultData = ResponseGen.generateXML(6, e.getMessage());
			log.warn(e.getMessage(), e);
		}
		catch(ForbiddenException e)
		{
			// 禁止操作エラー
			resultData = ResponseGen.generateXML(7, e.getMessage());
			log.warn(e.getMessage(), e);
		}
		// システムエラー
		catch(ClassNotFoundException e)
		{
			// 指定されたクラスが存在しない
			resultData = ResponseGen.generateXML(1, "\u30d1\u30e9\u30e1\u30fc\u30bf\u30a8\u30e9\u30fc");
			// An unknown class and an IllegalArgumentException both answer code 1 with a fixed
			// message instead of the exception text.
			log.error(e.getMessage(), e);
		}
		catch(IllegalArgumentException e)
		{
			// 不正な引数エラー
			resultData = ResponseGen.generateXML(1, "\u30d1\u30e9\u30e1\u30fc\u30bf\u30a8\u30e9\u30fc");
			log.error(e.getMessage(), e);
		}
		catch(RuntimeException e)
		{
			// その他ランタイムエラー
			resultData = ResponseGen.generateXML(2, "\u30b5\u30fc\u30d0\u5185\u90e8\u30a8\u30e9\u30fc");
			// Caught after all specific application exceptions, so any other runtime failure
			// answers code 2 with a fixed message.
			log.error(e.getMessage(), e);
		}
		catch(Exception e)
		{
			// その他エラー
			resultData = ResponseGen.generateXML(2, "\u30b5\u30fc\u30d0\u5185\u90e8\u30a8\u30e9\u30fc");
			log.error(e.getMessage(), e);
		}
		finally
		{
			// Read here so that every path that reaches the output code sees the final flag,
			// including errors thrown after a service switched to binary.
			isBinary = appContext.isBinary();
			// Clears the thread's current context, so a reused container thread starts without it.
			AppContext.setCurrentContext(null);
		}
		
		
		// 実行結果をレスポンス出力
		if(isBinary)
		{
			// バイナリデータ(ダウンロード)
			OutputStream os = res.getOutputStream();
			// Null only when a binary-mode service returned nothing, which answers 404.
			if(resultData != null)
			{
				byte[] bytes = (byte[]) resultData;
				os.write(bytes, 0, bytes.length);
				os.close();
			}
			else
			{
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		else if(Document.class.isInstance(resultData))
		{
			// XMLDocument
			try
			{
				Document document = (Document)resultData;
				TransformerFactory transFactory = TransformerFactory.newInstance();
				Transformer transformer;
				transformer = transFactory.newTransformer();
				// Pretty-prints the DOM, with an indent of two spaces set through the
				// Xalan-specific property.
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("method", "xml");
				transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
				DOMSource source = new DOMSource(document);
				PrintWriter pw = res.getWriter();
				StreamResult sr = new StreamResult(pw);
				transformer.transform(source, sr);
				pw.close();
			}
			catch(TransformerConfigurationException e)
			{
				// If serialising the DOM fails, a code 2 XML response is written instead.
				log.error(e.getMessage(), e);
				PrintWriter pw = res.getWriter();
				pw.print(JaxbUtil.object2Xml(ResponseGen.generateXML(2, "\u30b5\u30fc\u30d0\u5185\u90e8\u30a8\u30e9\u30fc")));
				pw.close();
			}
			catch(TransformerException e)
			{
				log.error(e.getMessage(), e);
				PrintWriter pw = res.getWriter();
				pw.print(JaxbUtil.object2Xml(ResponseGen.generateXML(2, "\u30b5\u30fc\u30d0\u5185\u90e8\u30a8\u30e9\u30fc")));
				pw.close();
			}
		}
		else if(resultData.getClass().isAnnotationPresent(XmlType.class) || resultData.getClass().isAnnotationPresent(XmlRootElement.class) )
		{
			// JAXBオブジェクト
			String resStr = "";
			// "response_type=vars" gives text/plain produced by an XSL stylesheet. Any other
			// value, or none, gives XML.
			if(responseType != null && !responseType.equals("xml")){
				if(responseType.equals("vars")){
					// XSLで変数形式のテキストに変換
					res.setContentType("text/plain");
					// The content type is changed here, before the writer is taken, so the change
					// still applies.
					resStr = JaxbUtil.object2Html(resultData, "resources/xml2vars.xsl", appContext.getResponseEncoding());
				} else {
					// XML出力
					resStr = JaxbUtil.object2Xml(resultData, appContext.getResponseEncoding());
				}
			} else {
				// XML出力
				resStr = JaxbUtil.object2Xml(resultData, appContext.getResponseEncoding());
			}
			PrintWriter pw = res.getWriter();
			pw.print(resStr);
			pw.close();
		}
		else
		{
			// その他オブジェクト
			PrintWriter pw = res.getWriter();
			// resultData cannot be null here, because each non-binary path assigns it and a null
			// service result was turned into "". Strings for text/html methods are written raw.
			pw.print(resultData.toString());
			pw.close();
		}

		return;
	}

}
